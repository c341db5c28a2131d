package com.alvavia.xpush.fw.service.monitor;

/**
 * 웹 콘솔에서 서비스를 모니터하기 위한 서비스가 구현해야할 인터페이스.
 *
 */
public interface Monitor {
  
  /**
   * 모니터링할 대상을 등록한다.
   * 
   * @param target 모니터링 대상
   */
  public void registerMonitorable(Monitorable target);

  /**
   * 모니터링 보고서를 생성한다.
   * 
   * @return 모니터링 보고서 string
   */
  public String getMonitorReport();
}

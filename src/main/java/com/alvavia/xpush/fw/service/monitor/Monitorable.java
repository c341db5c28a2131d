package com.alvavia.xpush.fw.service.monitor;

/**
 * 웹 콘솔에서 모니터하고자하는 서비스가 구현해야할 인터페이스.
 *
 */
public interface Monitorable {

  /**
   * Detail levels passed to getMonitorReport: BASE (0) asks for the base report and DETAIL (1) for
   * the detailed one.
   */
  public static class DETAIL_LEVEL {
    public static final int BASE   = 0;
    public static final int DETAIL = 1;
  }
  
    /**
     * 모니터 객체를 등록 받는다.
     * 
     * @param monitor 모니터객체
     */
    public void acceptMonitorer(Monitor monitor);

    /**
     * 모니터링 보고서를 생성한다.
     * 
     * @param detailLevel 모니터링 보고서 상세 레벨(DETAIL_LEVEL 값)
     * @return 모니터링 보고서 StringBuffer
     */
    public StringBuffer getMonitorReport(int detailLevel);

    /**
     * 모니터링 보고서를 생성된 후 모니터링을 위해 마크해놓은 측정변수들을 리셋한다.
     */
    public void resetMonitorStatus();
    
    /**
     * 모니터 대상 객체의 이름을 설정한다.
     */
    public void setMonitorTargetName(String name);
    
    public String getMonitorTargetName();
    
    /**
     * 모니터 대상의 리포트 순서를 정한다.
     */
    public int getMonitorReportOrder();

}

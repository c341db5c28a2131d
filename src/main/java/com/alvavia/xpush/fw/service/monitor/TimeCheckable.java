package com.alvavia.xpush.fw.service.monitor;

/**
 * 처리 시간을 측정하기 위한 인터페이스.
 * 포함하고 있는 부모 오브젝트에서는 이 오브젝트를 통해 시간체크에 필요한 정보를 취득한다.
 */
public interface TimeCheckable {
  /**
   * 시간측정을 시작한다.
   */
  public void startTimeCheck();
  
  /**
   * 시간측정을 마무리한다.
   */
  public void finishTimeCheck();
  
  /** 
   * 최종 측정된 시간을 리턴해준다.
   *
   * @return 최종 측정된 시간값
   */
  public long getCheckedTime();
}

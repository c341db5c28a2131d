package com.alvavia.xpush.fw.service.administrate;

/**
 * Administratable 서비스의 설정을 변경하는 주체.
 *
 */
public interface Administrator {
  
  /**
   * 관리대상 서비스를 등록 받는다.
   *
   * @param ratable 관리 대상 서비스
   */
  public void registerAdministratable(Administratable ratable);

}

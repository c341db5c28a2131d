package com.alvavia.xpush.fw.service.administrate;

/**
 * 서비스 설정 변경을 관리하는 서비스가 구현해야 할 인터페이스
 *
 */
public interface Administratable {
  /**
   * 서비스 설정을 관리하는 관리 툴을 등록 받는다.
   *
   * @param administrator 서비스 설정을 관리하는 관리 툴
   */
  void inviteAdministrator(Administrator administrator);
  
  /**
   * 실제 서비스의 설정을 변경한다.
   *
   * @param methodName 변경명
   * @param args 변경 정보
   * @exception Exception
   */
  void execute(String methodName, Object[] args) throws Exception;
}

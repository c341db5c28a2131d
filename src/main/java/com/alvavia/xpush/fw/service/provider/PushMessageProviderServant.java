package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.fw.service.publish.PublishProtocol;

/**
 * 메시지를 하나의 PushMeessageProvider가 생성하여 전송할 때 필요한 기본적인 메소드들을 정의한 인터페이스.
 * 서비스를 위한 기본적인 정보와 서비스 지원에 대한 상태를 반환한다.
 *
 */
public interface PushMessageProviderServant {
	/**
	 * Servant에 ID를 설정한다. 만약 PushMessageServant가 다른 환경 시스템과 통신한다면 반드시 설정해야 하는 아이디로 영속성을 보장하기위한 목적을 가진다. 
	 * 하나의 서버는 하나의 아이디를 가지며 ID는 IP와 같은 유일성을 가진다.
	 * 		
	 * @param id Servant에 영속성을 보장하기 위해 부여하는 유일한 값
	 */
	void setId(String id);
	
	/**
	 * Servant의 ID값을 반환한다.
	 * @see PushMessageProviderServant#setId(String)
	 * @return Servant의 ID값
	 */
	String getId();
	
	/**
	 * 이 Servant가 사용할 PublishProtocol을 설정한다.  
	 * @param protocol Servant가 사용할 PublishProtocol
	 */
	void setProtocol(PublishProtocol protocol);
	
	/**
	 * Servant가 사용할 PublishProtocol을 반환한다.
	 * @return Servant가 사용할 PublishProtocol
	 */
	PublishProtocol getProtocol();
	
	/**
	 * Servant가 살아있는지 사망상태인지 실제 서비스 가능 여부를 확인한다.
	 * 예를들어 ChannelServant가 사용하는 통신채널의 연결을 끊으면 Servant는 사망상태가 된다.
	 * @return Servant가 살아있는 상태이면 <code>true</code>를, 사망상태이면 <code>false</code>를 반환한다.
	 */
	boolean isAlive();
	
	/**
	 * Servant의 Id로 생성 된 Provider와 클라이언트 사이에 커넥션 상태가 유지되고 있는지 여부를 반환한다.
	 * 예를 들어, 논리적으로 등록된 Provider/Servant/Protocol/Socket(Blocking)/Channel과 클라이언트 사이에 통신을 위한 채널과 커넥션이 서로 인지할 수 있는 상태로 연결되어 있는지를 판단할 수 있다. 
	 *              
	 * @return 서버와 클라이언트가 인지할 수 있는 상태로 연결되어 있다면 <code>true</code>, 아니면 <code>false</code>.
	 */
	boolean isConnect();
	
	/**
	 * Servant의 서비스를 더이상 지원하지 않으며 Servant가 일시 보유중인 자원들을 정리하고 Servant서버도 다운시킨다.
	 * @return Servant의 서비스 제공 중지를 성공적으로 완료하면 <code>true</code>, 아니면 <code>false</code>.
	 * @see PushMessageProviderServant#close(boolean)
	 */
	boolean close();
	
	/**
	 * Servant의 서비스를 더이상 지원하지 않으며 Servant가 일시 보유중인 자원들을 정리하고 Servant서버도 다운시킨다.
	 * @param force 즉시 서비스를 중단하려는 경우에는 <code>true</code>, 자신에게 서비스를 받고 있는 클라이언트의 작업이 끝나고 나서 
	 * 중단하려는 경우에는 <code>false</code>.
	 * @return Servant의 서비스 제공 중지를 성공적으로 완료하면 <code>true</code>, 아니면 <code>false</code>.
	 * @see PushMessageProviderServant#close()
	 */
	boolean close(boolean force);
	
	/**
	 * 자신이 제공하고 있는 서비스의 건수를 반환한다.
	 * @return 자신이 제공하고 있는 서비스의 건수.
	 */
	int getProvideCount();
}

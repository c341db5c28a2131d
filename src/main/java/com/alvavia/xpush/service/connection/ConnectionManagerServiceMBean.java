package com.alvavia.xpush.service.connection;

import java.util.ArrayList;

/**
 * This is exposed over JMX as X-PUSH:name=ConnectionManagerService. Standard MBean rules require
 * this interface to be named after the class plus "MBean".
 */
public interface ConnectionManagerServiceMBean {
	
	/**
	 * 접속 정보가 등록된 사용자 수를 가져온다.
	 * @return The number of users with registered connections
	 */
	public long getConnectUserCount();

	/**
	 * Connection에 접속한 단말의 등록된 IP정보를 페이징에 맞춰 가져온다.
	 *
	 * @param page : 가져오고자 하는 페이지 정보
	 * @param pageItemCount : 페이지당 항목 수
	 * @return The IP information of registered on Connection
	 */
	public ArrayList<String> ConectUserInformation(int page, int pageItemCount);

}

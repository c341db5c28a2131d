/*
 * Exposes the provider's connections as a JMX bean: startService sets
 * socketPushMessageProviderService and registers this bean, and each getter then reads that
 * service's servant map on demand. Both getters overwrite their cached field on every call, so the
 * fields only hold the latest result.
 */
package com.alvavia.xpush.service.provider;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XpushProviderService implements XpushProviderServiceMBean {
	SocketPushMessageProviderService socketPushMessageProviderService;

	int providerCount;
	int providerIp;
	int providingCount;
    List<ProviderData> providerData;
	
	public XpushProviderService() {
	}

	public int getProviderCount() {
		providerCount = socketPushMessageProviderService.getServantCount();
		return providerCount;
	}

	/**
	 * Builds a new list per call with each servant's remote ip, port and provide count; entries
	 * whose value is null are skipped.
	 */
	public List getProviderData() {
		providerData = new ArrayList<ProviderData>();
		ProviderData operData;
		
		int count = 0;
        Iterator itr = socketPushMessageProviderService.servants.keySet().iterator();
        while(itr.hasNext()){
        	operData = new ProviderData();
            String servantID = (String)itr.next();
            SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)socketPushMessageProviderService.servants.get(servantID);
            if(servant != null) {
                count++;
                Socket socket = servant.getSocketChannel().socket();
                operData.ip = socket.getInetAddress().getHostAddress();
                operData.port = socket.getPort();
                operData.provideringCount = servant.getProvideCount();            
                providerData.add(operData);
            }
        }
		return providerData;
	}
}

/*
 * Lists the node-manager figures published as read-only management attributes: this node's
 * address, the other nodes' addresses and count, and the publish count.
 */
package com.alvavia.xpush.service.node.hazel;

import java.util.List;

/***************************************
 * XPush Node Management을 위한 인터페이스 클래스 
 *************************************** 
 */
public interface NodeManagerServiceMBean {

	public String getMyInetInfo();
	
	public int getAnotherNodeCount();
	
	public List<String> getAnotherNodeList();
	
	public long getPublishCount();

}

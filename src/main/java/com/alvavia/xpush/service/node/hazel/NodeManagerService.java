/*
 * Tracks the other members of a Hazelcast cluster and forwards push messages to them. startService
 * resolves the Hazelcast service, registers this object as a membership listener, records every
 * other member's socket address in anotherNodeList, and registers itself with the platform MBean
 * server. From then on memberAdded and memberRemoved keep that list current, and publish converts
 * a message and sends it on one topic per listed address, counting each call. stopService and
 * destroyService rely on fields that only startService sets, so they must run after it.
 */
package com.alvavia.xpush.service.node.hazel;

import com.hazelcast.core.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.alvavia.xpush.fw.service.provider.NodePushMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.provider.Convert;
import com.alvavia.xpush.service.share.HazelcastService;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.log.Logger;

/***************************************
 * 이중화된 Node에 대한 Manager 클래스로써
 * Cluster 내 Manager 역할을 하고 
 * 적재된 Message 전달 및 각각의 노드가 가지고 있는 Node 수를 관리함.
 *************************************** 
 */
public class NodeManagerService extends ServiceBase implements MembershipListener, NodeManagerServiceMBean {
	
	private static final long serialVersionUID = 3115643247009873285L;
	
	private Logger logger               		= null; 
	private ServiceName hazelcastServiceName = null;
	private HazelcastService hazelcastService = null;
	
	HazelcastInstance hazelcastInstance 		= null;
	Cluster cluster                     		= null;
	
	String myInetInfo = null;
	List<String> anotherNodeList 	= null;
	
	/**
	 * Counts publish calls, not individual topic sends: one call reaching three nodes adds 1.
	 */
	long publishCount = 0;
	
	
	@Override
	public long getPublishCount() {
		return publishCount;
	}

	
	public  long setPublishCount(long logSendCount) {
		return publishCount;
	}
	
	@Override
	public void createService() throws Exception {
	    super.createService();	          
	    
	    logger = getLogger();
	    publishCount = 0;
	    
	}

	
	@Override
	public void destroyService() throws Exception {
		super.destroyService();
		// cluster is assigned only in startService, so this relies on start having run.
		cluster.removeMembershipListener(this);
		anotherNodeList.clear();
		anotherNodeList = null;
	}


	@Override
	public void startService() throws Exception {
		super.startService();
		if(hazelcastServiceName != null){
			// When no name is configured, the error is logged and hazelcastService keeps whatever
			// setHazelcastService supplied earlier.
			hazelcastService = (HazelcastService) ServiceManagerFactory.getServiceObject(hazelcastServiceName);	
		}else{
			logger.write("ERROR","hazelcastService not setting");
		}
		
		// Created before the listener is registered, so membership events always find a list to
		// update.
		anotherNodeList = new ArrayList<String>();
		
		hazelcastInstance = hazelcastService.getHazelInstance();
		// Must come before getLocalMembmerInetInfo, which reads the cluster field set here.
		setHazelcastMemberEvent();
		getLocalMembmerInetInfo();
		
		MBserver = ManagementFactory.getPlatformMBeanServer();
		objectNodeName = new ObjectName("X-PUSH:name=NodeManagerService");
		// The ObjectName is fixed, and stopService unregisters that same name.
		MBserver.registerMBean(this, objectNodeName);
	}
	
	private void setHazelcastMemberEvent(){
		cluster = hazelcastService.getCluster();
		cluster.addMembershipListener(this);
	}
	
	/** 자신의 Node 정보와 나외의 Node 정보를 가져오는 메소드 */
	private void getLocalMembmerInetInfo(){
		Member localMember = hazelcastInstance.getCluster().getLocalMember();
		// This address string is the node's identifier, used both to tell members apart and to
		// name topics.
		myInetInfo = localMember.getInetSocketAddress().toString();
		String localMebmerUudi = localMember.getUuid();
		logger.write("INFO", "myInetInfo="+myInetInfo+" localMebmerUudi="+localMebmerUudi);
		
	    Set<Member> members = cluster.getMembers();
	    for (Member member : members) {
	    	String nodeInfo = member.getInetSocketAddress().toString();
	    	// Members are compared by their address text, so the local entry is skipped by string
	    	// equality.
	    	if(!myInetInfo.equals(nodeInfo) ) anotherNodeList.add(nodeInfo);
	    }
	    logger.write("DEBUG", "NodeList count="+anotherNodeList.size()+" "+anotherNodeList );
	}	
	
	/** 자신을 제외한 Another Node에 대해 List로 전환하는 Method */
	public List<ITopic<Object>> getTopicListForPublish(){
		List<ITopic<Object>>  list = new ArrayList<ITopic<Object>>();
		for(String nodeInfo:anotherNodeList){
			// Each target node gets a topic named by its address string; the list is rebuilt on
			// every call, so membership changes show up on the next publish.
			list.add(hazelcastInstance.<Object>getTopic(nodeInfo));
		}
	    return list;
	}

	
	MBeanServer MBserver = null;
	ObjectName objectNodeName = null;
	
	@Override
	public void stopService() throws Exception {
		MBserver.unregisterMBean(objectNodeName);
		super.stopService();
	}


	/** ITopic로 XPush Message를 전송하는 메소드 */
	public void publish(XPMessageData data){
	    //convert NodePush Forward Message
		NodePushMessage  message = convertNodeMessage(data);
		logger.write("DEBUG", this.getClass().getName()+".publishing Message="+ message );
		
		List<ITopic<Object>> ql = getTopicListForPublish();
		// Set after conversion so receivers can tell which node sent the message.
		message.setFromNodeID(this.myInetInfo );
		//ITopic 전송
		logger.write("DEBUG", "Destination NodeList = "+ql );
				
		// With no other members the loop sends nothing, yet the count below still rises.
		for(ITopic<Object> topic:ql){
			topic.publish(message);
		}
		publishCount++;
	}
	
	private NodePushMessage convertNodeMessage(XPMessageData data){
		NodePushMessage  message = Convert.convertXPMessageDataToNodePushMessage(data);
		
		Constants.Action action =  data.getAction() ;
		// PUSH is sent as SNDG and RELI as SNDR; any other action is logged and the message keeps
		// the action type Convert gave it.
		if (action == Constants.Action.PUSH )				message.setActionType( Constants.Action.SNDG.name());
		else if(action == Constants.Action.RELI)			message.setActionType( Constants.Action.SNDR.name());
		else	getLogger().write("ERROR", "Not Action Code. Check Code="+action.name());
		
		return message;
	}
	
	
	
	public ServiceName getHazelcastServiceName() {
		return hazelcastServiceName;
	}

	public void setHazelcastServiceName(ServiceName hazelcastServiceName) {
		this.hazelcastServiceName = hazelcastServiceName;
	}

	@Override
	public int getAnotherNodeCount(){
		return anotherNodeList.size();
	}


	@Override
	public void memberAdded(MembershipEvent membersipEvent) {
		String nodeInfo = membersipEvent.getMember().getInetSocketAddress().toString();
		// Appended as is, with no check whether the address is already listed.
		anotherNodeList.add(nodeInfo);
		logger.write("DEBUG", "Current NodeList count="+anotherNodeList.size()+" "+anotherNodeList );
	}

	@Override
	public void memberRemoved(MembershipEvent membersipEvent) {
		String nodeInfo = membersipEvent.getMember().getInetSocketAddress().toString();
		// ArrayList.remove drops only the first matching address.
		anotherNodeList.remove(nodeInfo);
		logger.write("DEBUG", "Current NodeList count="+anotherNodeList.size()+" "+anotherNodeList );
	}

	public HazelcastService getHazelcastService() {
		return hazelcastService;
	}

	public void setHazelcastService(HazelcastService hazelcastService) {
		this.hazelcastService = hazelcastService;
	}

	@Override
	public String getMyInetInfo() {
		return myInetInfo;
	}

	public void setMyInetInfo(String myInetInfo) {
		this.myInetInfo = myInetInfo;
	}

	@Override
	public List<String> getAnotherNodeList() {
		// Returns the live list, not a copy, so callers see later membership changes.
		return anotherNodeList;
	}
}

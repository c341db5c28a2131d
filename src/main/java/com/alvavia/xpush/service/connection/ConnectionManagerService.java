package com.alvavia.xpush.service.connection;

import com.hazelcast.core.Cluster;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.MultiMap;
import com.alvavia.xpush.service.share.HazelcastService;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.log.Logger;

/**
 * X-Push 서버가 기동될때 초기화되고, 사용자 접속 정보를 Hazelcast 클러스터의 MultiMap에
 * 저장하여 모든 X-Push 서버가 공유/관리하도록 한다.
 */
public class ConnectionManagerService extends ServiceBase implements EntryListener<User, ConnectionInfo>, MembershipListener, ConnectionManagerServiceMBean {
	private static final long serialVersionUID = 4116721546395717369L;
	
	private Logger logger;
	
	/**
	 * 환경 설정 파일에서 Hazelcast 서비스 명을 설정한다.
	 */
	private ServiceName hazelcastServiceName;
	
	/**
	 * HazelcastService를 선언한다.
	 */
	private HazelcastService hazelcastService;
	
	/**
	 * Hazelcast 인스턴스
	 */
	HazelcastInstance hazelcastInstance;
	
	/**
	 * Hazelcast 클러스터
	 */
	Cluster cluster;
	
	/**
	 * Hazelcast에서 사용할 공유 자료구조 이름
	 */
	public static final String ONLINE_USERINFO = "ONLINE_USERINFO";
	
	/**
	 * Hazelcast에서 공유 자료구조의 형태 중 MultiMap 구조
	 */
	protected MultiMap<User, ConnectionInfo> userMultiMap;
	
	/**
	 * MultiMap 잠금 대기 시간(초)
	 */
	private int lockTimeSec;
	
	MBeanServer MBserver = null;
	ObjectName objectConnectionInfoName = null;
	/**
	 * The logger is assigned here, so createService must run before startService logs anything.
	 */
	public void createService() throws Exception{
		super.createService();
		logger = getLogger();
	}
	
	/**
	 * ConnectionManager 서비스 시작한다.
	 * Hazelcast 클러스터 이벤트와 MultiMap 엔트리 이벤트를 등록하고 MBean을 등록한다.
	 */
	@Override
	public void startService() throws Exception {
		super.startService();
		
		// If hazelcastServiceName is unset, hazelcastService stays null and getHazelcastInstance
		// below throws a NullPointerException.
		if(hazelcastServiceName != null) {
			hazelcastService = (HazelcastService)ServiceManagerFactory.getServiceObject(hazelcastServiceName);
		}else {
			logger.write("INFO", "hazelcastService not setting");
		}
		// The instance must be fetched before setDistributedOnlineUser, which reads it.
		getHazelcastInstance();
		setHazelcastMemberEvent();
		setDistributedOnlineUser();
		
	    MBserver = ManagementFactory.getPlatformMBeanServer();
	    objectConnectionInfoName = new ObjectName("X-PUSH:name=ConnectionManagerService");
	    // The name is fixed, so only one instance can register per JVM; a second throws
	    // InstanceAlreadyExistsException. stopService unregisters it through
	    // objectConnectionInfoName.
	    MBserver.registerMBean(this, new ObjectName("X-PUSH:name=ConnectionManagerService"));
	}
	
	/**
	 * This prints every entry in the cluster map to standard output.
	 */
	private void toStringUserMultMap() {
		Set<Map.Entry<User, ConnectionInfo>> set = userMultiMap.entrySet();
		
		for (Map.Entry<User, ConnectionInfo> entry : set) {
			User user = entry.getKey();
			ConnectionInfo info = entry.getValue();
			InetSocketAddress socketAddress = info.getServerInetSocketAddress();
			System.out.println("User="+user+" ConnectionInfo="+info+" InetSocketAddress="+socketAddress);
		}
	}
	
	/**
	 * Hazelcast 서비스에서 Hazelcast 인스턴스를 가져온다.
	 */
	private void getHazelcastInstance(){
		hazelcastInstance = hazelcastService.getHazelInstance();
	}
	
	/**
	 * 현재 서비스를 MembershipListener로 등록하여 MemberEvent를 감지한다.
	 */
	private void setHazelcastMemberEvent(){
		cluster = hazelcastService.getCluster();
		cluster.addMembershipListener(this);
	}
	
	/**
	 * MultiMap 자료구조를 가져오고 현재 서비스를 EntryListener로 등록하여 엔트리 이벤트를 감지한다. 
	 */
	private void setDistributedOnlineUser() {
		userMultiMap = hazelcastInstance.getMultiMap(ONLINE_USERINFO);
		// Passing true makes events carry the ConnectionInfo value that the entry handlers log.
		userMultiMap.addEntryListener(this, true);
	}
	
	/**
	 * Hazelcast의 클러스터 멤버이벤트 동작을 해제한다.
	 */
	@Override
	public void destroyService() throws Exception {
		cluster.removeMembershipListener(this);
		super.destroyService();
	}
	
	@Override
	public void stopService() throws Exception {
		MBserver.unregisterMBean(objectConnectionInfoName);
		super.stopService();
	}
	
	/**
	 * 사용자가 보유한 ConnectionInfo를 Hazelcast 클러스터가 호스팅하는 MultiMap 항목에 추가한다.
	 * 
	 * @param user 사용자 ID
	 * @param ip IP주소
	 * @return MultiMap에 추가된 경우 true
	 */
	public boolean addConnectionInfo(User user, String ip) {
		ConnectionInfo info = new ConnectionInfo();
		// This member's cluster address is stored, and memberRemoved later matches entries against
		// it.
		info.setServerInetSocketAddress(cluster.getLocalMember().getInetSocketAddress());
		info.setIpInfo(ip);
		
		return userMultiMap.put(user,info);
	}
	
	/**
	 * 사용자가 보유한 ConnectionInfo를 Hazelcast 클러스터가 호스팅하는 MultiMap 항목에서 제거한다.
	 * 
	 * @param user 사용자 ID
	 * @param ip IP주소
	 * 
	 * @return true : MultiMap에서 ConnectionInfo가 제거된 경우
	 * 		   false: MultiMap에 ConnectionInfo가 존재하지 않는 경우
	 */
	public boolean removeConnectionInfo(User user, String ip) {
		ConnectionInfo info = new ConnectionInfo();
		info.setServerInetSocketAddress(cluster.getLocalMember().getInetSocketAddress());
		info.setIpInfo(ip);
		// The value is rebuilt from this member's address and the IP, so only the entry
		// addConnectionInfo stored for that pair on this member matches.
		return userMultiMap.remove(user, info);
	}
	
	/**
	 * Hazelcast의 클러스터가 호스팅하는 MultiMap에 User-ConnectionInfo에 대한 엔트리의 추가 이벤트를 감지한다.
	 */
	@Override
	public void entryAdded(EntryEvent<User, ConnectionInfo> event) {
		logger.write("DEBUG", "ConnectionManager.Added Entry :  Member="+event.getMember()+" ,EventType="+event.getEventType()+" ,Name="+event.getName()+" ,Key="+event.getKey()+" ,Value="+event.getValue());
		// keySet counts distinct users, not connections. For example, one user on two devices
		// counts as 1.
		logger.write("DEBUG", "+ ConnectionManager size : "+userMultiMap.keySet().size());
	}
	
	/**
	 * Hazelcast의 클러스터가 호스팅하는 MultiMap에 Evicted된 엔트리에 대한 이벤트를 감지한다.
	 */
	@Override
	public void entryEvicted(EntryEvent<User, ConnectionInfo> event) {
		logger.write("DEBUG", "ConnectionManager.Evicted Entry :  Member="+event.getMember()+" ,EventType="+event.getEventType()+" ,Name="+event.getName()+" ,Key="+event.getKey()+" ,Value="+event.getValue());

	}
	
	/**
	 * Hazelcast의 클러스터가 호스팅하는 MultiMap에 removed된 엔트리에 대한 이벤트를 감지한다.
	 */
	@Override
	public void entryRemoved(EntryEvent<User, ConnectionInfo> event) {
		logger.write("DEBUG", "- ConnectionManager.Removed Entry :  Member="+event.getMember()+" ,EventType="+event.getEventType()+" ,Name="+event.getName()+" ,Key="+event.getKey()+" ,Value="+event.getValue());
		logger.write("DEBUG", "- ConnectionManager size : "+userMultiMap.keySet().size());
	}
	
	/**
	 * Hazelcast의 클러스터가 호스팅하는 MultiMap에 Updated된 엔트리에 대한 이벤트를 감지한다.
	 */
	@Override
	public void entryUpdated(EntryEvent<User, ConnectionInfo> event) {
		logger.write("DEBUG", "ConnectionManager.Updated Entry :  Member="+event.getMember()+" ,EventType="+event.getEventType()+" ,Name="+event.getName()+" ,Key="+event.getKey()+" ,Value="+event.getValue());	
	}
	
	/**
	 * Hazelcast의 클러스터가 추가된 MemberEvent를 감지한다.
	 */
	@Override
	public void memberAdded(MembershipEvent event) {

	}
	
	/**
	 * Hazelcast의 클러스터가 삭제된 MemberEvent를 감지한다.
	 */
	@Override
	public void memberRemoved(MembershipEvent event) {
		logger.write("INFO", "ConnectionManager.Removed Member: "+event.getMember()); 
		// Every surviving member receives this event, and the map lock makes their sweeps run one
		// at a time. lockTimeSec defaults to 0, which means one attempt with no wait. If the lock
		// is not obtained, the dropped member's entries stay in the map.
		if(userMultiMap.lockMap(lockTimeSec, TimeUnit.SECONDS)) {
			try {
				removeEntityFromDropedMember(event.getMember().getInetSocketAddress());
			} finally {
				userMultiMap.unlockMap();	
			}
		}else {
			logger.write("ERROR", "ConnectionManager.Removed Member: userMultiMap lock is fail"+event.getMember());
		}
	}

	/**
	 * SocketAddress(IP, Port)를 보유한 ConnectionInfo의 모든 항목을 MultiMap에서 삭제한다.
	 * 
	 * @param shouldRemoveInetSocketAddress 삭제할 서버 주소
	 */
	protected void removeEntityFromDropedMember(InetSocketAddress shouldRemoveInetSocketAddress){
		logger.write("DEBUG", "ConnectionManager.Removed Member: shouldRemoveInetSocketAddress"+shouldRemoveInetSocketAddress); 
		// Hazelcast returns a copy that does not track the map, so removing entries during this
		// loop is allowed.
		Set<Map.Entry<User, ConnectionInfo>> userMultiMapEntrySet = userMultiMap.entrySet();
		logger.write("DEBUG", "ConnectionManager.Removed Dest Member: entrySet"+userMultiMapEntrySet); 
		for(Map.Entry<User, ConnectionInfo> entry : userMultiMapEntrySet) {
			User user = entry.getKey();
			ConnectionInfo info = entry.getValue();
    		// An entry with a null server address never matches.
    		if(shouldRemoveInetSocketAddress.equals(info.getServerInetSocketAddress())) {
    			if(userMultiMap.remove(user, info)) {
    				logger.write("DEBUG", "Remove a connectionInfo "+"User="+user+"/tConnectionInfo ="+info);
    			}else {
    				logger.write("ERROR", "Fail remove a ConnectionInfo "+"User="+user+"/tConnectionInfo ="+info);
    			}
    		}
    	}			
	}
	
	/**
	 * 사용자가 접속한 ConnectionInfo 항목이 1개 이상 등록되어 있는지 확인한다. 
	 * 
	 * @param user 사용자 ID
	 * @return 접속한 ConnectionInfo 항목이 1개 이상 등록되어 있으면 true, 아니면 false 반환
	 */
	public boolean isOnline(User user) {
		// This is true when the user has at least one connection on any member.
		return userMultiMap.containsKey(user);
	}
	
	/**
	 * 사용자가 접속한 모든 ConnectionInfo 항목의 내용을 전달한다.
	 * 
	 * @param user 사용자
	 * @return 사용자의 ConnectionInfo 배열
	 */
	public ConnectionInfo[] getConnectionInfo(User user) {
		Collection<ConnectionInfo> ConnectionInfos = userMultiMap.get(user);
		// A user with no entries gives an empty array.
		return ConnectionInfos.toArray(new ConnectionInfo[ConnectionInfos.size()]);
	}
	
	/**
	 * MultiMap 잠금 대기 시간(초)을 반환한다.
	 * 
	 * @return MultiMap 잠금 대기 시간(초)
	 */
	public int getLockTimeSec() {
		return lockTimeSec;
	}
	
	/**
	 * MultiMap 잠금 대기 시간(초)을 전달한다.
	 * 
	 * @param lockTimeSec MultiMap 잠금 대기 시간(초)
	 */
	public void setLockTimeSec(int lockTimeSec) {
		this.lockTimeSec = lockTimeSec;
	}
	
	/**
	 * Hazelcast 서비스 명을 반환한다.
	 * @return Hazelcast 서비스 명
	 */
	public ServiceName getHazelcastServiceName() {
		return hazelcastServiceName;
	}
	
	/**
	 * Hazelcast 서비스 명을 설정한다.
	 * 
	 * @param hazelcastServiceName Hazelcast 서비스 명
	 */
	public void setHazelcastServiceName(ServiceName hazelcastServiceName) {
		this.hazelcastServiceName = hazelcastServiceName;
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.connection.ConnectionManagerServiceMBean#getConnectUserCount()
	 */
	@Override
	public long getConnectUserCount() {
		// This counts distinct users, so several connections by one user count once.
		return userMultiMap.keySet().size();
	}
	
	/* (non-Javadoc)
	 * @see com.alvavia.xpush.service.connection.ConnectionManagerServiceMBean#ConectUserInformation(int, int)
	 */
	@Override
	public ArrayList<String> ConectUserInformation(int page, int itemsPerPage) {
		ArrayList<String> userList = new ArrayList<>();
		
		Set<Map.Entry<User, ConnectionInfo>> entrySet = userMultiMap.entrySet();
		int i=0;
		
		// page is zero-based. For example, page 2 with 10 items per page returns entries 20
		// through 29.
		int from = page * itemsPerPage; //include
		int to   = page * itemsPerPage + itemsPerPage ;//exclude
		
		// The whole entry set is walked on every call, and page boundaries follow the copy's
		// iteration order, which can change between calls. Each line is "userID,ip,serverAddress",
		// one per connection, so a user may appear more than once.
		for(Map.Entry<User, ConnectionInfo> entry : entrySet) {
			if(from <= i && i < to) {
				userList.add(entry.getKey().getUserID()+","+entry.getValue().getIpInfo()+","+entry.getValue().getServerInetSocketAddress().toString());
			}
			i++;
		}
		
		return userList;
	}
}

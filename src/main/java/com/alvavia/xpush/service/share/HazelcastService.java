/*
 * Runs one Hazelcast cluster member inside a Nimbus service lifecycle. createService grabs the
 * Nimbus logger. startService builds a Config from the bean properties filled in through the
 * setters and starts the member. destroyService shuts down every Hazelcast instance in the JVM.
 * The setters must be called before startService, because loadHazelcastServiceConfig reads the
 * fields only then. Once the member is running, its log records are forwarded to the Nimbus logger
 * with remapped levels and membership changes are logged. An out-of-memory handler dumps
 * diagnostics and the heap, then stops the members.
 */
package com.alvavia.xpush.service.share;

import com.hazelcast.config.Config;
import com.hazelcast.config.Interfaces;
import com.hazelcast.config.Join;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SemaphoreConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Instance;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.OutOfMemoryHandler;
import com.hazelcast.logging.LogEvent;
import com.hazelcast.logging.LogListener;
import com.hazelcast.monitor.LocalMapStats;
import com.alvavia.xpush.util.DateTimeUtil;
import com.alvavia.xpush.util.HeapDumper;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.log.Logger;

public class HazelcastService extends ServiceBase implements LogListener {

	private static final long serialVersionUID = -3714713852298259946L;
	/**
	 * Assigned in createService and used by every logging path, including the DEBUG write during
	 * config loading, so createService must run before startService or that write throws
	 * NullPointerException.
	 */
	private Logger            logger;

	String                    hazelInstanceName;
	/**
	 * Filled by createHazelcastInstance() on startService, or lazily by getHazelInstance;
	 * setHazelInstance can also replace it.
	 */
	HazelcastInstance         hazelInstance;
	Cluster cluster;

	String                    publicAddress;
	int                       port;
	boolean                   portAutoIncrement;
	boolean                   joinMulticastEnable;
	String                    joinMulticastGroup;
	int                       joinMulticastPort;

	boolean                   joinTcpipEnable;
	String[]                  joinTcpipMember;
	int                       joinTcpConnectionTimeoutSeconds;
	String[]                  interfacesIP;
	/**
	 * Maps a semaphore name to its backup count as a decimal string; for example, "s1" -> "2"
	 * becomes SemaphoreConfig("s1", 2). A non-numeric value makes Integer.valueOf throw
	 * NumberFormatException while startService builds the config.
	 */
	Map<String, String>       semaphoreConfigMap;

	public HazelcastService() {
	}

	public void createService() throws Exception {
		this.logger = getLogger();
	}

	public void startService() throws Exception {
		createHazelcastInstance();
	}

	public void stopService() throws Exception {

	}

	/**
	 * stopService does nothing, so the member stays in the cluster until the service is destroyed.
	 */
	public void destroyService() throws Exception {
		shutdownHazelcast();
	}

	/**
	 * Shutdown Hazelcast 
	 */
	private void shutdownHazelcast() {
		HazelcastInstance hazelInstance = null;
		// Stops each live instance and detaches this listener from it; shutdownAll then covers
		// whatever is still registered.
		for (Iterator it = Hazelcast.getAllHazelcastInstances().iterator(); it.hasNext();) {
			hazelInstance = (HazelcastInstance)it.next();
			hazelInstance.getLifecycleService().shutdown();
			hazelInstance.getLoggingService().removeLogListener(HazelcastService.this);
		}
		Hazelcast.shutdownAll();
	}

	/**
	 * Create HazelcastInstance
	 */
	private void createHazelcastInstance() {
		// The config reflects the field values at this moment, so later setter calls do not affect
		// the running member.
		hazelInstance = Hazelcast.newHazelcastInstance(loadHazelcastServiceConfig());

		// The handler is set on the Hazelcast class, not on one instance. In order, it logs heap
		// and non-heap usage, logs multimap statistics, writes a heap dump, and finally shuts down
		// the instances Hazelcast passes in.
		Hazelcast.setOutOfMemoryHandler(new OutOfMemoryHandler() {
			public void onOutOfMemory(OutOfMemoryError e, HazelcastInstance[] hzInstances) {
				MemoryMXBean memoryMBean = ManagementFactory.getMemoryMXBean();
				String heapUsage = memoryMBean.getHeapMemoryUsage().toString();
				String nonHeapUsage = memoryMBean.getNonHeapMemoryUsage().toString();
				logger.write("ERROR", String.format("OutOfMemoryError occured. Heap-Usage:[%s], Non-Heap-Usage:[%s]", heapUsage, nonHeapUsage));

				String multimapInfo = getConnectionManagerMultimapInfo();
				logger .write("WARN", multimapInfo);

				String target = ManagementFactory.getRuntimeMXBean().getName();
				// The runtime name is taken up to the '@'; for example, "12345@node1" yields
				// "12345" as the pid.
				target = target.substring(0, target.indexOf("@"));
				String fileNamePrefix = "java_pid";
				String currentDTgmt = DateTimeUtil.formatString(System.currentTimeMillis());

				// With pid 12345 the name becomes "java_pid12345_" followed by the formatted
				// current time and ".hprof".
				String dumpFileName = String.format(fileNamePrefix + "%s_%s.hprof", target, currentDTgmt);
				logger.write("WARN", String.format("Dump process(%s) to %s", ManagementFactory.getRuntimeMXBean().getName(), dumpFileName));
				HeapDumper.dumpHeap(dumpFileName, true);
				// Shutdown comes after the dump, so the dump still holds the members' in-memory
				// state.
				for(HazelcastInstance hazelcastInstance : hzInstances) {
					hazelcastInstance.shutdown();
				}
			}
		});
		
		// Cached so getCluster can return it without going through the instance.
		cluster = hazelInstance.getCluster();
		
		// The listener is attached only after the instance has started, so records from startup
		// itself never reach log().
		setLogging();
		
		cluster.addMembershipListener(new MembershipListener() {
			public void memberAdded(MembershipEvent membersipEvent) {
				logger.write("INFO", membersipEvent);
			}
			public void memberRemoved(MembershipEvent membersipEvent) {
				logger.write("INFO", membersipEvent);
			}
		});
	}

	private String getConnectionManagerMultimapInfo() {
		// Reads statistics from the field instance, not from the array handed to the out-of-memory
		// handler.
		return getConnectionManagerMultimapInfo(hazelInstance);
	}

	@SuppressWarnings("deprecation")
	private String getConnectionManagerMultimapInfo(HazelcastInstance hzInstance) {
		// These statistics cover only the entries held by this member, not the whole cluster.
		LocalMapStats localMapStats = hzInstance.getMultiMap("ONLINE_USERINFO").getLocalMultiMapStats();
		
		String creationTime = DateTimeUtil.formatString(localMapStats.getCreationTime());
		String lastAccessTime = DateTimeUtil.formatString(localMapStats.getLastAccessTime());
		String lastEvictionTime = DateTimeUtil.formatString(localMapStats.getLastEvictionTime());
		String lastUpdateTime = DateTimeUtil.formatString(localMapStats.getLastUpdateTime());
		
		long hits = localMapStats.getHits();
		long misses = localMapStats.getMisses();

		long backupEntryCount = localMapStats.getBackupEntryCount();
		long backupEntryMemoryCost = localMapStats.getBackupEntryMemoryCost();
		long dirtyEntryCount = localMapStats.getDirtyEntryCount();
		long lockedEntryCount = localMapStats.getLockedEntryCount();
		long lockWaitCount = localMapStats.getLockWaitCount();
		long markedAsRemovedEntryCount = localMapStats.getMarkedAsRemovedEntryCount();
		long markedAsRemovedMemoryCost = localMapStats.getMarkedAsRemovedMemoryCost();
		long ownedEntryCount = localMapStats.getOwnedEntryCount();
		long ownedEntryMemoryCost = localMapStats.getOwnedEntryMemoryCost();

		// Produces a block with one line per group: timestamps, hits and misses, backups, dirty
		// entries, locks, removed entries, and owned entries.
		return String.format("ConnectionMapInfo: \n"
				+ "creationTime: %s"
				+ ", lastAccessTime: %s"
				+ ", lastEvictionsTime: %s"
				+ ", lastUpdateTime: %s"
				
				+ "\nhits: %d"
				+ ", misses: %d"
				
				+ "\nbackupEntryCount: %d"
				+ ", backupEntryMemoryCost: %d"
				
				+ "\ndirtyEntryCount: %d"
				
				+ "\nlockedEntryCount: %d"
				+ ", lockWaitCount: %d"
				
				+ "\nmarkedAsRemovedEntryCount: %d"
				+ ", markedAsRemovedMemoryCost: %d"
				
				+ "\nownedEntryCount: %d"
				+ ", ownedEntryMemoryCost: %d"
				+ "\n",
				creationTime, lastAccessTime, lastEvictionTime, lastUpdateTime,
				hits, misses, backupEntryCount, backupEntryMemoryCost, dirtyEntryCount, lockedEntryCount, lockWaitCount,
				markedAsRemovedEntryCount, markedAsRemovedMemoryCost, ownedEntryCount, ownedEntryMemoryCost);
	}

	private void setLogging() {
		// Level.ALL lets every record through to log(), which does the filtering and level mapping
		// itself.
		hazelInstance.getLoggingService().addLogListener(Level.ALL, this);
	}

	/**
	 * Starts a separate member from the given config. It gets no out-of-memory handler, no
	 * listeners, and is not stored in hazelInstance.
	 */
	public HazelcastInstance createHazelcastInstance(Config config) {
		return Hazelcast.newHazelcastInstance(config);
	}


	/**
	 * Builds the Hazelcast configuration from the service properties.
	 */

	public Config loadHazelcastServiceConfig() {
		// These properties turn off the memcache and REST protocols, Hazelcast's own logging and
		// system log, and the version check.
		Config config = new Config();
		config.setProperty("hazelcast.memcache.enabled" , "false");
		config.setProperty("hazelcast.rest.enabled" , "false");

		config.setProperty("hazelcast.logging.type", "none");
		config.setProperty("hazelcast.system.log.enabled", "false");
		
		config.setProperty("hazelcast.version.check.enabled","false");

		NetworkConfig networkConfig = config.getNetworkConfig();

		// Interface
		Interfaces interfaces = networkConfig.getInterfaces();
		
		// Join
		Join join = networkConfig.getJoin();
		MulticastConfig multicastConfig = join.getMulticastConfig();
		TcpIpConfig tcpipConfig = join.getTcpIpConfig();
		
		// NetworkConfig
		networkConfig.setPortAutoIncrement(portAutoIncrement);
		// With auto-increment on, a member whose port is taken tries the following ports, e.g.
		// 5701 then 5702.
		networkConfig.setPort(port);
		networkConfig.setPublicAddress(publicAddress);
		
		// MulticastConfig
		multicastConfig.setEnabled(joinMulticastEnable);
		multicastConfig.setMulticastGroup(joinMulticastGroup);
		multicastConfig.setMulticastPort(joinMulticastPort);
		
		// TCPIPConfig
		tcpipConfig.setEnabled(joinTcpipEnable);
		// A null array leaves the TCP/IP member list empty; each entry is added exactly as given.
		if (joinTcpipMember != null) {
			for (int i = 0; i < joinTcpipMember.length; i++) {
				tcpipConfig.addMember(joinTcpipMember[i]);
			}
		}

		// Each configured IP is appended to the interface list unchanged; a null array adds none.
		if(interfacesIP != null) {
			for (int i = 0; i < interfacesIP.length; i++) {
				interfaces.addInterface(interfacesIP[i]);
			}
		}

		if (semaphoreConfigMap != null) {
			String backupCount;
			String key;
			for (Iterator it = semaphoreConfigMap.keySet().iterator(); it.hasNext();) {
				key = (String)it.next();
				backupCount = (String)semaphoreConfigMap.get(key);
				config.addSemaphoreConfig(new SemaphoreConfig(key, Integer.valueOf(backupCount)));
			}
		}

		// Writes the whole built config at DEBUG, which is why the logger must already be set.
		logger.write("DEBUG", config);
		return config;
	}

	/**
	 * print
	 */
	public void printAllDistributeObject(HazelcastInstance hazelInstance) {	
		// Prints each distributed object's type and then its id to standard output, not to the
		// service logger.
		Collection<Instance> itor = hazelInstance.getInstances();
		for (Instance i : itor) {
			System.out.println(i.getInstanceType());
			System.out.println(i.getId());
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isPortAutoIncrement() {
		return portAutoIncrement;
	}

	public void setPortAutoIncrement(boolean portAutoIncrement) {
		this.portAutoIncrement = portAutoIncrement;
	}

	public boolean isJoinMulticastEnable() {
		return joinMulticastEnable;
	}

	public void setJoinMulticastEnable(boolean joinMulticastEnable) {
		this.joinMulticastEnable = joinMulticastEnable;
	}

	public String getJoinMulticastGroup() {
		return joinMulticastGroup;
	}

	public void setJoinMulticastGroup(String joinMulticastGroup) {
		this.joinMulticastGroup = joinMulticastGroup;
	}

	public int getJoinMulticastPort() {
		return joinMulticastPort;
	}

	public void setJoinMulticastPort(int joinMulticastPort) {
		this.joinMulticastPort = joinMulticastPort;
	}

	public String getHazelInstanceName() {
		return hazelInstanceName;
	}

	public HazelcastInstance getHazelInstance() {
		// Double-checked lazy creation, locked on the class object, so callers that arrive before
		// startService still get a started member.
		if (hazelInstance == null) {
			synchronized (HazelcastService.class) {
				if (hazelInstance == null) {
					createHazelcastInstance();
				}
			}
		}
		return hazelInstance;
	}

	/**
	 * Once set, getHazelInstance returns this instance and never creates one.
	 */
	public void setHazelInstance(HazelcastInstance hazelInstance) {
		this.hazelInstance = hazelInstance;
	}

	public void setHazelInstanceName(String hazelInstanceName) {
		this.hazelInstanceName = hazelInstanceName;
	}

	public boolean isJoinTcpipEnable() {
		return joinTcpipEnable;
	}

	public void setJoinTcpipEnable(boolean joinTcpipEnable) {
		this.joinTcpipEnable = joinTcpipEnable;
	}

	public String[] getJoinTcpipMember() {
		return joinTcpipMember;
	}

	public void setJoinTcpipMember(String[] joinTcpipMember) {
		this.joinTcpipMember = joinTcpipMember;
	}

	public String getPublicAddress() {
		return publicAddress;
	}

	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}

	public Map getSemaphoreConfigMap() {
		return semaphoreConfigMap;
	}

	public void setSemaphoreConfigMap(Map semaphoreConfigMap) {
		this.semaphoreConfigMap = semaphoreConfigMap;
	}

	public String[] getInterfacesIP() {
		return interfacesIP;
	}

	public void setInterfacesIP(String[] interfacesIP) {
		this.interfacesIP = interfacesIP;
	}

	public void log(LogEvent log) {
		// The mapping is SEVERE to ERROR, WARNING to WARN, INFO to TRACE, CONFIG to INFO, FINE to
		// TRACE, and FINEST to DEBUG. Records at FINER or any other level write nothing.
		Level logLevel = log.getLogRecord().getLevel();

		if (logLevel.equals(Level.SEVERE)) {
			logger.write("ERROR", log.getLogRecord().getMessage());
		} else if (logLevel == Level.WARNING) {
			logger.write("WARN", log.getLogRecord().getMessage());
		} else if (logLevel == Level.INFO) {
			logger.write("TRACE", log.getLogRecord().getMessage());
		} else if (logLevel == Level.CONFIG) {
			logger.write("INFO", log.getLogRecord().getMessage());
		} else if (logLevel == Level.FINE) {
			logger.write("TRACE", log.getLogRecord().getMessage());
		} else if (logLevel == Level.FINEST) {
			logger.write("DEBUG", log.getLogRecord().getMessage());
		}
	}
	public Cluster getCluster() {
		return cluster;
	}
	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}
	public int getJoinTcpConnectionTimeoutSeconds() {
		return joinTcpConnectionTimeoutSeconds;
	}
	public void setJoinTcpConnectionTimeoutSeconds(int joinTcpConnectionTimeoutSeconds) {
		this.joinTcpConnectionTimeoutSeconds = joinTcpConnectionTimeoutSeconds;
	}

	/**
	 * Prints the network options to standard output; unlike loadHazelcastServiceConfig, it needs
	 * both joinTcpipMember and interfacesIP to be non-null.
	 */
	private void printServiceOption() {
		System.out.println("portAutoIncrement="+portAutoIncrement);
		System.out.println("port="+port);		
		System.out.println("joinMulticastEnable="+joinMulticastEnable);
		System.out.println("joinMulticastGroup="+joinMulticastGroup);
		System.out.println("joinMulticastPort="+joinMulticastPort);
		System.out.println("joinTcpipEnable="+joinTcpipEnable);

		// Prints the member count first, then each member on its own line.
		System.out.println("joinTcpipMember.length="+joinTcpipMember.length);
		for (int i = 0; i < joinTcpipMember.length; i++) {
			System.out.println("joinTcpipMember="+joinTcpipMember[i]);
		}
		for (int i = 0; i < interfacesIP.length; i++) {
			System.out.println("interfaceIP="+interfacesIP[i]);
		}
		System.out.println("semaphoreConfigMap"+semaphoreConfigMap);
	}
}

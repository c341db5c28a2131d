/*
 * Creates and tracks publish containers of type TobePublishContainerService. Each is configured
 * from the factory's pool, servant and queue settings and from the class names of a message
 * formatter and a pushed-message processor. Each created container is started, given this factory
 * as a state listener and appended to the shared containers list. That list drives monitoring:
 * flushServantBuffer and resetMonitorStatus walk it, and getMonitorReport renders a text report
 * whose detail grows with depth, from container totals down to per-servant and subscription lines.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.service.publish.MonitorablePublishServant;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TobePublishContainerFactoryService extends
        DefaultPublishContainerFactoryService
		implements Monitorable
{

	/**
	 * Passed by name to each new container; a null value is passed on unchanged.
	 */
	protected String messageFormatterClassName = null;
	protected String pushedMessageProcessorClassName = null;

	public String getMessageFormatterClassName() {
		return messageFormatterClassName;
	}

	public void setMessageFormatterClassName(String messageFormatterClassName) {
		this.messageFormatterClassName = messageFormatterClassName;
	}

	public String getPushedMessageProcessorClassName() {
		return pushedMessageProcessorClassName;
	}

	public void setPushedMessageProcessorClassName(String pushedMessageProcessorClassName) {
		this.pushedMessageProcessorClassName = pushedMessageProcessorClassName;
	}

	@Override
	public void startService() throws Exception {

		super.startService();

	}

	@Override
	public synchronized PublishContainer createContainer(PublishProtocol protocol) throws Exception {

		// Synchronized so that the name suffix taken from containers.size() matches the slot the
		// container is added to; with two containers already present, the new one gets suffix 2.
		TobePublishContainerService container = new TobePublishContainerService(protocol);

		// A registered container gets the service manager name and a unique service name. An
		// unregistered one instead receives the logger and message record factory names directly,
		// each only when it is set.
		if (isRegisterContainer) {
			container.setServiceManagerName(getServiceManagerName());
			container.setServiceName(container.getClass().getName() + containers.size());
		} else {
			if (getSystemLoggerServiceName() != null) {
				container.setSystemLoggerServiceName(getSystemLoggerServiceName());
			}
			if (getSystemMessageRecordFactoryServiceName() != null) {
				container.setSystemMessageRecordFactoryServiceName(getSystemMessageRecordFactoryServiceName());
			}
		}

		// create runs before the setters and start runs after them, so the container starts with
		// its pool, servant and queue settings in place.
		container.create();
		container.setThreadPoolCoreSize(poolSize);
		container.setThreadPoolMaxSize(maxPoolSize);
		container.setThreadPoolKeepAliveTime(keepAliveTime);
		container.setMaxServantNum(maxServantNum);
		container.setMessageFormatterName(messageFormatterClassName);
		container.setPushedMessageProcessorName(pushedMessageProcessorClassName);
		container.setQueueServiceName(queueServiceName);
		container.start();

		container.addServiceStateListener(this);

		// Added last, so reports and flushes see only containers whose start returned.
		containers.add(container);

		return container;
	}

	public void flushServantBuffer(){
		// Iterates an array snapshot, so containers added during the loop are not visited until
		// the next call; entries of other container types are ignored.
		Object[] containers = this.containers.toArray();
		for(int i = 0; i < containers.length; i++){
			if(containers[i] instanceof TobePublishContainerService){
				TobePublishContainerService container = (TobePublishContainerService) containers[i];
				container.flushServantBuffer();
			}
		}
	}

	/**
	 * モニタ装置を受け付ける。
	 */
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable((Monitorable) this);
	}

	private static final String DEFAULT_MONITOR_TARGET_NAME = "Client Servant Container";
	private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;

	public void setMonitorTargetName(String name) {
		monitorTargetName = name;
	}

	public String getMonitorTargetName() {
		return monitorTargetName;
	}

	private final int MONITOR_REPORT_ORDER = 10;


	/**
	 * モニターレポートの順序を取得する。
	 * 
	 * @return モニターレポートの順序
	 */
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}

	/**
	 * モニター結果を取得する。<br>
	 * depth > 0指定の場合、Containerに連携されたServant情報を提供する。<br>
	 * ex) depth = 0 は第3レベルではServam情報まで、<br>
	 * depth > 0 はそれ以上
	 * 
	 * @param depth
	 *            モニター結果の詳しさ
	 * @return モニター結果
	 */
	public StringBuffer getMonitorReport(int depth) {

		// A negative depth yields an empty report.
		if (depth < 0) {
			return new StringBuffer();
		}

		StringBuffer sb = new StringBuffer();

		sb.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);

		sb.append("\tContainer Count = " + getContainerCount()).append(IOUtil.LFCR);
		sb.append(getContainerDetailReport(depth)).append(IOUtil.LFCR);

		return sb;
	}

	/**
	 * モニタリング情報をリセットする。
	 * 
	 */
	public void resetMonitorStatus() {
		// Only containers that implement MonitorablePublishContainer have their publish counts
		// reset.
		Object[] containers = this.containers.toArray();
		for(int i = 0; i < containers.length; i++){
			if(containers[i] instanceof MonitorablePublishContainer){
				MonitorablePublishContainer container = (MonitorablePublishContainer) containers[i];
				container.resetPublishCount();
			}
		}
	}

	private int getContainerCount() {
		return containers.toArray().length;
	}



	private StringBuffer getContainerDetailReport(int depth) {
		if (depth < 0) {
			return new StringBuffer();
		}

		Object[] containers = this.containers.toArray();

		StringBuffer sb = new StringBuffer();
		
		// The client total counts only PublishContainer entries, and the push total counts only
		// MonitorablePublishContainer entries.
		int totalSessionCount = 0;
		long totalPushedCount = 0;
		for(int i = 0; i < containers.length; i++){
			if(containers[i] instanceof PublishContainer) {
				totalSessionCount += ((PublishContainer)containers[i]).getServantNum();
			}
			if(containers[i] instanceof MonitorablePublishContainer){
				totalPushedCount += ((MonitorablePublishContainer) containers[i]).getPublishCount();
			}
		}
		
		sb.append("\tTotal Client Count = ").append(totalSessionCount).append(IOUtil.LFCR);
		sb.append("\tTotal Push Count = ").append(totalPushedCount).append(IOUtil.LFCR);

		StringBuffer containerInfo = new StringBuffer();

		containerInfo.append("\t\t        ");
		containerInfo.append("\t#client");
		containerInfo.append("\t#pushed");
		containerInfo.append("\t\t#in Q");
		containerInfo.append("\tavg delay");
		containerInfo.append("\tmax delay");
		containerInfo.append("\tpush tps");
		containerInfo.append(IOUtil.LFCR);

		// Despite its label, this holds the sum of every container's tps; for example, 120.5 and
		// 80 give 200.5.
		float averageTps = (float) 0.0;
		float tps;

		NumberFormat nf = new DecimalFormat("###,###.##");
		StringBuffer servantInfo = new StringBuffer();

		for(int i = 0; i < containers.length; i++){
			// Unlike the totals loop, this cast has no type check, so every entry must implement
			// MonitorablePublishContainer.
			MonitorablePublishContainer container = (MonitorablePublishContainer) containers[i];
			tps = container.getPushTps();
			averageTps += tps;
			containerInfo.append("\t\tContainer#").append(i + 1);
			containerInfo.append("\t").append(((PublishContainer)container).getServantNum());
			containerInfo.append("\t").append(container.getPublishCount());
			containerInfo.append("\t\t").append(container.getCountInQueue());
			containerInfo.append("\t").append(nf.format(container.getAverageDelay()));
			containerInfo.append("\t\t").append(nf.format(container.getMaxDelay()));
			containerInfo.append("\t\t").append(nf.format(tps));
			containerInfo.append(IOUtil.LFCR);

			// Passing depth - 1 means depth 0 shows container rows only, depth 1 adds one line per
			// servant, and depth 2 or more also adds each servant's subscription report at depth -
			// 2.
			servantInfo = getServantReport(container, (depth - 1));
			containerInfo.append(servantInfo);
		}

		sb.append("\tAverage Tps = " + nf.format(averageTps)).append(IOUtil.LFCR);
		sb.append(containerInfo);
		

		return sb;
	}

	private StringBuffer getServantReport(MonitorablePublishContainer container, int depth) {
		StringBuffer sb = new StringBuffer();
		if (depth < 0) {
			return sb;
		}
		MonitorablePublishServant[] servants = container.getMonitorablePublishServants();


		for(int i=0;i<servants.length;i++){
			// An IndexOutOfBoundsException leaves that servant's line partly written and
			// unterminated, with nothing printed. Other throwables print a stack trace, and the
			// loop continues with the next servant.
			try{
				MonitorablePublishServant servant = servants[i];
				sb.append("\t\t\tServant#").append(i + 1 + "");
				sb.append("(").append(servant.getAllIpInfo()).append(")");
				
				UserProfile profile = servant.getUserProfile();
				// A servant without a user profile gets only its index and addresses.
				if(profile != null){
					sb.append("\t").append(profile.getId());
					sb.append("\tpushed : ").append(servant.getPublishCount());

					if(depth-1 >= 0){
						sb.append(IOUtil.LFCR);
						sb.append("\t\t\t\t").append(servant.getSubscriptionReport(depth - 1));
					}
				}
				sb.append(IOUtil.LFCR);
			}catch(IndexOutOfBoundsException e){
				
			}catch(RuntimeException e){
				e.printStackTrace();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	
		return sb;
	}
}

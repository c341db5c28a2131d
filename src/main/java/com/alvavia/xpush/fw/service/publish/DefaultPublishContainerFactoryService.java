/*
 * Creates, starts and tracks publish containers, passing on the configured servant capacity and
 * queue service name. Each container is registered as a service state listener. When a container
 * reaches DESTROYED, stateChanged drops it from the shared synchronized list, and destroyService
 * destroys whatever is still listed.
 */
package com.alvavia.xpush.fw.service.publish;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.core.ServiceStateListener;

/**
 * 발송 컨테이너를 만드는 팩토리의 기본 구현.<br>
 * 만든 컨테이너를 보관하고, 폐기(destroy)된 컨테이너는 목록에서 지운다.
 */
public class DefaultPublishContainerFactoryService extends ServiceBase implements PublishContainerFactory, ServiceStateListener {

	protected boolean isRegisterContainer = true;
	protected Collection<PublishContainer> containers = Collections.synchronizedList(new ArrayList<PublishContainer>());

	protected int maxServantNum = 1000;
	protected ServiceName queueServiceName;

	protected int poolSize = 16;
	protected int maxPoolSize = 32;
	protected long keepAliveTime = 10000L;

	/**
	 * 컨테이너에 서비스명("클래스명+번호")을 붙일지 설정한다.
	 */
	public void setRegisterContainer(boolean isRegisterContainer) {
		this.isRegisterContainer = isRegisterContainer;
	}

	/**
	 * 컨테이너 하나에 넣을 수 있는 서번트 수를 설정한다.
	 */
	public void setMaxServantNum(int maxServantNum) {
		this.maxServantNum = maxServantNum;
	}

	public int getMaxServantNum() {
		return maxServantNum;
	}

	/**
	 * 컨테이너가 쓸 메시지 큐 서비스명을 설정한다.
	 */
	public void setQueueServiceName(ServiceName queueServiceName) {
		this.queueServiceName = queueServiceName;
	}

	public void setThreadPoolCoreSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void setThreadPoolMaxSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public void setThreadPoolKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public PublishContainer createContainer() throws Exception {
		return createContainer(null);
	}

	/**
	 * {@link DefaultPublishContainerService}를 만들어 기동한다.
	 */
	public synchronized PublishContainer createContainer(PublishProtocol protocol) throws Exception {
		DefaultPublishContainerService container = new DefaultPublishContainerService();
		if (isRegisterContainer) {
			container.setServiceManagerName(getServiceManagerName());
			// The suffix is the current list size, so with two containers listed the next one gets
			// suffix 2. Sizes can recur after removals, so suffixes are not guaranteed to be
			// unique.
			container.setServiceName(container.getClass().getName() + containers.size());
		}
		container.create();
		// Capacity and queue name are set between create() and start() because startService reads
		// them to size the servant slots and to look up the queue.
		container.setMaxServantNum(maxServantNum);
		container.setQueueServiceName(queueServiceName);
		container.start();
		// The listener is attached after start, so the container is tracked for its later
		// transitions, in particular DESTROYED.
		container.addServiceStateListener(this);
		containers.add(container);
		return container;
	}

	/**
	 * 남은 컨테이너를 폐기한다.
	 */
	public void destroyService() throws Exception {
		// The loop iterates over an array copy because each destroy() fires stateChanged, which
		// removes the container from this same list.
		for (Object container : containers.toArray()) {
			((PublishContainer) container).destroy();
		}
		containers.clear();
	}

	/**
	 * 폐기된 컨테이너를 목록에서 지운다.
	 */
	public void stateChanged(ServiceBase service, int state) {
		if (state == DESTROYED) {
			containers.remove(service);
		}
	}
}

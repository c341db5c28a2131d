/*
 * Declares a publish container that holds a bounded set of servants, reports maximum, current and
 * vacant counts, admits and ejects servants, handles messages, and can be stopped, destroyed or
 * have its selector woken.
 */
package com.alvavia.xpush.fw.service.publish;

import java.util.Set;

/**
 * 발송을 위한 컨테이너의 인터페이스를 정의한다.
 */
public interface PublishContainer {

	public int getMaxServantNum();

	public int getServantNum();

	public int getVacantServantNum();

	public void handleMessage(final Object msg);

	public boolean entryServant(final PublisherServant p);

	public boolean ejectServant(final PublisherServant p);

	public boolean ejectServant(final PublisherServant p, final String type);

	public Set garbage();

	public void stop();

	public void destroy();

	void executeSelectorWakeup();

}

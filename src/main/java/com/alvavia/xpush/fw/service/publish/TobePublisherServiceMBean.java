/*
 * Read-only management attributes for a publisher: address, port, container and client counts,
 * dates and version.
 */
package com.alvavia.xpush.fw.service.publish;

import java.util.Date;

public interface TobePublisherServiceMBean {

	String getPublishAddress();
	int getContainerCount();
	int getPublishPort();
	Date getDateStart();
	Date getDateReset();
	Date getDateCurrent();
	int getClientNumber();
	String getXpushVersion();
	
}

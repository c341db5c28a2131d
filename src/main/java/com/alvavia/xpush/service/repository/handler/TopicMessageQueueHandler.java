/*
 * Stores topic messages one per batch: provideRemain adds nothing, the receivers stay as set on
 * the handler, and a TopicMessageProcess does the work.
 */
package com.alvavia.xpush.service.repository.handler;

import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.job.AbstractRepositoryProcess;
import com.alvavia.xpush.service.repository.job.TopicMessageProcess;

import java.util.List;

public class TopicMessageQueueHandler extends AbstractQueueHandler {

	@Override
	public void provideRemain(RepositoryQueueService msgQueue, List<Object> list, int atOnceCount) {
	}

	@Override
	public AbstractRepositoryProcess createRepositoryProcess() {
		return new TopicMessageProcess();
	}

	@Override
	public void setHandlerInfoFromMessage(List<Object> msgList) {
	}
}

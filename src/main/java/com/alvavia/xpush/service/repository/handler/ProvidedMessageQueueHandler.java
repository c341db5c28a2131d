/*
 * Batches provided messages: provideRemain drains up to atOnceCount of what remains after the
 * first message, and each batch is stored through a ProvidedMessageProcess.
 */
package com.alvavia.xpush.service.repository.handler;

import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.job.AbstractRepositoryProcess;
import com.alvavia.xpush.service.repository.job.ProvidedMessageProcess;

import java.util.List;

public class ProvidedMessageQueueHandler extends AbstractQueueHandler {

	@Override
	public void provideRemain(RepositoryQueueService msgQueue, List<Object> list, int atOnceCount) {
		int nSize = msgQueue.size();

		if(msgQueue.size() > 0) {
			// With atOnceCount 10, a queue of 5 drains all 5, while a queue of 25 drains 10,
			// giving a batch of 11.
			if(nSize <= atOnceCount){
				msgQueue.drainTo(list);
			}else if(nSize > atOnceCount){
				msgQueue.drainTo(list, atOnceCount);
			}
		}
	}

	@Override
	public AbstractRepositoryProcess createRepositoryProcess() {
		return new ProvidedMessageProcess();
	}

	@Override
	public void setHandlerInfoFromMessage(List<Object> msgList) {
	}
}

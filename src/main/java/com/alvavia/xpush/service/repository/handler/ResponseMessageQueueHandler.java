/*
 * Batches response messages by draining up to atOnceCount extra entries into the list, then stores
 * them through a ResponseMessageProcess.
 */
package com.alvavia.xpush.service.repository.handler;

import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.job.AbstractRepositoryProcess;
import com.alvavia.xpush.service.repository.job.ResponseMessageProcess;

import java.util.List;

public class ResponseMessageQueueHandler extends AbstractQueueHandler {

	@Override
	public void provideRemain(RepositoryQueueService msgQueue, List<Object> list, int atOnceCount) {
		// The size is read once. With atOnceCount 10, a queue of exactly 10 takes the limited
		// drainTo, which moves the same 10 entries as draining everything would.
		int nSize = msgQueue.size();
		if(nSize > 0) {
			if(nSize < atOnceCount) {	//잔여data의 size가 atOnceCount보다 적을때 전부 list로 옮김
				msgQueue.drainTo(list);
			}else if(nSize >= atOnceCount) {	//잔여data의 size가 atOnceCount보다 크거나 같을경우 atOnceCount만큼 list로 옮김
				msgQueue.drainTo(list, atOnceCount);
			}
		}
	}

	@Override
	public AbstractRepositoryProcess createRepositoryProcess() {
		return new ResponseMessageProcess();
	}

	@Override
	public void setHandlerInfoFromMessage(List<Object> msgList) {
	}
}

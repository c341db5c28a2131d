/*
 * Handles one request at a time: provideRemain adds nothing, so every batch holds only the message
 * taken in provide, and a RequestNoReceiveMessageProcess processes it.
 */
package com.alvavia.xpush.service.repository.handler;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.job.AbstractRepositoryProcess;
import com.alvavia.xpush.service.repository.job.RequestNoReceiveMessage;
import com.alvavia.xpush.service.repository.job.RequestNoReceiveMessageProcess;

import java.util.ArrayList;
import java.util.List;

public class RequestMessageQueueHandler extends AbstractQueueHandler {

	@Override
	public void provideRemain(RepositoryQueueService msgQueue, List<Object> list, int atOnceCount) {
	}

	@Override
	public AbstractRepositoryProcess createRepositoryProcess() {
		return new RequestNoReceiveMessageProcess();
	}

	@Override
	public void setHandlerInfoFromMessage(List<Object> msgList) {
		// Index 0 always exists because provide adds the taken message first. The requester's
		// servant becomes the only receiver, replacing the shared field for this batch; a message
		// of any other type leaves the previous receivers in place.
		Object msg = msgList.get(0);
		if(msg instanceof PublishableMessage) {
			PublishableMessage tempMsg = (PublishableMessage)msg; 
			XPMessageData data = tempMsg.getData();
			msgReceivers = new ArrayList<IMessageReceiver>();
			msgReceivers.add(data.getServant());
		}else if(msg instanceof RequestNoReceiveMessage) {
			msgReceivers = new ArrayList<IMessageReceiver>();
			msgReceivers.add(((RequestNoReceiveMessage)msg).getServant());
		}
	}
}

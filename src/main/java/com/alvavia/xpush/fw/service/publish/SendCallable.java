/*
 * Wraps a reliable send to one MiPlatformPublisherServant2 as a Callable task. call() sends the
 * object and logs a MessageSendException at WARN with the servant's addresses, then returns null.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.service.publish.MiPlatformPublisherServant2;

import java.util.concurrent.Callable;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;
import com.alvavia.xpush.api.MessageSendException;

class SendCallable
        implements Callable<Object>
{

    MiPlatformPublisherServant2 servant = null;
    Object object = null;
    Logger logger = ServiceManagerFactory.getLogger();

    public SendCallable(MiPlatformPublisherServant2 aSedrvant, Object aObject) {
        servant = aSedrvant;
        object = aObject;
    }

    public Object call() {
        try {
            servant.sendReliabiltyMessage(object);
        } catch (MessageSendException e) {
            logger.write("WARN", "publisher(" + servant.getAllIpInfo() + ")"
                    + " : SendMessageHandler exception occured.", e);
        }
        // Runs after a successful send and after a caught MessageSendException; any other
        // exception skips it.
        servant.keepAlive();
        return null;
    }
}

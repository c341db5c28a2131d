/*
 * Handles APNs push callbacks: process and multiAppProcess each write the result, topic and
 * payload to the nimbus logger at DEBUG level and do nothing else.
 */
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.notification.PushedApnsNotificationProcessor;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class PushedApnsNotificationProcessorImpl implements PushedApnsNotificationProcessor {
    
    private Logger logger = ServiceManagerFactory.getLogger();
    
    @Override
    public void process(ApnsResult apnsResult, Topic topic, NotificationPayload notification) {
        // toString is called on every argument, so a null result, topic or payload throws
        // NullPointerException here.
        logger.write("DEBUG", "Pushed Notification Apns Process: "+apnsResult.toString()+", "+topic.toString()+", "+notification.toString());
    }

    @Override
    public void multiAppProcess(ApnsResult apnsResult, Topic topic, NotificationPayload notification) {
        logger.write("DEBUG", "Pushed Notification MultiApp Apns Process: "+apnsResult.toString()+", "+topic.toString()+", "+notification.toString());
    }

}

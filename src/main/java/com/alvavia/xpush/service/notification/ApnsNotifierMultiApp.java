/*
 * Multi-application APNs notifier that takes NotificationMultiApp elements from the queue service.
 * Their device IDs are grouped in a map. It sends each element through the connector, passes the
 * result set to the result processor, and passes each result to the multi-app handler of the
 * optional pushed-notification processor. Maps with more than 1000 entries are split, and each
 * part is sent on its own duplicate notification.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.notification.connector.ApnsConnector;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.ApnsResultSet;
import com.alvavia.xpush.service.notification.type.NotificationMessage;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.notification.util.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.log.Logger;

public class ApnsNotifierMultiApp implements DaemonRunnable {
    private LinkedBlockingQueue<NotificationMessage> notifiableMessageQueue;
    private ApnsNotifiableQueueService apnsNotifiableQueueService;
    private ApnsConnector            connector;
    private ApnsResultProcessor      resultProcessor;
    private Logger                   logger;
    private PushedApnsNotificationProcessor pushedApnsNotificationProcessor;
         
    @Override
    public boolean onStart() {
        return true;
    }

    @Override
    public boolean onStop() {
        return true;
    }

    @Override
    public boolean onSuspend() {
        return true;
    }

    @Override
    public boolean onResume() {
        return true;
    }

    @Override
    public Object provide(DaemonControl daemon) throws Throwable {
        // Taking the element from the queue service also records its wait time in that service's
        // delay buffer.
        return getApnsNotifiableQueueService().get();
    }
    
    @Override
    public void consume(Object obj, DaemonControl daemon) throws Throwable {
    	// Null elements are ignored.
    	if(obj == null) return;
    	
        // Any element that is not a NotificationMultiApp fails here with a ClassCastException.
        NotificationMultiApp notification = (NotificationMultiApp) obj;
        getLogger().write("TRACE", this.getClass().getSimpleName() + ": handle a " + notification);
        
   
        // Each map key holds an array of device IDs.
        Map<String, String[]> ids = notification.getDeviceIDs();
        //PUSH는 1000개 이하 단위로 처리한다. 
        if (ids.size() <= 1000) {
        	ApnsResultSet resultSet = connector.send(notification);
            // A null result set ends handling here, before any logging or processing.
            if (resultSet == null) return;
            
            //이미 1000개 이하임을 보장하므로 바로 결과를 처리한다.
            getLogger().write("TRACE", this.getClass().getSimpleName() + ": send a " + notification);
            resultProcessor.processResult(resultSet);
            getLogger().write("TRACE", this.getClass().getSimpleName() + ": process a result of " + notification);
            if (pushedApnsNotificationProcessor != null) {
                getLogger().write("DEBUG", this.getClass().getSimpleName() + ": Start PushedApnsNotificationProcessor");
                for (ApnsResult result: resultSet.getAllApnsResult()) {
                    pushedApnsNotificationProcessor.multiAppProcess(result, notification.getTopic(), notification.getPayload());
                }
            }
        }
        else {
            // Raw cast: the groups returned by split are taken to be HashMaps with the same key
            // and value types.
            List<HashMap<String, String[]>> splitedIDGroup = (List) CollectionUtil.split(ids, 1000);
            for (HashMap<String, String[]> splitedIDMap : splitedIDGroup) {
                NotificationMultiApp splitedNotification = notification.duplicate();
                // Each group map replaces the device IDs on a fresh duplicate, so every send
                // carries at most one group.
                splitedNotification.setDeviceIDs(splitedIDMap);
                ApnsResultSet resultSet = connector.send(splitedNotification);
                // This branch logs the split notification, while the topic and payload passed
                // below still come from the original.
                getLogger().write("TRACE", this.getClass().getSimpleName() + ": send a " + splitedNotification);
                resultProcessor.processResult(resultSet);
                getLogger().write("TRACE", this.getClass().getSimpleName() + ": process a result of " + splitedNotification);
                if (pushedApnsNotificationProcessor != null) {
                    getLogger().write("DEBUG", this.getClass().getSimpleName() + ": Start PushedApnsNotificationProcessor");
                    for (ApnsResult result: resultSet.getAllApnsResult()) {
                        pushedApnsNotificationProcessor.multiAppProcess(result, notification.getTopic(), notification.getPayload());
                    }
                }
            }
        }
    }
    
    @Override
    public void garbage() {}
    
    public Queue<NotificationMessage> getNotifiableMessageQueue(){
        return notifiableMessageQueue;
    }
    
    public void setNotifiableMessageQueue(Queue<NotificationMessage> notifiableMessageQueue) {
        // The argument must be a LinkedBlockingQueue, or this cast throws a ClassCastException.
        this.notifiableMessageQueue = (LinkedBlockingQueue<NotificationMessage>)notifiableMessageQueue;
    }
    
    public ApnsConnector getConnector() {
        return connector;
    }
    
    public void setConnector(ApnsConnector connector) {
        this.connector = connector;
    }
    
    public ApnsResultProcessor getResultProcessor() {
        return resultProcessor;
    }
    
    public void setResultProcessor(ApnsResultProcessor resultProcessor) {
        this.resultProcessor = resultProcessor;
    }
    
    public Logger getLogger() {
        return logger;
    }
    
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public ApnsNotifiableQueueService getApnsNotifiableQueueService() {
        return apnsNotifiableQueueService;
    }

    public void setApnsNotifiableQueueService(ApnsNotifiableQueueService apnsNotifiableQueueService) {
        this.apnsNotifiableQueueService = apnsNotifiableQueueService;
    }
    
    public PushedApnsNotificationProcessor getPushedApnsNotificationProcessor() {
        return pushedApnsNotificationProcessor;
    }
    
    public void setPushedApnsNotificationProcessor(PushedApnsNotificationProcessor pushedApnsNotificationProcessor) {
        this.pushedApnsNotificationProcessor = pushedApnsNotificationProcessor;
    }
  
}

/*
 * Pulls notifications one at a time from a GcmNotifiableQueueService and pushes each one to GCM
 * through a GcmConnector, acting as the runnable behind a Nimbus Daemon. provide fetches the next
 * item, and consume sends it. Each GcmResultSet that comes back goes to a GcmResultProcessor. When
 * one is configured, each single GcmResult also goes to a PushedGcmNotificationProcessor. A
 * notification with more than 1000 device IDs is sent as several duplicates, one per group from
 * CollectionUtil.split. The queue service, connector, result processor and logger are injected
 * through setters and must be set before the daemon runs, because consume calls them directly.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.notification.connector.GcmConnector;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.GcmResultSet;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMessage;
import com.alvavia.xpush.service.notification.util.CollectionUtil;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.log.Logger;

public class GcmNotifier implements DaemonRunnable {

    private LinkedBlockingQueue<NotificationMessage> notifiableMessageQueue;
    /**
     * Source of the items that provide hands back to the daemon.
     */
    private GcmNotifiableQueueService gcmNotifiableQueueService;
    private GcmConnector connector;
    private GcmResultProcessor resultProcessor;
    private Logger logger;
    /**
     * Optional; when null, consume skips the per-result callback entirely.
     */
    private PushedGcmNotificationProcessor pushedGcmNotificationProcessor;

    /**
     * The lifecycle hooks keep no state of their own, so each reports success and lets the daemon
     * carry on.
     */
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

    /**
     * Returns whatever the queue service yields next, unchanged; a null is passed along and
     * ignored by consume.
     */
    @Override
    public Object provide(DaemonControl daemonControl) throws Throwable {
        return this.getGcmNotifiableQueueService().get();
    }

    @Override
    public void consume(Object o, DaemonControl daemonControl) throws Throwable {
        // A null item means nothing was fetched, so there is nothing to send or log.
        if (o == null) {
            return;
        }

        // The cast assumes the queue service yields only Notification instances; anything else
        // throws ClassCastException out of consume.
        Notification message = (Notification) o;
        this.getLogger()
                .write("TRACE",
                        this.getClass().getSimpleName() + ": handle a " + message);

        // GCM notification send & Process result
        String[] deviceIDs = message.getDeviceIDs();
        // The threshold is inclusive: 1000 device IDs go out in a single send, while 1001 take the
        // split path below.
        if(deviceIDs.length <= 1000) {
            // In both paths the result set is handed to resultProcessor before its individual
            // results are walked, so per-result callbacks run after the aggregate processing.
            GcmResultSet resultSet = this.connector.send(message.duplicate());

            this.getLogger()
                    .write("TRACE",
                            this.getClass().getSimpleName() + ": send a " + message);

            this.resultProcessor.processResult(resultSet);

            this.getLogger()
                    .write("TRACE",
                    this.getClass().getSimpleName() + ": process a result of " + message);

            if (this.pushedGcmNotificationProcessor != null) {
                this.getLogger()
                        .write("DEBUG",
                        this.getClass().getSimpleName() + ": Start PushedGcmNotificationProcessor");
                
                // Each result is reported with the topic and payload read from the original
                // message, not from the duplicate that was sent.
                for (GcmResult result : resultSet.getAllGcmResult()) {
                    this.pushedGcmNotificationProcessor.process(
                            result,
                            message.getTopic(),
                            message.getPayload());
                }
            }
        }
        else {
            // Each group returned by split is set as the device IDs of a fresh duplicate. That
            // duplicate then goes through the same send, process and callback steps as the
            // single-send path, so results are processed once per group.
            for (List<String> s : CollectionUtil.split(deviceIDs, 1000)) {
                Notification notificationMessage = message.duplicate();
                notificationMessage.setDeviceIDs(s.toArray(new String[s.size()]));

                GcmResultSet resultSet = this.connector.send(notificationMessage);

                // The trace text names the whole message rather than the group, so every group
                // logs the same line.
                this.getLogger()
                        .write("TRACE",
                                this.getClass().getSimpleName() + ": send a " + message);

                this.resultProcessor.processResult(resultSet);

                this.getLogger()
                        .write("TRACE",
                                this.getClass().getSimpleName() + ": process a result of " + message);

                if (this.pushedGcmNotificationProcessor != null) {
                    this.getLogger()
                            .write("DEBUG",
                                    this.getClass().getSimpleName() + ": Start PushedGcmNotificationProcessor");

                    for (GcmResult result : resultSet.getAllGcmResult()) {
                        this.pushedGcmNotificationProcessor.process(
                                result,
                                message.getTopic(),
                                message.getPayload());
                    }
                }

            }
        }
    }

    /**
     * Nothing is held between items, so there is nothing to release.
     */
    @Override
    public void garbage() {

    }

    public Queue<NotificationMessage> getNotifiableMessageQueue() {
        return notifiableMessageQueue;
    }

    /**
     * The argument must be a LinkedBlockingQueue or null, otherwise the cast throws
     * ClassCastException.
     */
    public void setNotifiableMessageQueue(Queue<NotificationMessage> notifiableMessageQueue) {
        this.notifiableMessageQueue = (LinkedBlockingQueue<NotificationMessage>) notifiableMessageQueue;
    }

    public GcmConnector getConnector() {
        return connector;
    }

    public void setConnector(GcmConnector connector) {
        this.connector = connector;
    }

    public GcmResultProcessor getResultProcessor() {
        return resultProcessor;
    }

    public void setResultProcessor(GcmResultProcessor resultProcessor) {
        this.resultProcessor = resultProcessor;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public GcmNotifiableQueueService getGcmNotifiableQueueService() {
        return gcmNotifiableQueueService;
    }

    public void setGcmNotifiableQueueService(GcmNotifiableQueueService gcmNotifiableQueueService) {
        this.gcmNotifiableQueueService = gcmNotifiableQueueService;
    }

    public PushedGcmNotificationProcessor getPushedGcmNotificationProcessor() {
        return pushedGcmNotificationProcessor;
    }

    public void setPushedGcmNotificationProcessor(PushedGcmNotificationProcessor pushedGcmNotificationProcessor) {
        this.pushedGcmNotificationProcessor = pushedGcmNotificationProcessor;
    }
}

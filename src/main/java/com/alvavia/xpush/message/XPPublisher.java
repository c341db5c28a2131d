/*
 * Runs a publisher over an XPPubChannel together with a daemon Handler thread that sends KEEP
 * messages whenever no I/O has happened for the keepalive interval. Publishing callers hold wLock,
 * reads hold rLock, and the keepalive exchange takes wLock then rLock so it cannot interleave with
 * either. Each successful operation updates lastIOTime, which the handler uses to decide how long
 * to sleep before the next check. Replies to KEEP pass through the optional listener and then,
 * when non-null, into the optional queue. The lifecycle is: create through a factory method,
 * start, then stop.
 */
package com.alvavia.xpush.message;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * 발행핸들러
 * 
 * 1.KeepAlive 처리
 * 
 * 
 *
 */
public class XPPublisher
{
    private Object                   rLock        = new Object();
    private Object                   wLock        = new Object();
    /**
     * Milliseconds, since it is compared with differences of System.currentTimeMillis; a value of
     * 0 or less makes the handler exit at its next check.
     */
    private long                     keepalive    = 30000L;  //>0 이면 자동 keepalive 수행
    private XPPubChannel             channel;
    private XPMessageListener        listener;
    private BlockingQueue<XPMessage> queue;
    private Handler                  handler;
    /**
     * Atomic because publishing threads write it while the handler thread reads it.
     */
    AtomicLong                       lastIOTime   ;
    
    
    /**
     * 핸들러 생성자
     * 
     * @param channel
     * @param listener
     */
    protected XPPublisher(
            XPPubChannel channel, XPMessageListener listener, BlockingQueue<XPMessage> queue) {
        this.channel      = channel;
        this.listener     = listener;
        this.queue        = queue;
        // Starting at construction time means the first KEEP is sent one full interval after
        // creation, not immediately.
        lastIOTime        = new AtomicLong(System.currentTimeMillis());
        handler           = new Handler(this);
    }
    
    /**
     * 발행자를 생성한다.
     * 
     * @param channel
     * @return
     */
    public static XPPublisher createXPPublisher(XPPubChannel channel) {
        return XPPublisher.createXPPublisher(channel, null, null);
    }
    
    
    public static XPPublisher createXPPublisher(XPPubChannel channel, XPMessageListener listener) {
        return new XPPublisher(channel, listener, null);
    }
    
    /**
     * 발행자를 생성한다.
     * 
     * @param channel
     * @param queue
     * @return
     */
    public static XPPublisher createXPPublisher(XPPubChannel channel, XPMessageListener listener, BlockingQueue<XPMessage> queue)  {
        return new XPPublisher(channel, listener, queue);
    }
    
    /**
     * 핸들러를 시작한다.
     * 
     */
    public void start() {
        // Thread.start may only be called once, so a publisher cannot be restarted after stop; a
        // second start throws IllegalThreadStateException.
        handler.start();
    }
    
    /**
     * 핸들러를 종료한다.
     * @throws InterruptedException 
     * 
     */
    public void stop() throws InterruptedException {
        // The handler may be sleeping for up to a whole keepalive interval, so stop waits that
        // long (or 5000 ms when keepalive is 0 or less); if it is still alive, the interrupt
        // breaks its sleep through InterruptedException and a further 5000 ms wait follows.
        try {
            if( handler.isAlive() ) {
                handler.end();
                handler.join( keepalive > 0 ? keepalive : 5000L );
            }
        } finally {
            if( handler.isAlive() ) {
                handler.interrupt();
                handler.join( 5000L );
            }
        }
    }
    
    /**
     * 핸들러 동작 여부를 확인한다.
     * 
     * @return
     */
    public boolean isStarted() {
        return handler.isAlive();
    }

    /**
     * 채널을 리턴한다.
     * 
     * @return the channel
     */
    public XPChannel getChannel() {
        return channel;
    }

    /**
     * 메시지 리스너를 리턴한다.
     * 
     * @return the listener
     */
    public XPMessageListener getListener() {
        return listener;
    }
    
    /**
     * 메시지 루틴을 거치는 메시지에 대해 저장하는 메시지 큐를 리턴한다.
     * @return
     */
    public BlockingQueue<XPMessage> getQueue() {
        return queue;
    }
    
    /**
     * keepalive 설정값을 리턴한다.
     * 
     * @return the keepalive
     */
    public long getKeepalive() {
        return keepalive;
    }

    /**
     * keepalive 시간을 설정한다.
     * 
     * @param keepalive the keepalive to set
     */
    public void setKeepalive(long keepalive) {
        this.keepalive = keepalive;
    }

    
    /*===================================================
     * 메시지 송/수신
     ===================================================*/
    public void publish(XPMessage message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
        message.compile();
        synchronized(wLock) {
            channel.publish(message);
        }
        // lastIOTime is updated only after a successful publish, because an exception skips this
        // line.
        setLastIOTime(System.currentTimeMillis());
    }
    
    public void publish(XPMessage[] message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
        for( XPMessage m : message ) {
            m.compile();
        }
        synchronized(wLock) {
            channel.publish(message);
        }
        setLastIOTime(System.currentTimeMillis());
    }
    
    public void publish(List<XPMessage> message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
        for( XPMessage m : message ) {
            m.compile();
        }
        synchronized(wLock) {
            channel.publish(message);
        }
        setLastIOTime(System.currentTimeMillis());
    }
    
    public void setLastIOTime(long time) {
        lastIOTime.set(time);
    }
    
    public long getLastIOTime() {
        return lastIOTime.get();
    }
    
    void readMessage(XPMessage message) throws IOException, XPMessageException {
        synchronized(rLock) {
            channel.readMessage(message);
            setLastIOTime(System.currentTimeMillis());
        }
    }
    
    void writeMessage(XPMessage message) throws IOException, XPMessageException {
        synchronized(rLock) {
            channel.writeMessage(message);
            setLastIOTime(System.currentTimeMillis());
        }
    }
    
    /**
     * Locks are taken as wLock then rLock; any other code holding both must use the same order to
     * avoid a deadlock. The KEEP object is reused as the reply buffer, and a null reply (timeout)
     * becomes XPMessageTimeoutException.
     */
    XPMessage keepalive() throws IOException, XPMessageException {
        synchronized(wLock) {
            synchronized(rLock) {
                XPMessage keep = new XPMessage();
                keep.setAction(Constants.Action.KEEP);
                channel.writeMessage(keep);
                XPMessage recv = channel.message(keep);
                if( recv == null ) {
                    throw new XPMessageTimeoutException("timeout");
                }
                setLastIOTime(System.currentTimeMillis());
                return recv;
            }
        }
    }
    
    /**
     * 내부 핸들러
     * 
     *
     */
    class Handler extends Thread implements XPMessageListener 
    {
        /**
         * Begins true, is set false when run starts, and end sets it true again; the loop checks
         * it only after a sleep or keepalive, so end takes effect at the next wake-up.
         */
        private boolean ended = true;
        private XPPublisher publisher;
        protected Handler(XPPublisher publisher) {
            this.publisher = publisher;
            setDaemon(true);
        }
        
        protected void end() {
            ended = true;
        }
        
        public void run() {
            ended = false;
            for(;;) {
                try {
                    //check time
                    long period = System.currentTimeMillis() - publisher.getLastIOTime();
                    period = period < 0 ? 0 : period;
                    long keepalive = publisher.getKeepalive();
                    if( keepalive > 0 ) {
                        if( period < keepalive ) {
                            // wait for the rest of the keepalive interval
                            Thread.sleep(keepalive - period);
                        } else {
                            XPMessage rst = publisher.keepalive();
                            XPMessageEvent event = new XPMessageEvent(publisher);
                            message(event, rst);
                        }
                    } else {
                        ended = true;
                    }
                    //end check
                    if( ended == true ) {
                        break;
                    }
                } catch (XPMessageEOFException e) {
                    e.printStackTrace();
                    ended = true;
                    break;
                } catch (XPMessageFormatException e) {
                    e.printStackTrace();
                    ended = true;
                    break;
                } catch (XPMessageException e) {
                    e.printStackTrace();
                    ended = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    ended = true;
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ended = true;
                    break;
                }
            }
        }

        @Override
        public XPMessage message(XPMessageEvent event, XPMessage request) throws XPMessageException {
            XPMessageListener l = publisher.getListener();
            if( request.getHeader().getAction() == Constants.Action.BYEC ) {
                ended = true;
            }
            if( l != null ) {
                request = l.message(event, request);
            }
            if( request != null && queue != null ) {
                try {
                    queue.put(request);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return request;
        }
    }
}

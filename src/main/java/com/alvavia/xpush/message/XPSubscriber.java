/*
 * Runs a daemon thread that reads pushed messages from an XPSubChannel and hands each one to an
 * optional listener, then to an optional queue. The thread times its reads against keepalive. Once
 * the time since lastIOTime exceeds keepalive, it sends a keepalive instead of reading, and that
 * call resets lastIOTime. Subscribe, unsubscribe and keepalive share cLock while reads and writes
 * share dLock, so a control call here does not wait for a blocked read.
 */
package com.alvavia.xpush.message;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class XPSubscriber
{
	private Object cLock = new Object();
	private Object dLock = new Object();
	

	private long keepalive = 30000;
	
	private XPSubChannel        channel;
	private XPMessageListener  listener;
	private BlockingQueue<XPMessage>   queue;
	
	private Handler handler;
	
	/**
	 * Within this class it is set at construction and after each keepalive; message reads do not
	 * update it.
	 */
	AtomicLong lastIOTime;
	
	protected XPSubscriber(XPSubChannel channel, XPMessageListener listener, BlockingQueue<XPMessage> queue)
	{
		this.channel   = channel;
		this.listener  = listener;
		this.queue     = queue;
		
		this.lastIOTime = new AtomicLong(System.currentTimeMillis());
		
		this.handler = new Handler(this);		
	}
	
	public static XPSubscriber createXPSubscriber(XPSubChannel channel)
	{
		return createXPSubscriber(channel, null, null);
	}
	
	public static XPSubscriber createXPSubscriber(XPSubChannel channel, XPMessageListener listener)
	{
		return createXPSubscriber(channel, listener, null);
	}
	
	public static XPSubscriber createXPSubscriber(XPSubChannel channel, XPMessageListener listener, BlockingQueue<XPMessage> queue)
	{
		return new XPSubscriber(channel, listener, queue);		
	}
	
	/**
	 * The handler thread is created once in the constructor, and a Java thread can be started only
	 * once, so a second start throws IllegalThreadStateException.
	 */
	public void start()
	{
		handler.ended = false;
		handler.start();
	}
	
	/**
	 * The loop checks ended only between iterations, after a read returns. With keepalive 30000,
	 * stop waits up to 30 s for it to finish, then interrupts and waits up to 5 s more.
	 */
	public void stop() throws InterruptedException
	{
		try
		{
			if(handler.isAlive())
			{
				handler.end();
				
				handler.join((keepalive > 0)? keepalive : 5000);
			}
		}
		finally
		{
			if(handler.isAlive())
			{
				handler.interrupt();
				
				handler.join(5000);
			}
		}
	}
	
	public boolean isStarted()
	{
		return handler.isAlive();
	}
	
	public XPChannel getChannel()
	{
		return channel;
	}
	
	public XPMessageListener getListener()
	{
		return listener;
	}
	
	public BlockingQueue<XPMessage> getQueue()
	{
		return queue;
	}
	
	public long getKeepalive()
	{
		return keepalive;
	}
	
	public void setKeepalive(long keepalive)
	{
		this.keepalive = keepalive;
	}
	
	public void subscribe(String topicType, String topicId) throws IOException, XPMessageException
	{
		synchronized(cLock)
		{
			channel.subscribe(topicType, topicId);
		}
	}
	
	public void unsubscribe(String topicType, String topicId) throws IOException, XPMessageException
	{
		synchronized(cLock)
		{
			channel.unsubscribe(topicType, topicId);
		}
	}
	
	public void setLastIOTime(long time)
	{
		lastIOTime.set(time);
	}
	
	public long getLastIOTime()
	{
		return lastIOTime.get();
	}
	
	// package-private interface
	
	void readMessage(XPMessage message) throws IOException, XPMessageException
	{
		synchronized(dLock)
		{
			channel.readMessage(message);
		}
	}
	
	void writeMessage(XPMessage message) throws IOException, XPMessageException
	{
		synchronized(dLock)
		{
			channel.writeMessage(message);
		}
	}
	
	XPMessage message(XPMessage message) throws XPMessageFormatException, XPMessageEOFException, IOException
	{
		synchronized(dLock)
		{
			return channel.message(message);
		}
	}
	
	XPMessage message(XPMessage message, long timeout) throws XPMessageFormatException, XPMessageEOFException, IOException
	{
		synchronized(dLock)
		{
			return channel.message(message, timeout);
		}
	}
	
	XPMessage keepalive() throws IOException, XPMessageException
	{
		synchronized(cLock)
		{
			// Any message returned by keepalive2 is delivered by the handler just like a read
			// message.
			XPMessage result = channel.keepalive2(channel.getTimeout());
			
			setLastIOTime(System.currentTimeMillis());
			
			return result;
		}
	}
	
	class Handler extends Thread implements XPMessageListener
	{
		private volatile boolean ended = true;
	    private XPSubscriber subscriber;
	    
	    protected Handler(XPSubscriber subscriber)
	    {
	    	this.subscriber = subscriber;
	    	this.setDaemon(true);
	    }
	    
	    protected void end()
	    {
	    	ended = true;
	    }
	    
	    public void run()
	    {
	    	long lastReadTime, lastTime, timeout;		    		    	
	    	
	    	while(ended == false)
	    	{
	    		try
	    		{
	    			lastReadTime = subscriber.getLastIOTime();
	    			
	    			lastTime = System.currentTimeMillis() - lastReadTime;
	    			
	    			// Clamped so that a clock moving backwards cannot make the remaining wait
	    			// exceed keepalive.
	    			if(lastTime < 0L) lastTime = 0L;
	    			
	    			timeout = subscriber.getKeepalive();
	    			
	    			XPMessage message = null;
	    			
	    			try
	    			{
	    				// A non-positive keepalive reads with timeout 0. Otherwise the read waits
	    				// only for what is left: with keepalive 30000 and 12000 ms since the last
	    				// I/O, it waits up to 18000 ms.
	    				if(timeout <= 0L)
	    					message = subscriber.message(message = new XPMessage(), 0L);
	    				else if(lastTime > timeout)
	    					message = subscriber.keepalive();
	    				else
	    					message = subscriber.message(message = new XPMessage(), timeout - lastTime);
	    			}
	    			finally
	    			{
	    				// the message is passed on even if reading it failed part-way
	    				if(message != null)
	    					message(new XPMessageEvent(subscriber), message);
	    			}
	    		}
	    		catch(XPMessageEOFException e)	
	    		{ 
	    			// Any of these failures prints the trace and ends the loop, so the thread
	    			// exits without reconnecting.
	    			e.printStackTrace(); 
	    			ended = true;
	    		}
	    		catch(XPMessageFormatException e) 
	    		{
	    			e.printStackTrace();
	    			ended = true;
	    		}
	    		catch(XPMessageException e) 
	    		{ 
	    			e.printStackTrace();
	    			ended = true;
	    		}
	    		catch(IOException e)
	    		{
	    			e.printStackTrace();
	    			ended = true;
	    		}
	    	}
	    }
	    
	    public com.alvavia.xpush.message.XPMessage message(XPMessageEvent event, com.alvavia.xpush.message.XPMessage message) throws XPMessageException 
	    {
			XPMessageListener listener = subscriber.getListener();
			
			BlockingQueue<XPMessage> queue = subscriber.getQueue();
			
			// A BYEC from the server ends the loop once this message has been passed on.
			if(message.getHeader().getAction() == Constants.Action.BYEC)
				ended = true;
			
			// The listener may replace the message, or drop it by returning null, before it
			// reaches the queue.
			if(listener != null)
				message = listener.message(event, message);
			
			if((message != null) && (queue != null))
			{
				try {
					// put blocks while a bounded queue is full; if interrupted, the message is
					// dropped after the trace is printed.
					queue.put(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return message;
		}
	}	
}

package com.alvavia.xpush.fw.io;

import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;

import java.nio.channels.SocketChannel;

/**
 * One connected client (subscriber, provider or monitor console) bound to a socket channel.
 * Its id is the session id "ip:port" (see {@link IOUtil#createSessionID(SocketChannel)}).
 */
public interface Servant {

	public String getId();

	public void setId(String id);

	public void setUserProfile(UserProfile userProfile);

	public PublishProtocol getProtocol();

	public void setProtocol(PublishProtocol protocol);

	/**
	 * @return the channel the client is connected on
	 */
	public SocketChannel getSocketChannel();

	/**
	 * @return "ip:port" of every channel of the client
	 */
	public String getAllIpInfo();

	/**
	 * @return <code>true</code> while the client is connected
	 */
	public boolean isConnect();

	/**
	 * @return <code>false</code> once the client is dead (closed channel, keep-alive timeout)
	 */
	public boolean isAlive();

	public boolean close();

	/**
	 * Closes the channel and logs the user out.
	 *
	 * @param force <code>true</code> to stop at once
	 */
	public boolean close(boolean force);
}

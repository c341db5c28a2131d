/*
 * Starts a SockJS endpoint under the /XPUSH prefix that turns browser messages into calls on the
 * reliability protocol service found in the PushServer service manager. startService checks the
 * port and looks up the protocol and certificate services. It then configures a non-blocking
 * SockJsServer with the protocol timeout and, for HTTPS, the certificate path and password, and
 * binds. For each new connection a listener wires data events to parse-then-doAction and close
 * events to doClose, both keyed by the connection's channel. stopService shuts the server's event
 * loops down, so it relies on startService having created the server.
 */
package com.alvavia.xpush.service.webPush;

import com.alvavia.xpush.crypto.XPushPBEStringEncryptor;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.service.certificate.CertificateService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.alvavia.xpush.sockjs.SockJs;
import com.alvavia.xpush.sockjs.SockJsServer;
import com.alvavia.xpush.sockjs.session.ConnectionListener;
import com.alvavia.xpush.sockjs.session.OnCloseListener;
import com.alvavia.xpush.sockjs.session.OnDataListener;
import com.alvavia.xpush.sockjs.session.SockJsConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

public class WebPublisherService extends ServiceBase {
	private static final long serialVersionUID = 7275460524092422572L;
	/**
	 * Created in startService and closed in stopService; null until startService gets past server
	 * creation.
	 */
	private SockJsServer mSockJsServer;
	protected String serverBindAddress;
	/**
	 * Zero means unset; startService refuses to run until setPort stores a non-zero value.
	 */
	private int port = 0;
	private boolean isHttps = false;

	public void createService() throws Exception {
		super.createService();
	}

	public void destroyService() throws Exception {
		super.destroyService();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void startService() throws Exception {


		// The default port of 0 fails here, before any service lookup or socket binding happens.
		if (this.port == 0) {
			throw new IllegalArgumentException("web publisher port must be specified.");
		}

		getLogger().write("INFO", "Webpush service is started with listening port " + port);

		ServiceManager serviceManager = ServiceManagerFactory.findManager("PushServer");
		// Both services are found by name and cast, so an object of another type registered under
		// that name fails here with a ClassCastException.
		final MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService) serviceManager.getServiceObject("MiPlatformReliabilityNettyProtocol");
		CertificateService certificateService = (CertificateService) serviceManager.getServiceObject("CertificateService");

		mSockJsServer = SockJs.createServer();

		// Non-blocking: open returns right after the bind completes, so startService returns and
		// the event loops keep running until stopService calls close.
		mSockJsServer.setBlock(false);
		mSockJsServer.setDomain("/XPUSH");
		// The protocol service's timeout passes through SockJsServer and its initializer to every
		// connection's ServiceRouter.
		mSockJsServer.setTimeout(miPlatformPublisherReliabilityProtocolService.getTimeOut());
		if (isHttps) {
			mSockJsServer.setIsHttps(getIsHttps());
			if (certificateService.getIsEncrypted()) {
				XPushPBEStringEncryptor xPushPBEStringEncryptor = new XPushPBEStringEncryptor();
				String secureKey = "";
				String keyFilePath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "certificate.key";
				Properties keyProperty = new Properties();
				FileInputStream keyInputStream = new FileInputStream(keyFilePath);

				keyProperty.load(keyInputStream);
				secureKey = keyProperty.getProperty("key");
				keyProperty.clear();

				keyInputStream.close();

				if (secureKey == null || secureKey.isEmpty()) {
					secureKey = "encrypt";
				}

				mSockJsServer.setCertPath(certificateService.getPath());
				mSockJsServer.setCertPassword(certificateService.getPassword());
			} else {
				mSockJsServer.setCertPath(certificateService.getPath());
				mSockJsServer.setCertPassword(certificateService.getPassword());
			}
		}
		mSockJsServer.setConnectionListener(new ConnectionListener() {

			@Override
			public void onConnection(final SockJsConnection connection) {
				getLogger().write("INFO", "onConnection: " + connection);
				// One parser per connection, shared by every data event on that connection.
				final SockJsMessageParser parser = new SockJsMessageParser();

				connection.onData(new OnDataListener() {
					@Override
					public void onData(String message) {
						getLogger().write("TRACE", "WebPublisherService(" + connection.address() + ") onData(): " + message);
						XPMessage packet;

						try {
							// An IOException from parsing or from doAction is printed and that
							// message is dropped.
							packet = parser.parse(connection, message);
							miPlatformPublisherReliabilityProtocolService.doAction(packet.getAction().toString(), packet, connection.getChannel());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

				connection.onClose(new OnCloseListener() {
					@Override
					public void onClose() {
						try {
							// The same channel that doAction received is handed to doClose; each
							// of the four checked exceptions it may throw is only printed.
							miPlatformPublisherReliabilityProtocolService.doClose(connection.getChannel());
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ProtocolMismatchException e) {
							e.printStackTrace();
						} catch (MessageSendException e) {
							e.printStackTrace();
						} catch (AnalyzeProcessException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

		// Goes through open(String, int), which records host and port on the server before
		// binding, so the router sees this port.
		mSockJsServer.open(this.serverBindAddress, port);
	}

	public void stopService() throws Exception {
		mSockJsServer.close();
		getLogger().write("INFO", "Webpush service is stopped");
	}

	public void setServerBindAddress(String serverBindAddress) {
		this.serverBindAddress = serverBindAddress;
	}

	public String getServerBindAddress() {
		return this.serverBindAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean getIsHttps() {
		return this.isHttps;
	}

	public void setIsHttps(boolean https) {
		isHttps = https;
	}
}

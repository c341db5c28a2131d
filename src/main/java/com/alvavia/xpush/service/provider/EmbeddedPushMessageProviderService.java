/*
 * Provider service that, on start, looks up a socket provider protocol service by name, starts the
 * inherited provider service, and then loads and starts an embedded actor whose class name is
 * configured. The actor class is loaded through a URLClassLoader over the jars in the lib
 * directory under the xpush.home system property. When no jar is found, it is loaded through the
 * context class loader instead. The actor receives the service's logger and queues, plus the
 * protocol when the lookup returned one. stopService stops the actor before stopping the inherited
 * service, the reverse of startService.
 */
package com.alvavia.xpush.service.provider;

import com.alvavia.xpush.api.EmbeddedMessageProviderActor;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.provider.DefaultPushMessageProviderService;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

/**
 * PushMessage Provider Service that runs an embedded provider actor
 */

public class EmbeddedPushMessageProviderService extends DefaultPushMessageProviderService {
		
	/**
	 * Name used to look up the SocketPushMessageProviderProtocolService; startService refuses to
	 * run when it is null.
	 */
	protected ServiceName socketProviderProtocolName;
	protected SocketPushMessageProviderProtocolService providerProtocol;

	/**
	 * Stays null when loading fails, in which case start and stop skip the actor.
	 */
	private EmbeddedMessageProviderActor actor = null;
	private String embeddedMessageProviderActorClassName;
	
	public ServiceName getSocketProviderProtocolName() {
		return this.socketProviderProtocolName;
	}
	
	public void setSocketProviderProtocolName(ServiceName protocolName) {
		this.socketProviderProtocolName = protocolName;
	}	
	
	public void setEmbeddedMessageProviderActorClassName(String embeddedMessageProviderActorClassName) {
		this.embeddedMessageProviderActorClassName = embeddedMessageProviderActorClassName;
	}	
	
	public String getEmbeddedMessageProviderActorClassName() {
		return this.embeddedMessageProviderActorClassName;
	}		
	
	@Override
	public void startService() throws Exception {
		
		if (socketProviderProtocolName == null) {
			throw new IllegalArgumentException("SocketProviderProtocolName must be specified.");
		}
		
		// The looked-up object is cast directly, so a service of another type throws
		// ClassCastException here. A null result selects the actor variant without a protocol.
		this.providerProtocol = (SocketPushMessageProviderProtocolService)ServiceManagerFactory.getServiceObject(socketProviderProtocolName);
		
		super.startService();
		// Loading failures are logged and not rethrown, so the service still starts without an
		// actor. Runtime exceptions are logged at ERROR with the exception, and checked ones at
		// WARN with only its text.
		try {
			if ( this.providerProtocol == null ) {
				actor = getActorInstance();
			} else {
				actor = getActorInstance(this.providerProtocol);
			}
		}catch (RuntimeException e) {
			getLogger().write("ERROR", "EmbeddedPushMessageProviderService : exception occured.", e);
		}catch(Exception e) {
			getLogger().write("WARN", "EmbeddedPushMessageProvider loading failed. e="+e);
		}
		
		if ( actor != null ) actor.start();
	}
	
	@Override
	public void stopService() throws Exception {
		if ( actor != null ) actor.stop();
		super.stopService();
	}	
	
	private EmbeddedMessageProviderActor getActorInstance() throws Exception {
		// A null or empty class name is rejected before any file access, and startService logs it
		// as a load failure.
		if (this.embeddedMessageProviderActorClassName == null || this.embeddedMessageProviderActorClassName.length() <= 0) {
			getLogger().write("WARN",
					"embeddedMessageProviderActorClassName for embeded message Provider is null");
			throw new Exception("Not Defined Actor Class");
		}		
		
		EmbeddedMessageProviderActor emActor = null;
				
		String LibPath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "lib";

		File libDir = new File(LibPath);
		// Keeps non-directory entries whose name contains ".jar" after the first character, so
		// "a.jar" and "a.jar.bak" pass but ".jar" does not.
		File[] files = libDir.listFiles( new FileFilter(){
			public boolean accept(File file) {
				if(file.isDirectory()) {
					return false;
				} else if (file.getName().indexOf(".jar") <= 0 ) {
					return false;
				} else {
					return true;
				}
			}
		});
		
		
		// listFiles returns null when the directory is missing or unreadable. That case and a
		// directory with no matching jar both fall back to the context class loader.
		if ( files != null && files.length > 0){
			URL[] urls = new URL[files.length];
			for ( int i = 0 ; i < files.length; i++){
				urls[i] = files[i].toURL();
			}
			
			emActor = newEmbeddedMessageProviderActor(urls,  this.embeddedMessageProviderActorClassName);
		} else {
			emActor = newEmbeddedMessageProviderActor(this.embeddedMessageProviderActorClassName);
		}
		emActor.setLogger(getLogger());
		emActor.setQueues(queues);
		
		return emActor;		
	}	
	
	/**
	 * Same loading steps as the no-argument variant, with the protocol also set on the actor.
	 */
	private EmbeddedMessageProviderActor getActorInstance(PublishProtocol protocol) throws Exception {
		if (this.embeddedMessageProviderActorClassName == null || this.embeddedMessageProviderActorClassName.length() <= 0) {
			getLogger().write("WARN",
					"embeddedMessageProviderActorClassName for embeded message Provider is null");
			throw new Exception("Not Defined Actor Class");
		}		
		
		EmbeddedMessageProviderActor emActor = null;
				
		String LibPath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "lib";

		File libDir = new File(LibPath);
		File[] files = libDir.listFiles( new FileFilter(){
			public boolean accept(File file) {
				if(file.isDirectory()) {
					return false;
				} else if (file.getName().indexOf(".jar") <= 0 ) {
					return false;
				} else {
					return true;
				}
			}
		});
		
		
		if ( files != null && files.length > 0){
			URL[] urls = new URL[files.length];
			for ( int i = 0 ; i < files.length; i++){
				urls[i] = files[i].toURL();
			}
			
			emActor = newEmbeddedMessageProviderActor(urls,  this.embeddedMessageProviderActorClassName);
		} else {
			emActor = newEmbeddedMessageProviderActor(this.embeddedMessageProviderActorClassName);
		}
		emActor.setLogger(getLogger());
		emActor.setQueues(queues);
		emActor.setProtocol(protocol);
		
		return emActor;		
	}	
	
	
	protected final EmbeddedMessageProviderActor newEmbeddedMessageProviderActor(String className) throws Exception{

		// Falls back to the loader of Authenticator when the thread has no context loader.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if(cl == null){
			cl = Authenticator.class.getClassLoader();
		}
		
		return newEmbeddedMessageProviderActor(cl, className);
	}	
	

	protected final EmbeddedMessageProviderActor newEmbeddedMessageProviderActor(URL[] urls, String className) throws Exception{

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = Authenticator.class.getClassLoader();
		}
		// The jar loader uses the context or fallback loader as its parent, so under standard
		// parent-first delegation, classes found there take precedence over the jars.
		ClassLoader nCl = URLClassLoader.newInstance(urls, cl);

		return newEmbeddedMessageProviderActor(nCl, className);
	}	
	
	
	protected final EmbeddedMessageProviderActor newEmbeddedMessageProviderActor(ClassLoader cl, String className) throws Exception{
		try{
			// The class needs an accessible no-argument constructor and must implement
			// EmbeddedMessageProviderActor, otherwise instantiation or the cast fails and the
			// exception propagates.
			return (EmbeddedMessageProviderActor)cl.loadClass(className).newInstance();
		}catch(Exception e){
			
			throw e;
		}
	}	
	
}

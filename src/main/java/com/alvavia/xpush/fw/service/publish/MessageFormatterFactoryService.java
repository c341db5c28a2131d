/*
 * Creates MessageFormatter instances from a configured class name. When the lib directory under
 * xpush.home holds any jar files, the class is loaded through a new class loader over those jars;
 * otherwise it is loaded through the context class loader. Any failure is logged as WARN and
 * yields null, so callers must check the result.
 */
package com.alvavia.xpush.fw.service.publish;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;

import jp.ossc.nimbus.core.ServiceBase;

public class MessageFormatterFactoryService extends ServiceBase{

	private String messageFormatterClassName;
	
	public void setMessageFormatterClassName(String messageFormatterClassName){
		this.messageFormatterClassName = messageFormatterClassName;
	}
	
	/**
	 * Synchronized, so concurrent callers build formatters one at a time. A null or empty class
	 * name returns null without logging anything.
	 */
	public synchronized MessageFormatter newFormatter(){
		MessageFormatter formatter = null;
        if(messageFormatterClassName != null && messageFormatterClassName.length()>0){
            String xpushHomePath = System.getProperty("xpush.home");
            String filePath = xpushHomePath + System.getProperty("file.separator") + "lib";

            FileFilter f=new FileFilter(){
                public  boolean  accept(File  file){
                	if(file.isDirectory()){
                		return false;
                	}
                    
                    String filename = file.getName();
                    
                    // Accepts names containing ".jar" after the first character, so "a.jar" and
                    // "a.jar.bak" pass but ".jar" does not.
                    if(filename.indexOf(".jar")<=0){
                    	return false;
                    }
                    
                    return true;
                }
            };
            
            // If xpush.home is unset, the path starts with "null". A missing directory makes
            // listFiles return null, which falls through to the context class loader.
            File[] jarFiles=new File(filePath).listFiles(f);
            try {
                if(jarFiles != null && jarFiles.length > 0){
                	URL[] classpath = new URL[jarFiles.length];
                	for(int i=0;i<jarFiles.length;i++){
                		classpath[i]=jarFiles[i].toURL();
                	}
                	formatter = newMessageFormatter(classpath, messageFormatterClassName);
                }else{
                	formatter = newMessageFormatter(messageFormatterClassName);
                }
            } catch (Exception e) {
                getLogger().write("WARN", "MessageFormatterFactory : loading MessageFormatter failed. class = "+messageFormatterClassName);
                return null;
            }
        }
        
        return formatter;
	}

	protected final MessageFormatter newMessageFormatter(String className) throws Exception{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if(cl == null){
			cl = MessageFormatter.class.getClassLoader();
		}
		return newMessageFormatter(cl, className);
	}
	
	protected final MessageFormatter newMessageFormatter(URL[] classpath, String className) throws Exception{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if(cl == null){
			cl = MessageFormatter.class.getClassLoader();
		}
		// Each call creates a fresh URLClassLoader parented on the context loader, so the
		// formatter class is reloaded every time.
		ClassLoader newCl = URLClassLoader.newInstance(classpath, cl);
		return newMessageFormatter(newCl, className);
	}
	
	protected final MessageFormatter newMessageFormatter(ClassLoader cl, String className) throws Exception{
		try {
			Class<?> clazz = cl.loadClass(className);
			// Requires a public no-argument constructor. A class that is not a MessageFormatter
			// fails the cast, which newFormatter reports as a load failure.
			return (MessageFormatter)clazz.newInstance();
		} catch (Exception e) {
			throw e;
		}
	}
}

/*
 * Rolling file writer built on log4j. setLogFile resolves the given file name against logPath and
 * creates the directory first, and immediate flushing is turned on before the superclass starts.
 */
package com.alvavia.xpush.fw.service.writer.log4j;

import java.io.File;

public class CustomizedRollingFileAppenderWriterService extends jp.ossc.nimbus.service.writer.log4j.CustomizedRollingFileAppenderWriterService{

	private String logPath = "test.log";
	
	@Override
	public void preStartService() throws Exception {
	    super.setImmediateFlush(true);
	    super.preStartService();
	}
	
	public void setLogPath(String path){
		this.logPath = path;
	}
	
	public String getLogPath(){
		return logPath;
	}
	
	/**
	 * logPath is read when this is called, so setLogPath must come first. A relative path goes
	 * under xpush.home, then user.dir, then ".", and the joined result is passed to setFile.
	 */
	public void setLogFile(String fileName){
		String defaultPath ="";
		if(logPath.startsWith("/")|| logPath.startsWith(":\\", 1)){
			//absolute path
			defaultPath = logPath;
		} else {
			String apphome = System.getProperty("xpush.home");
			if(apphome == null){
				apphome = System.getProperty("user.dir");
			}
			if(apphome == null){
				apphome = ".";
			}
			defaultPath = apphome+System.getProperty("file.separator")+logPath;
		}
		File file = new File(defaultPath);
		if(!file.exists()){
			file.mkdirs();
		}
		
		if(!defaultPath.endsWith("/")){
			defaultPath += System.getProperty("file.separator");
		}
		
		super.setFile(defaultPath+fileName);
	}
	
}

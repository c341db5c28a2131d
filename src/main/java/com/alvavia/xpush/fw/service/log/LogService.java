package com.alvavia.xpush.fw.service.log;

import com.alvavia.xpush.message.XPMessageData;

import java.util.Locale;

import jp.ossc.nimbus.core.ServiceManagerFactory;

public class LogService extends jp.ossc.nimbus.service.log.LogService {
  
  // 로그 서비스로 부터 파일에 로그 기록을 담당하기위한 서비스 이름 
  private static final String FILE_LOGGER_CATEGORY_SERVICE_NAME = "File";
  
  // 로그 서비스로 부터 콘솔에 로그 기록을 담당하기위한 서비스 이름 
  private static final String CONSOLE_LOGGER_CATEGORY_SERVICE_NAME = "Console";
  
  private static final int DEBUG_LEVEL = 40;
  
  
  @Override
  public void startService() throws Exception {
    // The base service starts first, and only then is this service registered as the logger used
    // by ServiceManagerFactory.
    super.startService();
    
    ServiceManagerFactory.setLogger(this.getServiceNameObject());
  }
  
  @Override
  public void setDebugEnabled(boolean enabled) {
    // Keeps the XPMessageData debug flag in step with this logger's debug setting.
    XPMessageData.setDebug(enabled);
    super.setDebugEnabled(enabled);
  }
  
  @Override
  public void write(String category, Object message){
	  // Categories that isWrite rejects are dropped, and the rest are written with the default
	  // locale.
	  if(isWrite(category)){
		  write(Locale.getDefault(), category, message);
	  }
  }
}

/*
 * Holds the FCM API key and project number as a Nimbus service, set and read through plain
 * accessors, and logs them at DEBUG when the service starts.
 */
package com.alvavia.xpush.service.notification;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * <pre>
 * 
 *  Title            : InfoFcmService
 *  Description      : FCM config service(apikey, projectNumber)
 * </pre>
 */
public class InfoFcmService extends ServiceBase {
  /**
   * Both stay null until set, and the getters then return null.
   */
  String apikey                  = null;
  String projectNumber           = null;

  @Override public void createService() throws Exception {
    super.createService();
  }
  
  @Override public void destroyService() throws Exception {
  }
  
  /**
   * The API key logs as null when unset and as **** otherwise, so the log shows only whether it is
   * set.
   */
  @Override public void startService() throws Exception {
    getLogger().write("INFO", getServiceName() + " is started");
    // API 키는 로그에 남기지 않는다
    getLogger().write("DEBUG", getServiceName() + " FCM apikey        :" + (this.apikey == null ? null : "****"));
    getLogger().write("DEBUG", getServiceName() + " FCM projectNumber :" + this.projectNumber);
  }
  
  @Override public void stopService() throws Exception {
    getLogger().write("INFO", getServiceName() + " is stopped");
  }

  public String getApikey() {
    return apikey;
  }
  
  public void setApikey(String apikey) {
    this.apikey = apikey;
  }
  
  public String getProjectNumber() {
    return projectNumber;
  }
  
  public void setProjectNumber(String projectNumber) {
    this.projectNumber = projectNumber;
  }
}

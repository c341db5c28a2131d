/*
 * Holds APNS key settings (keystore path, keystore password, keystore type, bundle URL name and a
 * production flag) as a Nimbus service whose values arrive through setters and are read back
 * through getters. Starting the service logs the settings at DEBUG, and stopping it logs only a
 * notice.
 */
package com.alvavia.xpush.service.notification;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * <pre>
 * 
 *  Title            : InfoApnsService
 *  Description      : APNS Key 정보 설정
 * </pre>
 */
public class InfoApnsService extends ServiceBase {
  /**
   * These fields stay null until their setters run, so each getter returns null for any setting
   * that was never configured.
   */
  String KeystorePath        = null;
  String CFBundleURLName     = null;
  String KeystorePassword    = null;
  String KeystoreType        = null;
  /**
   * Defaults to false, and startService does not log it.
   */
  boolean production         = false;

  @Override public void createService() throws Exception {
    super.createService();
  }
  
  @Override public void destroyService() throws Exception {
  }
  
  /**
   * The password prints as null when unset and as **** otherwise, because the ternary yields null
   * before string concatenation.
   */
  @Override public void startService() throws Exception {
    getLogger().write("INFO", getServiceName() + " is started");
    getLogger().write("DEBUG", getServiceName() + " APNS KeystorePath     :" + this.KeystorePath);
    getLogger().write("DEBUG", getServiceName() + " APNS CFBundleURLName  :" + this.CFBundleURLName);
    // 비밀번호는 로그에 남기지 않는다
    getLogger().write("DEBUG", getServiceName() + " APNS KeystorePassword :" + (this.KeystorePassword == null ? null : "****"));
    getLogger().write("DEBUG", getServiceName() + " APNS KeystoreType     :" + this.KeystoreType);
  }
  
  @Override public void stopService() throws Exception {
    getLogger().write("INFO", getServiceName() + " is stopped");
  }

  public String getKeystorePath() {
    return KeystorePath;
  }

  public void setKeystorePath(String keystorePath) {
    KeystorePath = keystorePath;
  }

  public String getCFBundleURLName() {
    return CFBundleURLName;
  }

  public void setCFBundleURLName(String cFBundleURLName) {
    CFBundleURLName = cFBundleURLName;
  }

  
  public String getKeystorePassword() {
    return KeystorePassword;
  }

  public void setKeystorePassword(String keystorePassword) {
    KeystorePassword = keystorePassword;
  }
  
  public String getKeystoreType() {
    return KeystoreType;
  }

  public void setKeystoreType(String keystoreType) {
    KeystoreType = keystoreType;
  }

  public boolean getProduction() {
    return production;
  }

  public void setProduction(boolean production) {
    this.production = production;
  }
}

/*
 * Authenticates against a plain-text properties file that maps each sign-in id to its password.
 * The constructor fixes the file path, the first authenticate call loads the file, and later calls
 * reuse the loaded entries. clearProperties empties them so the next authenticate reloads the
 * file.
 */
package com.alvavia.xpush.fw.service.auth;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/** user.properties 파일에서 로그인 아이디 및 비밀번호 정보를 읽어서 사용자 로그인 인증을 처리해준다
 */

public class UserPropertiesAuthenticator implements Authenticator {
  protected String userPropertiesPath = null;
  protected Properties properties = null;
  public UserPropertiesAuthenticator(){
    // The base directory comes from xpush.home, then user.dir, then the current directory; for
    // example, xpush.home=/opt/xp on Unix gives /opt/xp/conf/user.properties.
    userPropertiesPath = System.getProperty("xpush.home");
    if(userPropertiesPath == null){
      userPropertiesPath = System.getProperty("user.dir");
    }
    if(userPropertiesPath == null){
      userPropertiesPath = ".";
    }
    userPropertiesPath += System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "user.properties";
    properties = new Properties();
  }
  /**
   * Synchronized so that two threads loading at once do not interleave their loads into the shared
   * Properties.
   */
  protected synchronized void loadProperties() throws AuthenticateSystemException {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(userPropertiesPath);
      properties.load(fis);
      
    } catch(Exception e){
      throw new AuthenticateSystemException("user properties file " + userPropertiesPath + " loading failed."); 
    } finally {
      if(fis != null){
        try {
          fis.close();
        }catch(IOException e){} // ignore ioexception   
      }
    }
    
  }
  /**
   * Emptying the entries makes the next authenticate reload the file, so edits to the file take
   * effect.
   */
  public void clearProperties(){
    properties.clear();
  }
  @Override
  public UserProfile authenticate(String signinId, String password) 
      throws AuthenticateException, AuthenticateSystemException {
    UserProfile userProfile = null;
    
    // Loading is keyed on emptiness, so a file with no entries is reloaded on every call.
    if(properties.isEmpty()){ // 처음 한번만 해줌.
      loadProperties();
    }
    String userPassword = null;
    userPassword = properties.getProperty(signinId);
    // A missing key means the id is unknown; a present key whose value differs from the password
    // is rejected separately.
    if(userPassword == null){
      throw new AuthenticateException("user id '" + signinId + "' is not defined in "+userPropertiesPath + ".");
    }else{
      if(userPassword.equals(password)){
        userProfile =  new UserProfile(signinId, password);
      }else{
        throw new AuthenticateException("Password not correct.");
      }
    }
    
    
    return userProfile;
  }

  @Override
  public void logout(UserProfile userProfile) throws AuthenticateSystemException {
  }

}

/*
 * Checked exception for failures of the authentication machinery rather than of the credentials,
 * for example the user properties file failing to load.
 */
package com.alvavia.xpush.fw.service.auth;

public class AuthenticateSystemException extends Exception {
  
  public AuthenticateSystemException(){
    super();
  }
  public AuthenticateSystemException(String msg){
    super(msg);
  }
  public AuthenticateSystemException(String msg, Throwable cause){
    super(msg, cause);
  }
  public AuthenticateSystemException(Throwable cause){
    super(cause);
  }
}

/*
 * Checked exception that an Authenticator throws when the credentials are refused, such as an
 * unknown id or a wrong password.
 */
package com.alvavia.xpush.fw.service.auth;

public class AuthenticateException extends Exception {
  
  public AuthenticateException(){
    super();
  }
  public AuthenticateException(String msg){
    super(msg);
  }
  public AuthenticateException(String msg, Throwable cause){
    super(msg, cause);
  }
  public AuthenticateException(Throwable cause){
    super(cause);
  }
}

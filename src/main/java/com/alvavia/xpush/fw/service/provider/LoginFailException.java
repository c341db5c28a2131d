/*
 * Checked exception signalling that a login attempt failed, carrying an optional message and
 * cause.
 */
package com.alvavia.xpush.fw.service.provider;

public class LoginFailException extends Exception {
  
  public LoginFailException(){
    super();
  }
  public LoginFailException(String msg){
    super(msg);
  }
  public LoginFailException(String msg, Throwable cause){
    super(msg, cause);
  }
  public LoginFailException(Throwable cause){
    super(cause);
  }
}

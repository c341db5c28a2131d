/*
 * Contract for checking a sign-in id and password, which yields a UserProfile, and for ending that
 * user's session.
 */
package com.alvavia.xpush.fw.service.auth;

public interface Authenticator {
  
  public UserProfile authenticate(String userId, String password) throws AuthenticateException, AuthenticateSystemException;

  public void logout(UserProfile userProfile) throws AuthenticateSystemException;
  
}

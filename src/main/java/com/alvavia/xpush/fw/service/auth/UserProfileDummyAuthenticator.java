/*
 * Authenticator that accepts any id and password: authenticate builds a UserProfile straight from
 * the arguments without checking them, and logout does nothing.
 */
package com.alvavia.xpush.fw.service.auth;

/** 입력된 아이디와 비밀번호를 가진 사용자 정보를 인증 없이 리턴해준다
 */
public class UserProfileDummyAuthenticator implements Authenticator {

  @Override
  public UserProfile authenticate(String signinId, String password) 
      throws AuthenticateException, AuthenticateSystemException {
    UserProfile userProfile = null;
    
    // The id and password are copied into the profile as given, including null values.
    userProfile = new UserProfile(signinId, password);
    
    return userProfile;
  }

  @Override
  public void logout(UserProfile userProfile) throws AuthenticateSystemException {
  }

}

package com.alvavia.xpush.fw.service.auth;

/** 입력된 아이디와 비밀번호를 사용하는 사용자 정보를 리턴해준다. 즉 입력된 아이디를 그대로 사용한다. 사용자 인증을 하지 않으므로 
 * 보안 정책이 허용되는 사이트에서만 사용할것.
 */
public class UserPropertiesReliabilityAuthenticator implements Authenticator {

  /**
   * Accepts every id and password unchecked and builds the profile from them as given. It never
   * throws.
   */
  @Override
  public UserProfile authenticate(String signinId, String password) 
      throws AuthenticateException, AuthenticateSystemException {
    UserProfile userProfile = null;
    
    userProfile = new UserProfile(signinId, password);
    
    return userProfile;
  }

  @Override
  public void logout(UserProfile userProfile) throws AuthenticateSystemException {
  }

}

/*
 * Accepts every login: authenticate wraps whatever user id and password it gets in a new
 * UserProfile and never rejects, and logout does nothing.
 */
import com.alvavia.xpush.fw.service.auth.AuthenticateException;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;

public class DummyAuthenticator implements Authenticator {
    
    @Override
    public UserProfile authenticate(String userId, String passwd) throws AuthenticateException, AuthenticateSystemException {
        UserProfile profile = new UserProfile(userId, passwd);
        
        return profile;
    }

    /**
     * No session state is held in this class, so there is nothing to release.
     */
    @Override
    public void logout(UserProfile profile) throws AuthenticateSystemException {
        
    }


}

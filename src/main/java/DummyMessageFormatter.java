/*
 * Passes pushed message bytes through untouched: format ignores the profile, action type and
 * channel and returns the caller's list itself.
 */
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.MessageFormatter;

import java.util.List;

public class DummyMessageFormatter implements MessageFormatter {
    public DummyMessageFormatter() {}
    
    @Override
    public List<byte[]> format(UserProfile userProfile, String actionType, String channelId, List<byte[]> srcBytesList) {
        return srcBytesList;
    }
}

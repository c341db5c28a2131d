/*
 * Discards every pushed-message callback. Both process overloads have empty bodies, so the one
 * carrying an Exception does not log or rethrow it either.
 */
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.PushedMessageProcessor;

import java.util.List;

public class DummyPushedMessageProcessor implements PushedMessageProcessor {
	public DummyPushedMessageProcessor() {}
	
	@Override
	public void process(UserProfile userProfile, String actionType, String channelId, List<byte[]> messageData) {
	}
	@Override
	public void process(UserProfile userProfile, String actionType, String channelId ,List<byte[]> messageData, Exception e) {
	}
}

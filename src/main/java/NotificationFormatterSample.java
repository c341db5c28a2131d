/*
 * Supplies a custom NotificationFormatter whose two format overloads, one for a PushMessage and
 * one for a MobileNotification, fill the given payload the same way. The command comes from the
 * source's action type, source-specific parameters are added, and then a fixed prefix, postfix and
 * two user parameters are set. If the payload then reports itself too big, the result of summarize
 * is returned instead of the filled payload.
 */
import com.alvavia.xpush.fw.service.provider.MobileNotification;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.service.notification.NotificationFormatter;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

public class NotificationFormatterSample extends NotificationFormatter{
	
	@Override
	public NotificationPayload format(PushMessage pushMessage, NotificationPayload notifyContent) {
		//포맷을 어떻게 만들것인가는 text나 xml json은 사용자에게 달렸다. XPUSH에서 제공해야 하는 파라미터를 정리한다.
		
		notifyContent.setCommand(pushMessage.getActionType());
		
		String topicType = pushMessage.getTopicType();
		String topicId = pushMessage.getTopicId();
		notifyContent.addParam("topicType", topicType);
		notifyContent.addParam("topicId", topicId);
		notifyContent.setPrefix("prefix");
		notifyContent.setPostfix("postfix");
		notifyContent.addParam("param01", "user parameter 01");
		notifyContent.addParam("param02", "user parameter 02");
		
		if(notifyContent.isTooBig())
			return summarize(notifyContent);
		else
			return notifyContent;
	}
	
	@Override
	public NotificationPayload format(MobileNotification mobileNotification, NotificationPayload notifyContent) {
		notifyContent.setCommand(mobileNotification.getActionType());
		
		// Each data key of the notification is copied as a parameter under the same name.
		for(String key : mobileNotification.getDataKeyset()){
			notifyContent.addParam(key, mobileNotification.getData(key));
		}
		
		notifyContent.setPrefix("prefix");
		notifyContent.setPostfix("postfix");
		notifyContent.addParam("param01", "user parameter 01");
		notifyContent.addParam("param02", "user parameter 02");
		
		if(notifyContent.isTooBig())
			return summarize(notifyContent);
		else
			return notifyContent;
	}
}

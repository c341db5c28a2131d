/*
 * Connects a PushMessageProvider, sends one message to topic NOTI/ALL, and prints what the server
 * returns: the success flag, the message id and topic of each response entry, the response's
 * string form, and its body both as a hex-and-raw dump and in readable form. Host, port, id and
 * password have defaults, and up to four positional arguments can override them.
 */
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.api.PushResponse;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.ResponsePushMessage;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.util.PushMessageUtil;

import java.io.IOException;
import java.net.UnknownHostException;

public class ProviderMessageIdReturn {
	/**
	 * provider로 push한후 provider쪽에서 message id를 돌려 받는다.
	 */
	public static void main(String[] args) {
		String host = "203.0.113.20";
		int port = 10082;
		String id = "id";
		String pw = "pw";
		
		if (args.length > 0) host = args[0];
		// A non-numeric second argument makes Integer.parseInt throw NumberFormatException, which
		// none of the catch clauses handle, so the program stops there.
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) pw = args[3];
		PushMessageProvider provider = new PushMessageProvider();
		try {
			provider.connect(host, port, id, pw);
			PushMessage message = new PushMessage();
			message.setActionType(Constants.ACTION_RELI_STRING);
			message.setCharsetName("utf-8");
			message.addTopic("NOTI", "ALL");
			message.addData("hi");
			message.addData("hello");
			message.setAvailablePeriod(30);
			PushResponse pushResponse = provider.sendPushMessage(message);
			System.out.println(pushResponse.isSucceed());
		    // Each ResponsePushMessage pairs the message id handed back to the provider with the
		    // topic it was pushed to.
		    for (ResponsePushMessage responsePushMessage : pushResponse.getMessages()) {
		        String messageId = responsePushMessage.getMessageId();
		        Topic topic = responsePushMessage.getTopic();
		        System.out.println("messageId : " + messageId);
		        System.out.println("Topic : " + topic);
		        System.out.println("TopicType : " + topic.getType());
		        System.out.println("TopicId : " + topic.getId());
                
		    }
		    System.out.println("---------------------------------------");
		    System.out.println(pushResponse.toString());
		    System.out.println("---------------------------------------");
		    System.out.println(PushMessageUtil.hexAndRaw(pushResponse.getBody()));
            System.out.println(PushMessageUtil.makeReadable(pushResponse.getBody()));
            provider.close();
		} catch(UnknownHostException uhe) {
			uhe.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (LoginFailException e) {
			e.printStackTrace();
		} catch (ConnectionClosedException e) {
			e.printStackTrace();
		} catch (XPushMessageException e) {
			e.printStackTrace();
        }
		
	}

}

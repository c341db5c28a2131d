/*
 * Sends ten reliable push messages to the target TOBE through PushMessageProvider, each wrapped
 * alone in a PushMessageSet, and prints the response to every send. Host, port, id and password
 * default to localhost, 10082, id and pw, and up to four positional arguments can replace them. A
 * connection or login failure prints the error and exits with status 0.
 */
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.api.PushResponse;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.DifferentActionTypeException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;
import com.alvavia.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoReliablePushMessageSet {
	
	public static void main(String[] args)  {
		String host = "localhost";
		int port = 10082;
		String id = "id";
		String password = "pw";
		
		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) password = args[3];
		
		System.out.println("host="+host+", port="+port+", id="+id+", password="+password);
		
		PushMessageProvider provider = new PushMessageProvider();
		try {
			provider.connect(host, port, id, password); 
		} catch (UnknownHostException e) {
			e.printStackTrace();
			System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		} catch (LoginFailException e) {
			e.printStackTrace();
			System.exit(0);
		} catch (ConnectionClosedException e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		try {

			String messageType = "NOTI";
			String messageId = "TOBE";
			for(int i = 0; i < 10; i++) {
				PushMessage pm = new PushMessage();
				pm.setCharsetName("utf-8"); // 메세지의 변환 케릭터셋을 입력합니다.
				pm.setMessageType(messageType); // 메세지의 전송타입을 입력합니다.
				pm.setMessageId(messageId); // 메세지의 전송대상을 입력합니다.
				
				SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
				pm.addData("pushed current time  : " + sf.format(new Date())); // 실제로 전송될 메세지 내용입니다.
				// Both the message and the set get ACTION_RELI_STRING. addMessage can signal a
				// mismatch with DifferentActionTypeException.
				pm.setActionType(Constants.ACTION_RELI_STRING); 
				
				PushMessageSet pms = new PushMessageSet();
				pms.setActionType((Constants.ACTION_RELI_STRING));
				try {
					pms.addMessage(pm);
				} catch (DifferentActionTypeException e) {
					e.printStackTrace();
					// On a mismatch, the set's action type is copied onto the message, and the set
					// is still sent.
					pm.setActionType(pms.getActionType());
				}
								
				PushResponse pr = provider.sendPushMessage(pms); // 플랫폼에 전송합니다.

				System.out.println(pr); // 플랫폼 응답입니다.
			}
			
			// This is only reached when all ten sends succeed; an IOException or
			// XPushMessageException skips it.
			provider.close(); // 플랫폼과 연결을 해제합니다.
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Exception e="+e);
		} catch (XPushMessageException e) {
			e.printStackTrace();
		}
	}

}

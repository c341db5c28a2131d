/*
 * Runs a subscriber that connects and logs in to a push server and subscribes to notice, broadcast
 * and five per-code topics. It then prints what arrives until an exception ends the loop. Host,
 * port, login id and password come from up to four arguments and otherwise fall back to local
 * defaults. Each NOTI subscription is followed by a REQD request, idle waits are answered with
 * keepalives, and reliable messages are acknowledged.
 */
package v25x;

import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageException;
import com.alvavia.xpush.message.XPSubChannel3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DemoClient {
	public static void main(String[] args) throws IOException, InterruptedException ,XPMessageException{


		String host = "localhost";
		int port = 10081;
		String id = "id";
		String password = "pw";
		String loginId = "id";
		
		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		// A third argument sets both id and loginId; only loginId is sent to the server, and id is
		// only printed.
		if (args.length > 2) id = loginId = args[2];
		if (args.length > 3) password = args[3];
		
		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=" + password);

		XPSubChannel3 mocClient = XPSubChannel3.open();
		mocClient.connect(host, port);
		mocClient.login(loginId, password);

		// Each NOTI subscription is followed by a REQD request for the same topic, sent with
		// loginId; the OPDT and CPDT subscriptions get no such request.
		mocClient.subscribeNoWait("NOTI", "ALL");
		mocClient.sendREQD(loginId, "NOTI", "ALL");
		mocClient.subscribeNoWait("NOTI", "TOBE");
		mocClient.sendREQD(loginId, "NOTI", "TOBE");
		
		mocClient.subscribeNoWait("OPDT", "ALL");
		mocClient.subscribeNoWait("CPDT", "1001");
		mocClient.subscribeNoWait("CPDT", "1002");
		mocClient.subscribeNoWait("CPDT", "1003");
		mocClient.subscribeNoWait("CPDT", "1004");
		mocClient.subscribeNoWait("CPDT", "1005");


		try {
				while (true) {
					// Each pass waits up to 10000 for one message, and the loop treats a null
					// result as an idle wait, answering it with a keepalive before waiting again.
					XPMessage message = mocClient.message(new XPMessage(), 10000);
					if (message == null) {
						// send empty request (Heartbeat)
						mocClient.keepaliveNoWait();
						continue;
					}

					if (message.getHeader().getAction() == Constants.Action.KEEP) {
						// do nothing
					} else if (message.getHeader().getAction() == Constants.Action.ADDF) {
						// do nothing...
					} else if (message.getHeader().getAction() == Constants.Action.HEAD) {
						// MDPA header message
					} else if (message.getHeader().getAction() == Constants.Action.PUSH) {
						message.print(System.out);
					} else if (message.getHeader().getAction() == Constants.Action.RELI) {
						// A reliable message is printed and then answered first with ACKN and then
						// with RECT, both sent with loginId.
						message.print(System.out);

						// acknowledge the reliable message
						mocClient.sendACKN(message, loginId); 
						
						// send RECT for the reliable message
						mocClient.sendRECT(message, loginId);
					} 

				}
		} catch (Exception e) {
			e.printStackTrace();
			// bye fills this list with messages, and only those whose action is TYPE are printed.
			List<XPMessage> list = new ArrayList<XPMessage>();
			mocClient.bye(list);
			for (XPMessage m : list) {
				if (m.getHeader().getAction() == Constants.Action.TYPE) 
					m.print(System.out);
			}
			
		}
	}
}

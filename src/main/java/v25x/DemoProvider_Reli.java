/*
 * Sends one reliable push message to the NOTI/ALL topic and prints the body of the server's
 * response. After connect and login, the message is given the reliable action type and two data
 * items, a label and the current time as HH:mm:ss. It is then sent, and the connection is closed.
 * Up to four arguments override host, port, id and password.
 */
package v25x;

import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.api.PushResponse;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;
import com.alvavia.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
Demo Program for PushMessageProvider Interface
*/
public class DemoProvider_Reli {
	public static void main(String args[]) {
		
		String host = "localhost";
		int port = 10082;
		String id = "id";
		String password = "pw";
		
		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) password = args[3];
		
		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=" + password);
		
		PushMessageProvider p = new PushMessageProvider();
		PushResponse pr = null;
		
		// Connect & Login to Server
		try {
			// Any caught connect or login failure prints a stack trace and exits with status 0
			// before a message is built.
			p.connect(host, port, id, password);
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

		// Sending Reliable Push message
		try {
			PushMessage pMessage = new PushMessage();
			// This action type sets the message apart from the plain pushes, which leave it unset.
			pMessage.setActionType(Constants.ACTION_RELI_STRING);	//Reliable Action Type Setting
			pMessage.setCharsetName("utf-8");
			
			pMessage.setTopicType("NOTI");
			pMessage.setTopicId("ALL");

			String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
			pMessage.addData("pushed current time");
			pMessage.addData(time);
			pr = p.sendPushMessage(pMessage);
			// The response body is printed as a String, and close runs only if the send did not
			// throw.
			System.out.println(new String(pr.getBody()));
			p.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Exception e=" + e);
		} catch (XPushMessageException e) {
			e.printStackTrace();
		}
	}

}

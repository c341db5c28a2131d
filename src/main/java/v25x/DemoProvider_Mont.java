/*
 * Sends one mobile push notification through a provider connection. After connect and login, it
 * builds a notification for one OS and device token, adds four key-value data pairs, sends it and
 * prints the server's response. Arguments override host, port, id, password, OS and device token
 * in that order.
 */
package v25x;

import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.api.PushResponse;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.MobileNotification;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;

/*
Demo Program for PushMessageProvider Interface
*/
public class DemoProvider_Mont {
	public static void main(String args[]) {
		
		String host = "localhost";
		int port = 10082;
		String id = "id";
		String password = "pw";
		String os = MobileNotification.OS_iOS;
		String deviceToken = "YOUR_DEVICE_TOKEN";
		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) password = args[3];
		if (args.length > 4) os = args[4];
		if (args.length > 5) deviceToken = args[5];
		
		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=" + password);
		
		PushMessageProvider p = new PushMessageProvider();
		PushResponse pr = null;
		
		// Connect & Login to Server
		try {
			// connect also logs in. Any of the four caught failures prints a stack trace and exits
			// with status 0, so no send is tried.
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

		// Sending Mobile Push message
		try {
			MobileNotification mb = new MobileNotification();
			mb.setOs(os);
			mb.setDeviceToken(deviceToken);
			mb.addData("message", "홍길동");
			mb.addData("badge", "10");
			mb.addData("hello", "morning");
			mb.addData("a", "b");
			// sendPushMessage returns a PushResponse, whose text form is printed. close runs only
			// when the send did not throw.
			pr = p.sendPushMessage(mb);
			System.out.println(pr);
			p.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Exception e=" + e);
		} catch (XPushMessageException e) {
			e.printStackTrace();
		}
	}

}

/*
 * Publishes to the topics the subscriber clients listen on. After connect and login it loops over
 * prices and stock codes, and for each code it sends the price to that code's CPDT topic and the
 * current time to OPDT/ALL. A two-second sleep follows each pair of sends. Connection failures end
 * the program, while send failures are printed and the loop goes on with the next price.
 */
package v25x;

import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
Demo Program for PushMessageProvider Interface
*/
public class DemoProvider_Push {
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
		
		// Connect & Login to Server
		try {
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
		
		// Sending Push message while changing stock price 
		String [] code = { "1001", "1002", "1003", "1004", "1005" };
		// Prices run from 10000 to 99900 in steps of 100, which gives 900 rounds of five codes:
		// 4500 CPDT and 4500 OPDT messages, with about ten seconds of sleep per round.
		for (int i = 10000; i < 100000; i+=100) {
			// This try wraps a whole round, so an exception at one code skips that round's
			// remaining codes and resumes at the next price.
			try {
				String stockname = null, stockcode = null;
				
				for(int j = 0 ; j < code.length ; j++) {
					stockcode = code[j];
					String stockprice = i + "";
					
					// Stock Name, Code & Price
					stockname = code[j];
					
					//------ CPDT --------//
					// Push 방식 테스트 (case 1)
					PushMessage pm1 = new PushMessage();
					pm1.setCharsetName("utf-8");
					pm1.setTopicType("CPDT");	//topicType 정의.
					pm1.setTopicId(stockcode);									//topicId 정의.
					// The price is the loop value as text; for example, i = 10100 sends "10100" to
					// topic 1001, then to 1002 and so on up to 1005.
					pm1.addData(stockprice);
					p.sendPushMessage(pm1);
										
					//------ OPDT --------//
					// Push 방식 테스트
					PushMessage pm2 = new PushMessage();
					pm2.setCharsetName("utf-8");
					//Current time
					SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
					String currentTime = "pushed current time  : " + format.format(new Date());
					pm2.setTopicType("OPDT");	//topicType 정의. OPDT는 전체브로드캐스팅.
					pm2.setTopicId("ALL");			//topicId 정의.
					pm2.addData(currentTime);
					p.sendPushMessage(pm2);
					
					System.out.println("push message sent. '" + currentTime + "'");
					System.out.println("push message sent. stock code=" + code[j] + ", price=" + stockprice);

					// An interrupt during the sleep returns from main and ends all sending.
					try { Thread.sleep(2000); }
					catch (InterruptedException e) { return; }
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Exception e=" + e);
			} catch (XPushMessageException e) {
				e.printStackTrace();
			}
		}
	}

}

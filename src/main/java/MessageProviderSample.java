/*
 * Shows two ways to push through a PushMessageProvider connected to a server on localhost port
 * 10082. runSample1 sends a single message carrying the current time, and runSample2 groups two
 * messages for one topic in a PushMessageSet and sends them in one call. Each method connects
 * first; if connecting fails, it prints the stack trace and exits the JVM with status 0. Send
 * errors are printed and the method returns. main runs only runSample2.
 */
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.DifferentActionTypeException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageProviderSample {

	/**
	 * 현재 시각을 담은 메시지 한 건을 push
	 */
	public static void runSample1() {
		
		String host = "localhost";
		int port = 10082;
		String id = "id";
		String pw = "pw";
		
		PushMessageProvider provider = new PushMessageProvider();
		try {
			// connect must succeed before any send; each of its four failures ends the process
			// here, so the send block never runs on an unconnected provider.
			provider.connect(host, port, id, pw);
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
			PushMessage message = new PushMessage();
			message.setCharsetName("utf-8");
			message.setMessageType("OPDT");
			// Topic OPDT/ALL; the first data value equals the message id ALL, and the second
			// carries the formatted time, for example CURRENT TIME : 14:05:09.
			message.setMessageId("ALL");
			message.addData("ALL");
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			message.addData("CURRENT TIME : " + sdf.format(new Date()));

			provider.sendPushMessage(message);
			provider.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Exception e=" + e);
		} catch (XPushMessageException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 같은 topic의 메시지 두 건을 묶어서 push
	 */
	public static void runSample2() {		
		String host = "localhost";
		int port = 10082;
		String id = "id";
		String pw = "pw";
		
		PushMessageProvider provider = new PushMessageProvider();
		try {
			provider.connect(host, port, id, pw);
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
			PushMessageSet mset = new PushMessageSet();
			
			PushMessage message = new PushMessage();
			message.setCharsetName("utf-8");
			// Both messages use type CPDT and id 1001, so the set holds two entries for the same
			// topic; the second carries the fixed value 5800 instead of a time.
			message.setMessageType("CPDT");
			message.setMessageId("1001");
			message.addData("1001");
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			message.addData("CURRENT TIME : " + sdf.format(new Date()));

			mset.addMessage(message);
			
			PushMessage message2 = new PushMessage();
			message2.setCharsetName("utf-8");
			message2.setMessageType("CPDT");
			message2.setMessageId("1001");
			message2.addData("1001");
			message2.addData("5800");

			mset.addMessage(message2);
			
			provider.sendPushMessage(mset);
			provider.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Exception e=" + e);
		} catch (DifferentActionTypeException e) {
			e.printStackTrace();
		} catch (XPushMessageException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {

		 runSample2();

	}
}

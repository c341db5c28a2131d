/*
 * Demo publisher that logs in to the push server through PushMessageProvider, then repeatedly
 * sends a price on topic CPDT for each of five stock codes, each followed by a time-of-day text on
 * topic OPDT with id ALL. Arguments replace host, port, user id and password in that order. Prices
 * rise from 10000 to 99900 in steps of 100, and the provider is closed after the last step.
 */
package v23x;

import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoProvider {
    public static void main(String[] args) {
        String host = "localhost";
        int port = 10082;
        String code;
        String tradeNum;
        String stockCode;
        String nowPrice;

        String userid = "id";
        String password = "pw";

        if (args.length > 0)
            host = args[0];
        if (args.length > 1)
            port = Integer.parseInt(args[1]);
        if (args.length > 2)
            userid = args[2];
        if (args.length > 3)
            password = args[3];
        System.out.println("host=" + host + ", port=" + port + ", id=" + userid + ", password=****");

        String stockcode[] = { "1001", "1002", "1003", "1004", "1005" };
        PushMessageProvider provider = new PushMessageProvider();

        // Any failure to resolve the host, connect or log in prints the trace and ends the process
        // with status 0 before any message is sent.
        try {
            provider.connect(host, port, userid, password);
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

        // 900 price steps; each sends five CPDT and five OPDT messages with a 2-second pause after
        // each pair, so one step takes about 10 seconds.
        for (int i = 10000; i < 100000; i = i + 100) {
            try {
                // send CPDT
                for (int j = 0; j < stockcode.length; j++) {
                    code = stockcode[j];
                    tradeNum = stockcode[j];
                    stockCode = code;
                    // The price is the loop counter as text and is the same for all five codes
                    // within a step, e.g. 10000 on the first step and 10100 on the second.
                    nowPrice = i + "";

                    PushMessage pushMessage = new PushMessage();
                    pushMessage.setCharsetName("utf-8");

                    pushMessage.setTopicType("CPDT");
                    pushMessage.setTopicId(stockCode);

                    pushMessage.addData(nowPrice);
                    provider.sendPushMessage(pushMessage);

                    // send OPDT
                    PushMessage pushMessage2 = new PushMessage();
                    pushMessage2.setCharsetName("utf-8");

                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    String message = "pushed current time  : " + dateFormat.format(new Date());

                    pushMessage2.setTopicType("OPDT");
                    pushMessage2.setTopicId("ALL");
                    pushMessage2.addData(message);
                    provider.sendPushMessage(pushMessage2);

                    System.out.println("push message sent. '" + message + "'");

                    System.out.println("push message sent. stock code=" + stockcode[j] + ", price=" + nowPrice);

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupt ends main at once, so provider.close() below is not
                        // reached.
                        return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("Exception e=" + e);
            } catch (XPushMessageException e) {
                e.printStackTrace();
            }
        }

        try {
            provider.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

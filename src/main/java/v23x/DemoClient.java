/*
 * Demo subscriber that connects to the push server, authenticates, subscribes to topic type OPDT
 * with id ALL and to CPDT for ids 1001 through 1005, then starts the reader and keep-alive
 * threads. Optional arguments replace host, port, id and password in that order; any left out keep
 * the defaults.
 */
package v23x;

import com.alvavia.xpush.message.XPMessageException;

import java.io.IOException;

public class DemoClient {

    public static void main(String[] args) throws IOException, InterruptedException, XPMessageException {
        String host = "localhost";
        int port = 10081;
        String uid = "id";
        String pwd = "pw";
        String topictype1 = "OPDT";
        String topictype2 = "CPDT";
        String topicid1 = "1001";
        String topicid2 = "1002";
        String topicid3 = "1003";
        String topicid4 = "1004";
        String topicid5 = "1005";
        String topicidall = "ALL";

        if (args.length > 0) {
            host = args[0]; // xpushserver ip
        }
        if (args.length > 1) {
            port = Integer.parseInt(args[1]); // xpushserver port
        }
        if (args.length > 2) {
            uid = args[2]; // client id
        }
        if (args.length > 3) {
            pwd = args[3]; // client password
        }
        System.out.println("host=" + host + ", port=" + port + ", id=" + uid + ", password=****");

        // tcp connect
        XpushV23xClient v23xClient = new XpushV23xClient();
        // The subscription calls below read their replies synchronously, so they must come before
        // doMessageRead starts the thread that consumes every incoming frame.
        v23xClient.connect(host, port);

        // auth
        v23xClient.doAUTH(uid, pwd);

        // addf all topic
        v23xClient.doADDF(topictype1, topicidall);
        v23xClient.doADDF(topictype2, topicid1);
        v23xClient.doADDF(topictype2, topicid2);
        v23xClient.doADDF(topictype2, topicid3);
        v23xClient.doADDF(topictype2, topicid4);
        v23xClient.doADDF(topictype2, topicid5);

        // readmessage thread
        v23xClient.doMessageRead();
    }
}

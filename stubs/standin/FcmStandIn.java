// Stand-in for Google's FCM/GCM HTTP send endpoint (https://fcm.googleapis.com/fcm/send), written for X-PUSH.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * java standin.FcmStandIn keystore password recordFile [registrationId=answer ...]
 * <p>
 * Serves HTTPS (the keystore's key) on 127.0.0.1:443, path /fcm/send. A POST without an "Authorization: key=..."
 * header is answered 401. Otherwise the JSON body's registration_ids are answered in order, each with what it is set
 * to: "registrationId=NotRegistered" (any error name) gives that error, "registrationId=canonical:newId" a message id
 * with that canonical registration id; the others get a message id. Each request is appended to recordFile as a
 * line: the Authorization header, a tab, the body.
 */
public class FcmStandIn {

    public static void main(String[] args) throws Exception {
        SSLContext context = ApnsStandIn.context(args[0], args[1]);
        final PrintWriter record = new PrintWriter(new FileWriter(args[2], true), true);
        final Map<String, String> answers = new HashMap<String, String>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            answers.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/fcm/send", new HttpHandler() {
            private long messageId;

            public void handle(HttpExchange exchange) throws IOException {
                String key = exchange.getRequestHeaders().getFirst("Authorization");
                String body = read(exchange.getRequestBody());
                record.println(key + "\t" + body);
                if (key == null || !key.startsWith("key=")) {
                    answer(exchange, 401, "Unauthorized");
                    return;
                }
                JSONArray ids = new JSONObject(body).getJSONArray("registration_ids");
                JSONArray results = new JSONArray();
                int success = 0, failure = 0, canonical = 0;
                for (int i = 0; i < ids.length(); i++) {
                    String answer = answers.get(ids.getString(i));
                    JSONObject result = new JSONObject();
                    if (answer != null && !answer.startsWith("canonical:")) {
                        result.put("error", answer);
                        failure++;
                    } else {
                        result.put("message_id", "0:" + (++messageId));
                        success++;
                        if (answer != null) {
                            result.put("registration_id", answer.substring("canonical:".length()));
                            canonical++;
                        }
                    }
                    results.put(result);
                }
                JSONObject response = new JSONObject().put("multicast_id", System.currentTimeMillis())
                        .put("success", success).put("failure", failure).put("canonical_ids", canonical)
                        .put("results", results);
                answer(exchange, 200, response.toString());
            }
        });
        server.start();
        System.out.println("FCM stand-in on 127.0.0.1:443, answering " + answers);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

// Stand-in for Apple's push notification servers (APNs binary protocol), written for X-PUSH:
// the gateway (gateway[.sandbox].push.apple.com:2195) and the feedback service (feedback[.sandbox].push.apple.com:2196).
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * java standin.ApnsStandIn keystore password recordFile [refusedToken ...]
 * <p>
 * Listens with TLS (the keystore's key) on 127.0.0.1:2195 and 127.0.0.1:2196.
 * The gateway reads notification frames: command 1 (id, expiry, token, payload), command 2 (a frame of items:
 * 1 token, 2 payload, 3 id, 4 expiry, 5 priority) and command 0. It answers a refused token with the error frame
 * (8, status 8 invalid token, the notification's id) and closes; otherwise it stays silent, and closes a connection
 * idle for a second. The feedback service writes one tuple (time, length 32, token) per refused token, then closes.
 * Each notification received is appended to recordFile as a line: "gateway", command, token (hex), id, payload,
 * separated by tabs; each feedback connection as "feedback" and the number of tuples.
 */
public class ApnsStandIn {

    private static Set<String> refused;
    private static PrintWriter record;

    public static void main(String[] args) throws Exception {
        SSLContext context = context(args[0], args[1]);
        record = new PrintWriter(new FileWriter(args[2], true), true);
        refused = new HashSet<String>();
        for (int i = 3; i < args.length; i++) {
            refused.add(args[i].toLowerCase());
        }

        InetAddress local = InetAddress.getByName("127.0.0.1");
        final ServerSocket gateway = context.getServerSocketFactory().createServerSocket(2195, 50, local);
        final ServerSocket feedback = context.getServerSocketFactory().createServerSocket(2196, 50, local);
        new Thread("feedback") {
            public void run() {
                accept(feedback, false);
            }
        }.start();
        System.out.println("APNs stand-in on 127.0.0.1:2195 and 2196, refusing " + refused);
        accept(gateway, true);
    }

    /** A TLS context serving the key of a keystore file (this stand-in's and FcmStandIn's). */
    static SSLContext context(String keystore, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(new FileInputStream(keystore), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void accept(ServerSocket server, final boolean gateway) {
        while (true) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    public void run() {
                        try {
                            if (gateway) {
                                gateway(socket);
                            } else {
                                feedback(socket);
                            }
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                // closed
                            }
                        }
                    }
                }.start();
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    private static void gateway(Socket socket) throws IOException {
        socket.setSoTimeout(1000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            int command;
            try {
                command = in.read();
            } catch (SocketTimeoutException e) {
                return;
            }
            if (command < 0) {
                return;
            }
            byte[] token = null;
            byte[] payload = null;
            int id = 0;
            if (command == 0 || command == 1) {
                if (command == 1) {
                    id = in.readInt();
                    in.readInt(); // expiry
                }
                token = read(in, in.readUnsignedShort());
                payload = read(in, in.readUnsignedShort());
            } else if (command == 2) {
                DataInputStream frame = new DataInputStream(new java.io.ByteArrayInputStream(read(in, in.readInt())));
                while (frame.available() > 0) {
                    int item = frame.read();
                    byte[] data = read(frame, frame.readUnsignedShort());
                    if (item == 1) {
                        token = data;
                    } else if (item == 2) {
                        payload = data;
                    } else if (item == 3) {
                        id = ByteBuffer.wrap(data).getInt();
                    }
                }
            } else {
                return;
            }
            String hex = hex(token);
            record.println("gateway\t" + command + "\t" + hex + "\t" + id + "\t" + new String(payload, "UTF-8"));
            if (refused.contains(hex)) {
                OutputStream out = socket.getOutputStream();
                out.write(ByteBuffer.allocate(6).put((byte) 8).put((byte) 8).putInt(id).array());
                out.flush();
                return;
            }
        }
    }

    private static void feedback(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        int time = (int) (System.currentTimeMillis() / 1000);
        for (String token : refused) {
            out.write(ByteBuffer.allocate(38).putInt(time).putShort((short) 32).put(bytes(token)).array());
        }
        out.flush();
        record.println("feedback\t" + refused.size());
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02x", b & 0xFF));
        }
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[32];
        for (int i = 0; i < data.length && 2 * i + 1 < hex.length(); i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}

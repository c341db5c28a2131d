/*
 * Socket client for a length-prefixed text protocol: each frame is a six-digit zero-padded decimal
 * body length followed by the body, encoded as ISO-8859-1 so every char is one byte. Callers
 * connect, send AUTH and ADDF requests that each block to read one reply frame, then call
 * doMessageRead to start a reader thread that parses incoming frames and a keep-alive thread that
 * writes a one-byte frame every ten seconds. Both threads share the streams in bis and bos, and
 * the reader closes them when a BYEC frame arrives.
 */
package v23x;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;

class XpushV23xClient {
    /**
     * Set by connect and then used by every send and read method and by both inner threads.
     */
    Socket socket = null;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    public boolean connect(String host, int port) {
        // 소켓 연결
        try {
            socket = new Socket(host, port);
            bis = new BufferedInputStream(socket.getInputStream());
            bos = new BufferedOutputStream(socket.getOutputStream());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes input, output, then the socket; an IOException on an earlier close skips the later
     * ones and returns false.
     */
    public boolean close() {
        // 소켓 닫기
        try {
            bis.close();
            bos.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Blocks until exactly len bytes are stored from off, looping because one read may return
     * fewer. Returns false if the stream ends first, leaving whatever arrived in buf; a len of 0
     * returns true at once.
     */
    private boolean readFully(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = bis.read(buf, off, len);
            if (n < 0) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }

    public boolean doAUTH(String userid, String password) {
        StringBuffer szSend = new StringBuffer();

        //메세지 포멧 만들기
        szSend.append("AUTH");
        szSend.append(userid);
        szSend.append('\u0011');
        szSend.append(password);
        szSend.append('\u00ff');

        // The length counts the body chars before the prefix is inserted: with id and pw the body
        // AUTH, id, 0x11, pw, 0xff is 10 chars, giving prefix 000010.
        DecimalFormat df = new DecimalFormat("000000");
        String tempstring = df.format(szSend.length());

        szSend.insert(0, tempstring);

        byte[] outbuf = null;

        String outSendStr = szSend.toString();
        try {
            // ISO-8859-1 maps each char below 256 to one byte, so 0x11 and 0xff go out unchanged
            // and the byte count equals the prefix value plus six.
            outbuf = outSendStr.getBytes("8859_1");
            bos.write(outbuf);
            bos.flush();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The reply is read and discarded; true only means a whole frame arrived, not that the
        // login was accepted. A non-numeric prefix throws NumberFormatException, which is not
        // caught here.
        byte[] inbuf = new byte[6];
        int pos = 0;

        try {
            if (!readFully(inbuf, pos, 6)) {
                return false;
            }

            String lenstring = new String(inbuf);
            int msgLength = Integer.parseInt(lenstring);

            byte[] inbuf2 = new byte[msgLength];
            if (!readFully(inbuf2, 0, msgLength)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same framing as doAUTH with the body ADDF, topic type, 0x11, topic ids, 0xff; OPDT with ALL
     * gives a 13-char body and prefix 000013.
     */
    public boolean doADDF(String topictype, String topicids) {
        StringBuffer szSend = new StringBuffer();

        //메세지 포멧 만들기
        szSend.append("ADDF");
        szSend.append(topictype);
        szSend.append('\u0011');
        szSend.append(topicids);
        szSend.append('\u00ff');
        String lenstring;
        lenstring = new DecimalFormat("000000").format(szSend.length());
        szSend.insert(0, lenstring);

        byte[] outbuf = null;

        String outSendStr = szSend.toString();
        try {
            outbuf = outSendStr.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // szSend.length() bytes covers the whole frame because the encoding gives one byte per
            // char.
            bos.write(outbuf, 0, szSend.length());
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        byte[] inbuf = new byte[6];
        int pos = 0;

        try {
            if (!readFully(inbuf, pos, 6)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String sRecvLen = new String(inbuf);
        int msgLength = Integer.parseInt(sRecvLen);

        byte[] inbuf2 = new byte[msgLength];
        try {
            if (!readFully(inbuf2, 0, msgLength)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Keep-alive thread: every ten seconds writes 000001 followed by 0xff, a body of length 1 that
     * ReadMessage skips. Runs until a write fails or it is interrupted.
     */
    class KeepMessage extends Thread {
        XpushV23xClient v23xclient = null;

        public KeepMessage(XpushV23xClient v23xclient) {
            this.v23xclient = v23xclient;
        }

        public void run() {
            try {
                while (true) {
                    Thread.sleep(10000); // 10second sleep

                    StringBuffer szSend = new StringBuffer();

                    //메세지 포멧 만들기
                    szSend.append('\u00ff');

                    String lenstring = new DecimalFormat("000000").format(szSend.length());
                    szSend.insert(0, lenstring);

                    byte[] outbuf = null;

                    String outSendStr = szSend.toString();
                    try {
                        outbuf = outSendStr.getBytes("8859_1");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        break;

                    }

                    // Locks the shared output stream across write and flush, so another writer
                    // locking the same object cannot interleave its bytes.
                    synchronized (v23xclient.bos) {
                        v23xclient.bos.write(outbuf);
                        v23xclient.bos.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends BYEC followed by 0xff with prefix 000005 and does not wait for a reply.
     */
    public boolean doBYEC() {
        // 1. Write
        StringBuffer szSend = new StringBuffer();

        //메세지 포멧 만들기
        szSend.append("BYEC");
        szSend.append('\u00ff');

        String lenstring;
        lenstring = new DecimalFormat("000000").format(szSend.length());
        szSend.insert(0, lenstring);

        byte[] outbuf = null;

        String outSendStr = szSend.toString();
        try {
            outbuf = outSendStr.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        try {
            bos.write(outbuf, 0, szSend.length());
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Starts the reader, then the keep-alive; both run until the connection fails, and the method
     * returns true in every case.
     */
    public boolean doMessageRead() {
        // 3. Read
        ReadMessage thrd = new ReadMessage(this);
        thrd.start();
        KeepMessage thrd2 = new KeepMessage(this);
        thrd2.start();
        return true;
    }

    /**
     * One parsed inbound frame: topic type, topic id, and the remaining fields in arrival order.
     */
    class TopicTypeIdMessage {
        public String TopicType;
        public String TopicId;
        public ArrayList<String> messageList;

        public TopicTypeIdMessage() {
            TopicType = null;
            TopicId = null;
            messageList = new ArrayList<String>();
        }
    }

    class ReadMessage extends Thread {
        XpushV23xClient v23xclient = null;

        public ReadMessage(XpushV23xClient v23xclient) {
            this.v23xclient = v23xclient;
        }

        /**
         * Bytes 0 to 3 become the topic type, bytes up to the first 0x11 the topic id, and each
         * later field ends at 0x11 or at 0xff, which is byte -1 in Java. CPDT1001, 0x11, 10000,
         * 0xff gives type CPDT, id 1001 and list [10000]. With no 0x11 the id stays null and
         * fields start at byte 4; a body shorter than four bytes throws IndexOutOfBoundsException.
         */
        public TopicTypeIdMessage getMessage(byte[] inbuf) {

            TopicTypeIdMessage message = new TopicTypeIdMessage();
            int i = 0;
            int pos = 0;
            int msglen = inbuf.length;

            System.out.println("totalMessage : " + new String(inbuf));
            message.TopicType = new String(inbuf, pos, 4);
            pos += 4;

            for (i = pos; i < msglen; i++) {
                if (inbuf[i] == 0x11) { // 초반부
                    message.TopicId = new String(inbuf, pos, i - pos);
                    pos = i + 1;
                    break;
                }
            }

            for (i = pos; i < msglen; i++) {
                if (inbuf[i] == 0x11) { // 중간부
                    message.messageList.add(new String(inbuf, pos, i - pos));
                    pos = i + 1;
                } else if (inbuf[i] == -1) { // 말미부
                    message.messageList.add(new String(inbuf, pos, i - pos));
                    pos = i + 1;
                }
            }

            return message;

        }

        public void run() {
            System.out.println("ReadMessage start");
            while (true) {
                byte[] inbuf = new byte[6];
                int pos = 0;

                try {

                    synchronized (this.v23xclient.bis) {
                        if (!this.v23xclient.readFully(inbuf, pos, 6)) {
                            break;
                        }
                    }

                    String lenstring = new String(inbuf);
                    int msgLength = Integer.parseInt(lenstring);

                    byte[] inbuf2 = new byte[msgLength];

                    synchronized (this.v23xclient.bis) {
                        if (!this.v23xclient.readFully(inbuf2, 0, msgLength)) {
                            break; // connection was closed
                        }
                    }

                    // A one-byte body is the keep-alive frame; it is still read in full above so
                    // the stream stays aligned on the next length prefix.
                    if (msgLength <= 1) {
                        continue; // keep message
                    }

                    TopicTypeIdMessage message;
                    message = getMessage(inbuf2);
                    System.out.println("[Client Read Message] : " + message.TopicType + " " + message.TopicId + " " + message.messageList);

                    // check message
                    if (message.TopicType.endsWith("BYEC")) {

                        this.v23xclient.close();
                        break;
                    }

                } catch (IOException e) {
                    // Any read failure, including the one caused by close() on another thread,
                    // ends the reader thread.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}

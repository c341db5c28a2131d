/*
 * Thread that runs the protocol's analyze step on one socket channel while holding that channel's
 * monitor, so other code synchronized on the same channel waits. On any exception it calls
 * finishConnect and then closes the channel, ignoring any IOException from that cleanup.
 */
package com.alvavia.xpush.fw.service.publish;

import java.io.IOException;
import java.nio.channels.SocketChannel;

class WorkThreadAUTH extends Thread {

    PublishProtocol publishProtocol = null;
    SocketChannel socketChannel = null;
    
    public WorkThreadAUTH(PublishProtocol aPublishProtocol, SocketChannel aSocketChannel) {
        publishProtocol = aPublishProtocol;
        socketChannel = aSocketChannel;
    }

    @Override
    public void run() {
        try{
            synchronized(socketChannel){
                publishProtocol.analyze(socketChannel);
            }
        } catch(Exception e){
            try {
                socketChannel.finishConnect();
                socketChannel.close();
            } catch (IOException e1) {
            }

        }
    }
}

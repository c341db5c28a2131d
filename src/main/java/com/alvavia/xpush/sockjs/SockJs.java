/*
 * Creates a SockJsServer through its package-private constructor and logs the creation at info
 * level.
 */
package com.alvavia.xpush.sockjs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SockJs {
    private static final Logger logger = LoggerFactory.getLogger(SockJs.class);

    public static SockJsServer createServer() {
        SockJsServer server = new SockJsServer();

        logger.info("SockJS Server created");
        return server;
    }

}

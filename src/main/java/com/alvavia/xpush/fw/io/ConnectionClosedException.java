package com.alvavia.xpush.fw.io;

/**
 * The peer closed the connection (the channel read reached end of stream).
 */
public class ConnectionClosedException extends Exception {
	private static final long serialVersionUID = 2905437181745268349L;

	public ConnectionClosedException() {
		super();
	}

	public ConnectionClosedException(String message) {
		super(message);
	}

	public ConnectionClosedException(Throwable cause) {
		super(cause);
	}
}

package com.alvavia.xpush.fw.io;

/**
 * The channel kept returning zero bytes for more reads than allowed.
 */
public class ReadZeroException extends Exception {
	private static final long serialVersionUID = -3716098853126520914L;

	public ReadZeroException(String message) {
		super(message);
	}
}

/*
 * Command-line tool that prints the encrypted form of an SSL password: the first argument is the
 * password and the optional second is the key, defaulting to encrypt; zero or more than two
 * arguments print usage.
 */
package com.alvavia.xpush.service.webPush;

import com.alvavia.xpush.crypto.XPushPBEStringEncryptor;

public class SSLEncryptor {	
	
	public static void main(String args[]) {
		String ssl_password = null;
		String encryptKey = null;
		if (args.length == 0) {
			System.out.println("arguments: [ssl.password]");
			return;
		} else if (args.length == 1) {
			ssl_password = args[0];
			encryptKey = "encrypt";
		} else if (args.length == 2) {
			ssl_password = args[0];
			encryptKey = args[1];
		} else {
			System.out.println("arguments: [ssl.password]");
			return;
		}
		
		XPushPBEStringEncryptor encryptor = new XPushPBEStringEncryptor();
		String cipher = encryptor.encrypt(ssl_password, encryptKey);
		
		System.out.println("encrypt : " + cipher);
	}
}

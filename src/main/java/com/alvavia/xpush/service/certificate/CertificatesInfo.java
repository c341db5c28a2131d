/*
 * Immutable pair of a certificate path and its password, set once in the constructor and only read
 * afterwards.
 */
package com.alvavia.xpush.service.certificate;

/**
 * 인증서 경로와 인증서 비밀번호 (복호화된 값)
 *
 */
public class CertificatesInfo {

	private final String path;
	private final String password;

	public CertificatesInfo(String path, String password) {
		this.path = path;
		this.password = password;
	}

	public String getPath() {
		return path;
	}

	public String getPassword() {
		return password;
	}
}

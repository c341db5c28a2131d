package com.alvavia.xpush.service.auth;

import com.alvavia.xpush.fw.service.auth.AuthenticateException;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceName;

/**
 * 사용자 정의 사용자 인증 기능에 대한 서비스이다.<br>
 * 인증 요청은 설정된 Authenticator 구현 클래스에 위임한다.
 */
public class AuthenticatorService extends ServiceBase implements Authenticator {
	/**
	 * 사용자 인증 구현 클래스 명
	 */
	private String authenticatorClassName;
	
	/**
	 * 연결 팩토리 서비스 명
	 */
	private ServiceName connectionFactoryServiceName;
	
	/**
	 * 사용자가 정의한 Authenticator 구현 클래스
	 */
	private Authenticator authenticator;
	
	/**
	 * 사용자 정의 클래스명을 반환한다.
	 * 
	 * @return 사용자 정의 클래스명
	 */
	public String getAuthenticatorClassName() {
		return authenticatorClassName;
	}
	
	/**
	 * Authenticator 구현 클래스 명을 설정한다.
	 * 
	 * @param authenticatorClassName Authenticator 구현 클래스 명
	 */
	public void setAuthenticatorClassName(String authenticatorClassName) {
		this.authenticatorClassName = authenticatorClassName;
	}
	
	/**
	 * 연결 팩토리 서비스 명을 반환한다.
	 * 
	 * @return 연결 팩토리 서비스 명
	 */
	public ServiceName getConnectionFactoryServiceName() {
		return connectionFactoryServiceName;
	}
	
	/**
	 * 연결 팩토리 서비스 명을 설정한다.
	 * 
	 * @param connectionFactoryServiceName 연결 팩토리 서비스 명
	 */
	public void setConnectionFactoryServiceName(ServiceName connectionFactoryServiceName) {
		this.connectionFactoryServiceName = connectionFactoryServiceName;
	}
	
	/**
	 * The thread's context class loader is used, or the loader that defined Authenticator when the
	 * thread has none.
	 */
	protected final Authenticator newAuthenticator(String pClassName) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = Authenticator.class.getClassLoader();
		
		return newAuthenticator(loader, pClassName);
	}
	
	protected final Authenticator newAuthenticator(URL[] pUrls, String pClassName) throws Exception {
		ClassLoader ccsl = Thread.currentThread().getContextClassLoader();
		if (ccsl == null)
			ccsl = Authenticator.class.getClassLoader();
		// The jars get the context loader as parent, so classes it can already see are resolved
		// from it first. Each call builds a new loader.
		URLClassLoader loader = URLClassLoader.newInstance(pUrls, ccsl);
		
		return newAuthenticator(loader, pClassName);
	}
	
	/**
	 * The class must be public, have a public no-argument constructor and implement Authenticator.
	 * Load and construction errors propagate unchanged, and a failed cast throws
	 * ClassCastException.
	 */
	protected final Authenticator newAuthenticator(ClassLoader pLoader, String pClassName) throws Exception {
		Authenticator authenticator = null;
		try {
			Class<?> clazz = pLoader.loadClass(pClassName);
			authenticator = (Authenticator)clazz.newInstance();
		} catch (Exception ex) {
			throw ex;
		}
		return authenticator;
	}
	
	/**
	 * 서비스를 시작한다. 
	 * 환경 설정 파일에 Authenticator 구현 클래스 명이 등록되지 않은 경우 예외가 발생한다.
	 */
	@Override
	public void startService() throws Exception {
		if (authenticatorClassName != null && authenticatorClassName.length() > 0) {
			// If xpush.home is unset, the literal text "null" becomes the first path segment.
			String lib_folder = System.getProperty("xpush.home") + System.getProperty("file.separator") + "lib";
			File fileList[] = new File(lib_folder).listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathName) {
					if (pathName.isDirectory()) return false;
					// This accepts any file whose name contains ".jar" after the first character,
					// so "a.jar.bak" matches but a file named only ".jar" does not.
					if (pathName.getName().indexOf(".jar") > 0) return true;
					return false;
				}
			});
			
			// listFiles returns null when the folder is missing or unreadable. In that case, or
			// when it holds no jars, the class must be reachable from the context loader.
			if(fileList != null && fileList.length > 0) {
				URL[] urls = new URL[fileList.length];
				for (int index = 0; index < fileList.length; index++) {
					urls[index] = fileList[index].toURL();
				}
				authenticator = newAuthenticator(urls, authenticatorClassName);
			} else {
				authenticator = newAuthenticator(authenticatorClassName);
			}
		} else {
			throw new IllegalArgumentException("authenticatorClassName must be specified.");
		}
	}
	
	/**
	 * 사용자 인증을 수행한다. 
	 * 사용자 인증 수행 후 인증 결과를 UserProfile 객체로 반환한다.
	 * 
	 * @param userId 사용자 ID
	 * @param password 사용자 비밀번호
	 * @return UserProfile 사용자 인증 결과를 포함하고 있는 객체
	 * @throws AuthenticateException
	 * @throws AuthenticateSystemException
	 */
	public UserProfile authenticate(String userId, String password) throws AuthenticateException, AuthenticateSystemException {
		// Calls are serialized on the delegate, so an implementation need not be thread-safe, and
		// authenticate and logout never overlap. startService must have run first, because the
		// delegate is null until then.
		synchronized (authenticator) {
			return authenticator.authenticate(userId, password);
		}
	}
	
	/**
	 * 사용자 로그아웃을 수행한다.
	 * 
	 * @param profile 인증된 사용자 정보를 포함한 객체
	 * @throws AuthenticateSystemException
	 */
	public void logout(UserProfile profile) throws AuthenticateSystemException {
		synchronized (authenticator) {			
			authenticator.logout(profile);
		}
	}
}

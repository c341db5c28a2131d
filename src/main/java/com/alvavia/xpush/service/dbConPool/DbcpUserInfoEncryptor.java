/*
 * Rewrites a config file so the username and password inside its DbcpService service block are
 * encrypted and the block's isEncrypted value becomes true. The file is read line by line, and
 * lines outside the block are copied unchanged. The block, from the line holding the opening tag
 * to the first line holding a closing service tag, is gathered, parsed as XML, encrypted with the
 * set UserInfoEncryptor and key, and spliced back. main reads the encryptor class name from the
 * config, takes the key from its argument or a default, and rewrites the file in place.
 */
package com.alvavia.xpush.service.dbConPool;

import com.alvavia.xpush.crypto.UserInfoEncryptor;
import com.alvavia.xpush.xml.XPushXmlDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Xpush Config의 사용자 Id, 비밀번호를 암호화하기 위한 클래스
 *
 */
public class DbcpUserInfoEncryptor {

	/**
	 * Matched as a plain substring, so the name attribute must follow "service" after exactly one
	 * space.
	 */
	private static final String DBCP_SERVICE_OPENING_TAG = "<service name=\"DbcpService\"";
	private static final String DBCP_SERVICE_CLOSING_TAG = "</service>";
	private static final String NEW_LINE = "\n";
	
	private String password;
	private UserInfoEncryptor encryptor;
	
	/**
	 * Xpush Config에서 DbcpService 블럭의 username과 password를 암호화 처리하여 같은 파일에 저장함
	 * @param filename XPush Config 파일명
	 * @throws IOException
	 */
	public void encryptUserInfo(String filename)  throws IOException{
		encryptUserInfo(new File(filename));
	}
	
	/**
	 * Xpush Config에서 DbcpService 블럭의 username과 password를 암호화 처리하고 saveFilename에 저장함
	 * @param filename XPush Config 파일명
	 * @param saveFilename XPush Config 저장 파일명
	 * @throws IOException
	 */
	public void encryptUserInfo(String filename, String saveFilename) throws IOException{
		encryptUserInfo(new File(filename), new File(saveFilename));
	}
	
	public void encryptUserInfo(File srcFile) throws IOException{
		encryptUserInfo(srcFile, srcFile);
	}
	
	/**
	 * The whole output is built in memory and written only after the reader is closed, which lets
	 * srcFile and saveFile be the same file; every line is rejoined with "\n".
	 */
	public void encryptUserInfo(File srcFile, File saveFile) throws IOException{
		FileReader fr = new FileReader(srcFile);
		BufferedReader br = new BufferedReader(fr);
		
		StringBuilder sb = new StringBuilder();
		StringBuilder serviceBlock = new StringBuilder();
		
		String line = null;
		boolean isDbcpService = false;
		while(br.ready()){
			line = br.readLine();
			
			// The opening line goes into sb here and also into serviceBlock below, so the gathered
			// block parses as complete XML.
			if(line.contains(DBCP_SERVICE_OPENING_TAG)){
				sb.append(line);
				sb.append(NEW_LINE);
				isDbcpService = true;
			}
			
			if(isDbcpService){
				serviceBlock.append(line);
				serviceBlock.append(NEW_LINE);
			}else{
				sb.append(line);
				sb.append(NEW_LINE);
			}
			
			if(isDbcpService && line.contains(DBCP_SERVICE_CLOSING_TAG)){
				isDbcpService = false;
				// If parsing fails, replaceIdPw returns the block unchanged, so the original
				// values are written back.
				line = replaceIdPw(serviceBlock.toString());
				// the opening line was already written above, so skip it
				sb.append(line.substring(line.indexOf(NEW_LINE)+1));
				sb.append(NEW_LINE);
			}
		}
		
		String newXml = sb.toString();
		
		br.close();
		fr.close();
		
		
		FileWriter fw = new FileWriter(saveFile);
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(newXml, 0, newXml.length());

		bw.flush();
		bw.close();
		fw.close();
	}

	
	/**
	 * XPushConfig - DBCPService 블럭의 username과 password를 조회해서 암호화 한 후 XML 문자열로 반환하는 메소드
	 * 
	 * @param str
	 * @return String 
	 */
	private String replaceIdPw(String str) {
		XPushXmlDocument doc = null;
		
		try {
			doc = XPushXmlDocument.build(new StringReader(str));
			Element elem = null;
			
			// The block must contain elements whose name attributes are username, password and
			// isEncrypted; each lookup result is used without a null check.
			elem = doc.retrieveElementByAttribute("name", "username");
			String temp = elem.getText();
			UserInfoEncryptor encryptor = getEncryptor();
			String password = getPassword();
			
			// Both values use the key held by this object, which must match the key
			// DBCPService.createPool later uses to decrypt.
			elem.setText(encryptor.encrypt(temp, password));
			
			elem = doc.retrieveElementByAttribute("name", "password");
			temp = elem.getText();
			elem.setText(encryptor.encrypt(temp, password));
			
			// The existing isEncrypted value is not checked, so running the tool again encrypts
			// already encrypted values a second time.
			elem = doc.retrieveElementByAttribute("name", "isEncrypted");
			elem.setText("true");
			
			return doc.toXmlString();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return str;
	}

	
	/**
	 * With no argument the fixed default key is used, one argument becomes the key, and more than
	 * one prints usage and exits.
	 */
	public static void main(String[] args) {
		String encryptKey = null;
		
		if(args.length == 0){
			encryptKey = "encrypt";
		}else if(args.length == 1){
			encryptKey = args[0];
		}else{
			System.out.println("arguments: [encrypt.key]");
			return;
		}
		
		String xpushHome = System.getProperty("xpush.home");
		// The config path becomes <xpush.home>/conf/xpush_config.xml.
		xpushHome = xpushHome + File.separator + "conf" + File.separator;
		
		String configFilename = xpushHome + "xpush_config.xml";
		
		System.out.println("X-PUSH Config File: "+configFilename);
		
		XPushXmlDocument srcDoc = null;
		
		try{
			File config = new File(configFilename);
			
			if(!config.exists()){
				System.out.println("No such file: "+configFilename);
 				return;
			}
			
			srcDoc = XPushXmlDocument.build(config);
		}catch(JDOMException jde){
			jde.printStackTrace();
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
			
		// The encryptor class name is taken from the element whose name attribute is
		// UserInfoEncryptorClassName in the same config file.
		Element e = srcDoc.retrieveElementByAttribute("name", "UserInfoEncryptorClassName");
		String userInfoEncryptorClassName = e.getText();
		
		System.out.println("UserInfoEncryptorClassName: " + userInfoEncryptorClassName);
		
		Class<?> encryptorClass = null;
		
		try {
			encryptorClass = Thread.currentThread().getContextClassLoader().loadClass(userInfoEncryptorClassName);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} 

		UserInfoEncryptor encryptor = null;
		
		try {
			// The class needs a public no-arg constructor and must implement UserInfoEncryptor.
			encryptor = (UserInfoEncryptor) encryptorClass.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		
		DbcpUserInfoEncryptor dbcpUserInfoEncryptor = new DbcpUserInfoEncryptor();
		
		try {
			dbcpUserInfoEncryptor.setEncryptor(encryptor);
			dbcpUserInfoEncryptor.setPassword(encryptKey);
			System.out.println("Encrypt with encrypt key: "+encryptKey);
			// The single-argument overload rewrites the config file in place.
			dbcpUserInfoEncryptor.encryptUserInfo(configFilename);
			System.out.println("Encryption has completed.");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserInfoEncryptor getEncryptor() {
		return encryptor;
	}

	public void setEncryptor(UserInfoEncryptor encryptor) {
		this.encryptor = encryptor;
	}
}

/*
 * Rewrites an XML config file so that the Password parameter inside its CertificateService service
 * section is encrypted and that section's IsEncrypted parameter reads true. The file is scanned as
 * text line by line: lines outside the section are copied as they are, while the section's lines
 * are collected, parsed as a small XML document by replaceIdPw, edited, and spliced back in place.
 * main drives it from the command line: it finds conf/xpush_config.xml under the xpush.home system
 * property, reads an encryptor class name from that file, creates that class reflectively, and
 * rewrites the file in place. Callers using the class directly must call setEncryptor and
 * setPassword before any encryptUserInfo overload, because replaceIdPw reads both fields.
 */
package com.alvavia.xpush.service.webPush;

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

public class CertificatesPasswordEncryptor {
	
	private final static String CERTIFICATE_SERVICE_OPENING_TAG = "<service name=\"CertificateService\"";
	private final static String CERTIFICATE_SERVICE_CLOSING_TAG = "</service>";
	
	private final static String NEW_LINE = "\n";
	
	/**
	 * Key handed to the encryptor as its second argument, not the certificate password itself;
	 * main fills it from the command line or the default encrypt.
	 */
	private String password;
	private UserInfoEncryptor encryptor;
	
	public void encryptUserInfo(String givenFilePath) throws IOException {
		encryptUserInfo(new File(givenFilePath));
	}
	
	public void encryptUserInfo(String givenFilePath, String encryptedFilePath) throws IOException {
		encryptUserInfo(new File(givenFilePath), new File(encryptedFilePath));
	}
	
	/**
	 * Overwrites the file in place, which works because the two-file overload holds the whole
	 * result in memory and closes the reader before it opens the writer.
	 */
	public void encryptUserInfo(File file) throws IOException {
		encryptUserInfo(file, file);
	}
	
	public void encryptUserInfo(File src, File encrypted) throws IOException {
		FileReader reader = new FileReader(src);
		BufferedReader bufReader = new BufferedReader(reader);
		
		StringBuilder fileDataBuilder = new StringBuilder();
		StringBuilder tempDataBuilder = new StringBuilder();
		
		// seek is true from the line containing the CertificateService opening tag through the
		// next line containing a closing service tag. For lines <services>, <service
		// name="CertificateService">, <param name="Password">x</param>, </service>: the first goes
		// only to fileDataBuilder, the opening line goes to both builders, the last two go only to
		// tempDataBuilder, and at </service> the rewritten section is appended.
		boolean seek = false;
		while (bufReader.ready()) {
			String line = bufReader.readLine();
			if (line.contains(CERTIFICATE_SERVICE_OPENING_TAG)) {
				fileDataBuilder.append(line);
				fileDataBuilder.append(NEW_LINE);
				seek = true;
			}
			
			if (seek) {
				tempDataBuilder.append(line);
				tempDataBuilder.append(NEW_LINE);
			} else {
				fileDataBuilder.append(line);
				fileDataBuilder.append(NEW_LINE);
			}
			
			if (seek && line.contains(CERTIFICATE_SERVICE_CLOSING_TAG)) {
				seek = false;

				String idPwSection = replaceIdPw(tempDataBuilder.toString());
				// The first line of the returned text is skipped because the opening-tag line was
				// already appended when the section began; when replaceIdPw falls back to the
				// unchanged section, that first line is exactly the opening line.
				fileDataBuilder.append(idPwSection.substring(idPwSection.indexOf("\n")+1));
				fileDataBuilder.append(NEW_LINE);
			}
		}
		
		String updatedFileData = fileDataBuilder.toString();
		
		bufReader.close();
		reader.close();
		
		FileWriter fw = new FileWriter(encrypted);
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(updatedFileData, 0, updatedFileData.length());
		bw.flush();
		bw.close();
		fw.close();
	}
	
	/**
	 * Parses the collected section as one XML document, encrypts the text of the element whose
	 * name attribute is Password with the configured encryptor and key, and sets the text of the
	 * IsEncrypted element to true. On a parse or read error it prints the trace and returns the
	 * section unchanged, so the file keeps the plain password.
	 */
	private String replaceIdPw(String certificateSection) {
		try {
			XPushXmlDocument doc = XPushXmlDocument.build(new StringReader(certificateSection));
			
			Element element = doc.retrieveElementByAttribute("name", "Password");
			String passwordValue = element.getText();
			element.setText(getEncryptor().encrypt(passwordValue, this.getPassword()));
			
			Element IsEncryptedElement = doc.retrieveElementByAttribute("name", "IsEncrypted");
			IsEncryptedElement.setText("true");
			
			return doc.toXmlString();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return certificateSection;
	}
	
	
	public static void main(String args[]) {
		
		// No argument selects the default key encrypt; more than one argument prints usage and
		// returns without touching the file.
		String encryptKey = null;
		if (args.length == 0) {
			encryptKey = "encrypt";
		} else if (args.length == 1) {
			encryptKey = args[0];
		} else {
			System.out.println("arguments: [encrypt.key]");
			return;
		}
		
		String xpushHome = System.getProperty("xpush.home");
		String xpushConfigPath = xpushHome + File.separator + "conf" + File.separator;
		String xpushConfigFile = "xpush_config.xml";
		
		final String givenFilePath = xpushConfigPath + xpushConfigFile;
		System.out.println("X-PUSH Config File: " + givenFilePath);
		
		String className = retrieveEncryptorClassName(givenFilePath);
		UserInfoEncryptor encryptor = loadEncryptorClass(className);
		
		CertificatesPasswordEncryptor configurer = new CertificatesPasswordEncryptor();
		try {
			configurer.setEncryptor(encryptor);
			configurer.setPassword(encryptKey);
			System.out.println("Encrypt with encrypt key: " + encryptKey);
			
			configurer.encryptUserInfo(givenFilePath);
			
			System.out.println("Encryption has completed.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints a message and returns null when the config file does not exist; otherwise returns the
	 * text of the element whose name attribute is CertificatesPasswordEncryptorClassName.
	 */
	private static String retrieveEncryptorClassName(String fileFullPath) {
		XPushXmlDocument doc = null;
		try {
			File file = new File(fileFullPath);
			if (!file.exists()) {
				System.out.println("No such file: " + fileFullPath);
				return null;
			}
			doc = XPushXmlDocument.build(file);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Element chosenElement = doc.retrieveElementByAttribute("name", "CertificatesPasswordEncryptorClassName");
		System.out.println("element: " + chosenElement);
		
		String className = chosenElement.getText();
		System.out.println("CertificatesPasswordEncryptorClassName: " + className);
		
		return className;
	}
	
	/**
	 * Loads the named class through the current thread's context class loader and creates it with
	 * its accessible no-argument constructor; the class must implement UserInfoEncryptor. A lookup
	 * or creation failure prints the trace and leaves the result null.
	 */
	private static UserInfoEncryptor loadEncryptorClass(String className) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		
		Class<?> encryptorCls = null;
		try {
			encryptorCls = classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		UserInfoEncryptor encryptor = null;
		try {
			encryptor = (UserInfoEncryptor) encryptorCls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return encryptor;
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

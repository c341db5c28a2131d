/*
 * Handles recover files under the xpush.home system property. It creates the recover and
 * recover_fail directories, lists .dat files, writes a marshalled message to a new file and reads
 * a file back as bytes. File names join the action string, a formatted timestamp and a
 * process-wide counter, so two files written at the same formatted time still differ.
 */
package com.alvavia.xpush.service.recover;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.repository.MarshallMessage;
import com.alvavia.xpush.service.repository.util.DateUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class RecoverFile {

	private Logger logger = ServiceManagerFactory.getLogger();
	int MSG_ACTION_TYPE_SIZE = 4;
	int MSG_VALUE_LENGTH = 4;

	public static final String RECOVERY_FILE_EXT = ".dat";
	public static final String RECOVERR_PATH = "/recover";
	public static final String RECOVERR_FAIL_PATH = "/recover_fail";

	/**
	 * Read once per instance; if the property is unset, string concatenation makes every path
	 * start with the text null.
	 */
	final String xpushHome = System.getProperty("xpush.home");
	FileFilter filter = new RecoverFilenameFilter();
	private static final ReentrantLock lock = new ReentrantLock();

	public static AtomicInteger atomicInt = new AtomicInteger();

	/**
	 * After release the filter is null, and File.listFiles with a null filter returns every entry,
	 * not only .dat files.
	 */
	public void release() {
		filter = null;
	}

	public File getRecoverDirectory() {
		String dir = xpushHome + RECOVERR_PATH;
		return new File(dir);
	}

	public File getRecoverFailDirectory() {
		String dir = xpushHome + RECOVERR_FAIL_PATH;
		return new File(dir);
	}

	public void makeRecoverDirectory() {
		File dir = getRecoverDirectory();
		if (!dir.exists()) {
			// mkdir creates only the last path level, so the xpush.home directory itself must
			// already exist; the boolean result is not checked.
			dir.mkdir();
		}
	}

	public void makeRecoverFailDirectory() {
		File dir = getRecoverFailDirectory();
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	class RecoverFilenameFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			return pathname.getName().endsWith(RECOVERY_FILE_EXT);
		}
	}

	/**
	 * Returns null when the directory does not exist or cannot be listed, and an empty array when
	 * it holds no .dat file; callers treat both as empty.
	 */
	public File[] getListFilesFromRecoverDirectory() {
		File dir = getRecoverDirectory();
		File[] files = null;
		if (dir.exists()) {
			files = dir.listFiles(filter);
		}
		return files;
	}

	/**
	 * Writes the marshalled message as one file named after its action. IO failures are logged and
	 * swallowed, so the caller gets no signal that the message was not stored.
	 */
	public void makeRecoverFile(XPMessageData msg) {

		String fileName = getFileName(msg.getActionString(msg.getAction()));
		File of = new File(fileName);
		try {

			FileOutputStream fos = new FileOutputStream(of);
			byte[] marshMsg = new MarshallMessage().marshallingMessage(msg).getBytes();
			fos.write(marshMsg);
			fos.flush();
			fos.close();

			logger.write("ERROR", "Make File Done : Message ID =" + msg.getMessageId() + " File Name =" + fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logger.write("ERROR", "Make File Failed : Message ID =" + msg.getMessageId() + " File Name =" + fileName, e);
		} catch (IOException e) {
			e.printStackTrace();
			logger.write("ERROR", "Make File Failed : Message ID =" + msg.getMessageId() + " File Name =" + fileName, e);
		}
	}

	/**
	 * Entries that are not PublishableMessage are skipped; every other entry becomes one file
	 * through makeRecoverFile.
	 */
	public void makeRecoverFiles(List msgList) {
		PublishableMessage msg = null;
		XPMessageData data = null;
		MarshallMessage marshall = new MarshallMessage();
		for (int i = 0; i < msgList.size(); i++) {
			if (msgList.get(i) instanceof PublishableMessage) {
				msg = (PublishableMessage)msgList.get(i);
				data = msg.getData();
				marshall.marshallingMessage(data);
				makeRecoverFile(data);
			}
		}

	}

	/**
	 * Reads the whole file into an array sized from its length. Returns null when the file is
	 * missing, reading fails, or fewer bytes arrive than the length promised.
	 */
	public byte[] readRecoverFile(File file) {

		byte bMessage[] = null;
		try {
			FileInputStream is = new FileInputStream(file);

			long fileSize = file.length();
			bMessage = new byte[(int)fileSize];
			int readSize = IOUtil.read(is, bMessage, 0, (int)fileSize);

			is.close();

			if (readSize != fileSize) {
				return null;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return bMessage;
	}

	/**
	 * Static and synchronized, so the counter suffix is unique across all instances in this JVM;
	 * since the counter is never reset, equal timestamp strings still give different names.
	 */
	public static synchronized String generateFileName() {
		long cTimeMillis = System.currentTimeMillis();
		String strCTimeMillis = DateUtil.getDateTimeString(cTimeMillis);
		return strCTimeMillis + "_" + atomicInt.incrementAndGet();
	}

	public String getFileName(String topicType) {
		// With xpush.home /opt/xp, type T, timestamp string S and counter 7, the result is
		// /opt/xp/recover/T_S_7.dat.
		return xpushHome + RECOVERR_PATH + "/" + topicType + "_" + generateFileName() + RECOVERY_FILE_EXT;
	}

	private void writeFieldToFile(ByteBuffer buffer, byte[] field) {
		buffer.put(field);
		buffer.putInt(field.length);
	}

	public FileFilter getFilter() {
		return filter;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

}

/*
 * Reacts to the recover directory watcher. A newly created file asks RecoverService to start
 * recovery, and a deleted file stops recovery once no matching file remains. Other directory and
 * lifecycle events are ignored.
 */
package com.alvavia.xpush.service.recover;

import java.io.File;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class RecoverDirMonitorListener implements FileAlterationListener {

	RecoverService recoverMan;

	public RecoverDirMonitorListener(RecoverService manager) {
		recoverMan = manager;
	}

	public void onDirectoryChange(File directory) {

	}

	public void onFileChange(File file) {

	}

	public void onDirectoryCreate(File directory) {
	}

	public void onDirectoryDelete(File directory) {
	}

	public void onFileCreate(File file) {
		// startRecover returns early when recovery is already working, so repeated creations do
		// not restart it.
		ServiceManagerFactory.getLogger().write("DEBUG", getClass().getName() + " onFileCreate() " + "fileName=" + file.getName());
		// 회복작업이 중지된 상태인지 확인하고 그렇다면 회복작업을 시작한다.
		recoverMan.startRecover();
	}

	public void onFileDelete(File file) {
		// recover 디렉터리가 빈 경우 중지시킨다.
		File[] files = recoverMan.getRecoverFile().getListFilesFromRecoverDirectory();
		// A missing directory (null) counts as empty.
		if (files == null || files.length == 0)
			recoverMan.stopRecover();
	}

	public void onStart(FileAlterationObserver observer) {
	}

	public void onStop(FileAlterationObserver observer) {
	}

}

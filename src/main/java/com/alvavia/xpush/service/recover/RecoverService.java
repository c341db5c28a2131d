/*
 * Nimbus service that drives recovery of messages saved as files. On start it makes the recover
 * directories, gives a ScheduledRecover the period, the fail count and the three repository queue
 * services, polls the recover directory every second, and starts recovery at once if .dat files
 * already exist. recoverState makes repeated startRecover or stopRecover calls no-ops, and the
 * directory listener calls them as files appear and vanish. Stopping halts recovery and the
 * monitor; destroying releases the schedule and the file helper.
 */
package com.alvavia.xpush.service.recover;

import com.alvavia.xpush.service.repository.RepositoryQueueService;

import java.io.File;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.log.Logger;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class RecoverService extends ServiceBase {

	private Logger logger;

	/**
	 * Defaults to 3. This value and recoverPeriod reach the schedule only in startService, so
	 * setter calls after that have no effect until the next start.
	 */
	private long recoverFailCount = 3;
	private long recoverPeriod;

	/**
	 * Each queue service is looked up by name in startService; a name left null leaves its service
	 * null.
	 */
	private ServiceName insertMsgQueueServiceName = null;
	private RepositoryQueueService insertMsgQueueService = null;
	private ServiceName updateMsgQueueServiceName = null;
	private RepositoryQueueService updateMsgQueueService = null;
	private ServiceName selectMsgQueueServiceName = null;
	private RepositoryQueueService selectMsgQueueService = null;

	public static final int STATE_WAIT = 0;
	public static final int STATE_WORKING = 1;

	/**
	 * Holds STATE_WAIT or STATE_WORKING and changes only in startRecover and stopRecover.
	 */
	private int recoverState = STATE_WAIT;

	ScheduledRecover schedule;

	RecoverFile recoverFile;

	FileAlterationObserver observer;
	FileAlterationMonitor monitor;
	RecoverDirMonitorListener listener;

	/**
	 * Poll interval in milliseconds for the directory monitor.
	 */
	private Long FILE_OBSERVER_INTERVAL = 1000l;

	public void createService() throws Exception {
	}

	/**
	 * Order matters. The schedule and file helper must exist before the directory and value steps
	 * use them. Queue services must be looked up before setReference passes them on. The monitor
	 * starts before the initial check, so files that arrive later still trigger recovery.
	 */
	public void startService() throws Exception {
		this.logger = getLogger();
		this.schedule = new ScheduledRecover();
		this.recoverFile = new RecoverFile();

		checkRecoverDirectory();
		checkRecoverFailDirectory();
		setValue();
		refService();
		setReference();
		startMornitorRecoverDirectory();

		checkStartRecover();
	}

	public void stopService() throws Exception {
		stopRecover();
		stopMornitorRecoverDirectory();
	}

	/**
	 * release dereferences schedule and recoverFile, so startService must have run first.
	 */
	public void destroyService() throws Exception {
		release();
	}

	private void refService() {
		if (insertMsgQueueServiceName != null) {
			insertMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(insertMsgQueueServiceName);
		}
		if (updateMsgQueueServiceName != null) {
			updateMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(updateMsgQueueServiceName);
		}
		if (selectMsgQueueServiceName != null) {
			selectMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(selectMsgQueueServiceName);
		}
	}

	private void setReference() {
		schedule.setInsertMsgQueueService(insertMsgQueueService);
		schedule.setSelectMsgQueueService(selectMsgQueueService);
		schedule.setUpdateMsgQueueService(updateMsgQueueService);
	}

	private void setValue() {
		schedule.setPeriod(recoverPeriod);
		schedule.setRecoverFailCount(recoverFailCount);
	}

	private void checkRecoverDirectory() {
		recoverFile.makeRecoverDirectory();
	}

	private void checkRecoverFailDirectory() {
		recoverFile.makeRecoverFailDirectory();
	}

	/**
	 * startService 실행시 recover Directory에 파일이 있는지 확인하고 맞다면 recover 작업을 시작함.
	 */
	public void checkStartRecover() {

		File[] files = recoverFile.getListFilesFromRecoverDirectory();
		if (files != null && files.length > 0) {
			startRecover();
		}
	}

	/**
	 * RecoverService가 종료될때 사용한 메모리를 해제한다.
	 */
	public void release() {
		schedule.release();
		recoverFile.release();
		recoverFile = null;
	}

	public void startMornitorRecoverDirectory() {

		File directory = recoverFile.getRecoverDirectory();
		// The observer uses the .dat filter, so only matching files raise create and delete
		// events.
		this.observer = new FileAlterationObserver(directory, recoverFile.getFilter());
		this.monitor = new FileAlterationMonitor(FILE_OBSERVER_INTERVAL);
		this.listener = new RecoverDirMonitorListener(this);
		this.observer.addListener(listener);
		this.monitor.addObserver(observer);

		// A start failure is only printed; recovery then begins only through checkStartRecover or
		// direct calls.
		try {
			this.monitor.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stopMornitorRecoverDirectory() {

		// Null checks let this run when monitoring never started; the fields are cleared
		// afterwards in either case.
		try {

			if (this.monitor != null) {
				this.monitor.stop();
				this.monitor.removeObserver(observer);
			}
			if (this.observer != null) {
				this.observer.removeListener(listener);
				this.observer.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		listener = null;
		monitor = null;
		observer = null;
	}

	/**
	 * Recover 상태를 working으로 바꾸고 Schedule 작업을 시작한다.
	 */
	public void startRecover() {

		// Recovery starts only from STATE_WAIT and only when the insert queue state is not 1;
		// otherwise the call is ignored.
		if (recoverState == STATE_WORKING)
			return;
		if (insertMsgQueueService.getQueueState() == 1) {
			return;
		}
		recoverState = STATE_WORKING;
		schedule.startRecover();
	}

	/**
	 * Recover 상태를 wait으로 바꾸고 Schedule 작업을 종료한다.
	 */
	public void stopRecover() {
		// Only a working recovery is stopped; the schedule is stopped after the state is already
		// set to wait.
		if (recoverState == STATE_WAIT)
			return;
		recoverState = STATE_WAIT;
		schedule.stopRecover();
	}

	public RecoverFile getRecoverFile() {
		return recoverFile;
	}

	public void setRecoverFile(RecoverFile recoverFile) {
		this.recoverFile = recoverFile;
	}

	public ServiceName getInsertMsgQueueServiceName() {
		return insertMsgQueueServiceName;
	}

	public void setInsertMsgQueueServiceName(ServiceName insertMsgQueueServiceName) {
		this.insertMsgQueueServiceName = insertMsgQueueServiceName;
	}

	public ServiceName getUpdateMsgQueueServiceName() {
		return updateMsgQueueServiceName;
	}

	public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName) {
		this.updateMsgQueueServiceName = updateMsgQueueServiceName;
	}

	public ServiceName getSelectMsgQueueServiceName() {
		return selectMsgQueueServiceName;
	}

	public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName) {
		this.selectMsgQueueServiceName = selectMsgQueueServiceName;
	}

	public ScheduledRecover getSchedule() {
		return schedule;
	}

	public void setSchedule(ScheduledRecover schedule) {
		this.schedule = schedule;
	}

	public int getRecoverState() {
		return recoverState;
	}

	public void setRecoverPeriod(long period) {
		this.recoverPeriod = period;
	}

	public long getRecoverFailCount() {
		return recoverFailCount;
	}

	public void setRecoverFailCount(long recoverFailCount) {
		this.recoverFailCount = recoverFailCount;
	}
}

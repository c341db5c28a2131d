/*
 * Runs one RecoverToDBFromFile task on a single-thread scheduler at a fixed rate. The service
 * setters pass straight through to the task. Period and fail limit are copied into the task only
 * inside startRecover, so they must be set before it. The same period is both the interval between
 * runs and the minimum file age the task requires.
 */
package com.alvavia.xpush.service.recover;

import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.RepositoryQueueService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledRecover {
	
	/**
	 * One thread means runs never overlap; a run that overruns delays the next start.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    
    private ScheduledFuture<?> recoverHandle;

    
    RecoverToDBFromFile		recoverTask;
    /**
     * Defaults: 1 ms first delay, 10 s period, fail limit 1000.
     */
    long 					initialDelay	= 1;
	long 					period		    = 10*1000;
    long recoverFailCount = 1000;
	
    public ScheduledRecover()
	{
		recoverTask = new RecoverToDBFromFile();
	}
    
    public void startRecover() 
    {

    	recoverTask.setPeriod(period);
    	recoverTask.setRecoverFailCount(recoverFailCount);
    	
        recoverHandle =
        		scheduler.scheduleAtFixedRate(recoverTask, initialDelay, period, TimeUnit.MILLISECONDS);

    }
    
    public void stopRecover()
    {
    	// Interrupts a run in progress. A prior startRecover is required; otherwise the handle is
    	// null and this throws NullPointerException.
    	recoverHandle.cancel(true);
    	recoverHandle = null;
    }
    
    public void release()
    {
    	// With the default executor policy the periodic task stops after shutdown, and the
    	// scheduler cannot be restarted.
    	scheduler.shutdown();
    }
    	
    public long getInitialDelay() {
		return initialDelay;
	}

	public void setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}


	public long getRecoverFailCount() {
		return recoverFailCount;
	}

	public void setRecoverFailCount(long recoverFailCount) {
		this.recoverFailCount = recoverFailCount;
	}
	public void setDbcpService(DBCPService dbcpService) {
		this.recoverTask.setDbcpService( dbcpService);
		
	}

	public void setInsertMsgQueueService(RepositoryQueueService insertMsgQueuq) {
		this.recoverTask.setInsertMsgQueueService(insertMsgQueuq);
	}

	public void setUpdateMsgQueueService(RepositoryQueueService updateMsgQueueService) {
		this.recoverTask.setUpdateMsgQueueService(updateMsgQueueService);
	}

	public void setSelectMsgQueueService(RepositoryQueueService selectMsgQueueService) {
		this.recoverTask.setSelectMsgQueueService(selectMsgQueueService);
	}

	/**
	 * Prints the name, the local time of lastModified as yyyyMMddHHmmss, and the raw milliseconds
	 * to standard output.
	 */
	private void pringDate(File file)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(file.lastModified());
		String createTime = df.format(c.getTime());
		System.out.println("   File date:" + file.getName() +" ," + createTime + " -" + file.lastModified());
	}

}

/*
 * Runs a cron4j Scheduler as a Nimbus service. setTaskCollector must be called before start.
 * startService creates a fresh Scheduler, registers the collector and starts it, and stopService
 * stops that scheduler. createService and destroyService do nothing.
 */
package com.alvavia.xpush.service.schedule;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.TaskCollector;

import jp.ossc.nimbus.core.ServiceBase;

public class CronTabScheduleService extends ServiceBase {

	TaskCollector taskCollector;
	Scheduler scheduler;
	
	@Override
	public void createService () throws Exception {
		
	}
	@Override
	public void startService () throws Exception {
		getLogger().write("INFO", getServiceName() + " is started");
		scheduler = new Scheduler ();
		scheduler.addTaskCollector(taskCollector);
		scheduler.start ();
	}
	@Override
	public void stopService () throws Exception {
		// Depends on startService having run, because that is where the scheduler is created.
		scheduler.stop ();
	}
	@Override
	public void destroyService () throws Exception {
		
	}
	
	public TaskCollector getTaskCollector () {
		return taskCollector;
	}
	public void setTaskCollector (TaskCollector _taskCollector) {
		taskCollector = _taskCollector;
	}

}

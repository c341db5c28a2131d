/*
 * Applies the same blocking retry as Policy: a rejected task is logged, then put on the executor
 * queue once space frees. If interrupted while waiting, the stack trace is printed and the task is
 * not queued.
 */
package com.alvavia.xpush.fw.service.publish;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import jp.ossc.nimbus.service.log.Logger;

class PolicyAUTH implements RejectedExecutionHandler{
	Logger logger = null;
	public void rejectedExecution(Runnable r,ThreadPoolExecutor executor){
		logger.write("DEBUG", "publisher : control threadpool full.");
		try {
			executor.getQueue().put(r);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setLogger(Logger logger){
		this.logger = logger;
	}
}

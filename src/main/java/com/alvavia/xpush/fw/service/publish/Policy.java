/*
 * Handles tasks a ThreadPoolExecutor rejects by logging at DEBUG, then blocking until the pool's
 * queue accepts the task. setLogger must run first because logger is used unchecked.
 */
package com.alvavia.xpush.fw.service.publish;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import jp.ossc.nimbus.service.log.Logger;

class Policy implements RejectedExecutionHandler{
	Logger logger = null;
	public void rejectedExecution(Runnable r,ThreadPoolExecutor executor){
		logger.write("DEBUG", "publisher : Container Threadpool Full.");
		try {
			executor.getQueue().put(r);
		} catch (InterruptedException ie) {
		}
	}
	public void setLogger(Logger logger){
		this.logger = logger;
	}
}

/*
 * Rejection handler for a ThreadPoolExecutor. It logs a warning naming the pool and its active
 * thread count, then blocks until the rejected task fits in the executor's work queue instead of
 * dropping it. setLogger must be called first, since logger starts as null.
 */
package com.alvavia.xpush.service.repository;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import jp.ossc.nimbus.service.log.Logger;

class PolicyExecution implements RejectedExecutionHandler
{
	Logger logger = null;
	String name = null;
	
	public PolicyExecution(String name )
	{
		this.name = name;
	}
	
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		
		String message = (name!=null) ?  name+" RepositoryService threadpool full." : "RepositoryService threadpool full.";
		message = message + "(" + executor.getActiveCount() + ")";
		logger.write("WARN","publisher : "+message);
		
		try {
			// Blocks the submitting thread; if interrupted, the task is lost and a trace is
			// printed.
			executor.getQueue().put(r);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

}

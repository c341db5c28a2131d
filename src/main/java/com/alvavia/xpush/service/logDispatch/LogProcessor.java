package com.alvavia.xpush.service.logDispatch;

/**
 * Receives each log line handed on by LogDispatcherService
 * (register it with LogDispatcherService.register).
 */
public interface LogProcessor {

	/**
	 * @param line the formatted log line "[date][LEVEL]message"
	 *             (a stack trace follows on the next lines)
	 */
	void processLog(String line);
}

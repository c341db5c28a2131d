package com.alvavia.xpush.service.logDispatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ossc.nimbus.service.writer.AbstractWriterService;
import jp.ossc.nimbus.service.writer.WritableRecord;

/**
 * Log writer (the Log service's "LogDispatcher", records in its PriorityRange)
 * that hands each log line to every registered LogProcessor.
 */
public class LogDispatcherService extends AbstractWriterService {

	private static final long serialVersionUID = 1L;

	private static final List<LogProcessor> processors = new CopyOnWriteArrayList<LogProcessor>();

	public static void register(LogProcessor processor) {
		processors.add(processor);
	}

	@Override
	public void write(WritableRecord record) {
		String line = record.toString();
		for (LogProcessor processor : processors) {
			try {
				processor.processLog(line);
			} catch (RuntimeException e) {
				// not logged: the record would come back to this writer
				e.printStackTrace();
			}
		}
	}
}

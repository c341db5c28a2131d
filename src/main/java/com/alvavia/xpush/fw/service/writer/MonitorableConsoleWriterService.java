/*
 * Console log writer that also copies each written record into a MonitorableStream, which other
 * code gets through getMonitorableStream to watch the same output.
 */
package com.alvavia.xpush.fw.service.writer;

import com.alvavia.xpush.fw.service.monitor.MonitorableStreamProvider;
import com.alvavia.xpush.service.monitor.MonitorableStream;

import jp.ossc.nimbus.service.writer.ConsoleWriterService;
import jp.ossc.nimbus.service.writer.WritableRecord;

/**
 * Record logs on console
 * 
 *
 */
public class MonitorableConsoleWriterService extends ConsoleWriterService implements MonitorableStreamProvider{

	private MonitorableStream monitorableStream = new MonitorableStream();
	
	@Override
	public void write(WritableRecord record) {
		super.write(record);
		// This runs after the console write, so a record reaches the stream only if super.write
		// returns normally.
		monitorableStream.println(new StringBuffer(record.toString()));
	}

	@Override
	public MonitorableStream getMonitorableStream() {

		return monitorableStream;
	}

}

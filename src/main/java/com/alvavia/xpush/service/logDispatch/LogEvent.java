package com.alvavia.xpush.service.logDispatch;

/**
 * One log line split into its date, level and message (see LogParser).
 */
public class LogEvent {

	private final String date;
	private final String level;
	private final String message;

	public LogEvent(String date, String level, String message) {
		this.date = date;
		this.level = level;
		this.message = message;
	}

	@Override
	public String toString() {
		return "LogEvent [date=" + date + ", level=" + level + ", message=" + message + "]";
	}
}

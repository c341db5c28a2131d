package com.alvavia.xpush.service.logDispatch;

/**
 * Parses a log line "[date][LEVEL]message" into a LogEvent.
 */
public class LogParser {

	/**
	 * @return the event; a line not of the form "[date][LEVEL]..." gives date and level null
	 *         and the whole line as message; null for null
	 */
	public static LogEvent ParseLogIntoLogEvent(String line) {
		if (line == null) {
			return null;
		}
		int dateEnd = line.startsWith("[") ? line.indexOf(']') : -1;
		if (dateEnd > 0 && line.startsWith("[", dateEnd + 1)) {
			int levelEnd = line.indexOf(']', dateEnd + 2);
			if (levelEnd > 0) {
				return new LogEvent(line.substring(1, dateEnd), line.substring(dateEnd + 2, levelEnd),
						line.substring(levelEnd + 1));
			}
		}
		return new LogEvent(null, null, line);
	}
}

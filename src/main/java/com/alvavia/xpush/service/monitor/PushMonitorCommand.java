package com.alvavia.xpush.service.monitor;

/**
 * 모니터 콘솔에서 입력된 명령 한 줄.
 * 명령어(TYPE 값)와 그 뒤에 공백으로 구분된 파라미터로 이루어진다.
 * 예) "push CPDT 1001 1001 5800" : 명령어 "push", 파라미터 [CPDT, 1001, 1001, 5800]
 *
 * PushMonitorCommandFactory 에서 생성한다.
 */
public class PushMonitorCommand {

	/**
	 * 명령어. 콘솔에 입력하는 단어 그대로이다.
	 */
	public static class TYPE {
		public static final String HELP             = "help";
		public static final String QUIT             = "quit";
		public static final String SHOW_STATUS      = "show status";
		public static final String RESET_STATUS     = "reset status";
		public static final String SHOW_TRACE       = "show trace";
		public static final String STOP_TRACE       = "stop trace";
		public static final String STOP_TRACE_SHORT = ".";
		public static final String SHUTDOWN         = "shutdown";
		public static final String PUSH             = "push";
		public static final String ADD_TOPICS       = "add topics";
		public static final String ADD_TOPIC        = "add topic";
		public static final String DEL_TOPIC        = "del topic";
		public static final String SEARCH_TOPIC     = "search topic";
	}

	private String commandType;
	private String[] parameters;

	PushMonitorCommand(String commandType, String[] parameters) {
		this.commandType = commandType;
		this.parameters = parameters;
	}

	/**
	 * @return 명령어 (TYPE 값)
	 */
	public String getCommandType() {
		return commandType;
	}

	/**
	 * @return 명령어 뒤의 파라미터들
	 */
	public String[] getParameters() {
		return parameters;
	}

	/**
	 * @param index 파라미터 순서 (0부터)
	 * @return 해당 파라미터, 없으면 null
	 */
	public String getParameter(int index) {
		if (index < 0 || index >= parameters.length) {
			return null;
		}
		return parameters[index];
	}
}

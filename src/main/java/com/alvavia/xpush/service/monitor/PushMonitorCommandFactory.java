package com.alvavia.xpush.service.monitor;

import java.io.UnsupportedEncodingException;

/**
 * 모니터 콘솔 입력 한 줄을 PushMonitorCommand 로 변환한다.
 *
 * 입력은 공백으로 구분하며, 앞의 단어들이 명령어(대소문자 무시), 나머지가 파라미터이다.
 * 위쪽 화살표 키(ESC [ A)만 입력하면 직전 명령을 다시 실행한다.
 */
public class PushMonitorCommandFactory {

	/** 직전 명령 반복 입력 (커서 위 키) */
	private static final String REPEAT_LAST_COMMAND = "\u001b[A";

	private static final String[] COMMANDS = {
		PushMonitorCommand.TYPE.HELP,
		PushMonitorCommand.TYPE.QUIT,
		PushMonitorCommand.TYPE.SHOW_STATUS,
		PushMonitorCommand.TYPE.RESET_STATUS,
		PushMonitorCommand.TYPE.SHOW_TRACE,
		PushMonitorCommand.TYPE.STOP_TRACE,
		PushMonitorCommand.TYPE.STOP_TRACE_SHORT,
		PushMonitorCommand.TYPE.SHUTDOWN,
		PushMonitorCommand.TYPE.PUSH,
		PushMonitorCommand.TYPE.ADD_TOPICS,
		PushMonitorCommand.TYPE.ADD_TOPIC,
		PushMonitorCommand.TYPE.DEL_TOPIC,
		PushMonitorCommand.TYPE.SEARCH_TOPIC
	};

	/** 명령별 필수 파라미터 수 (push MessageType MessageId, add/del/search 의 대상) */
	private static final int[] REQUIRED_PARAMETERS = {
		0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 1, 1
	};

	/**
	 * @param line 입력 한 줄 (줄바꿈 제외)
	 * @param charsetName 입력 문자셋, null 이면 기본 문자셋
	 * @return 명령, 알 수 없는 입력이면 null
	 * @throws UnsupportedEncodingException 지원하지 않는 문자셋
	 */
	public static PushMonitorCommand parseCommand(byte[] line, String charsetName) throws UnsupportedEncodingException {
		return parseCommand(line, null, charsetName);
	}

	/**
	 * @param line 입력 한 줄 (줄바꿈 제외)
	 * @param lastCommand 직전에 실행한 명령, 없으면 null
	 * @param charsetName 입력 문자셋, null 이면 기본 문자셋
	 * @return 명령, 알 수 없는 입력이면 null
	 * @throws UnsupportedEncodingException 지원하지 않는 문자셋
	 */
	public static PushMonitorCommand parseCommand(byte[] line, PushMonitorCommand lastCommand, String charsetName) throws UnsupportedEncodingException {
		if (line == null) {
			return null;
		}
		String input = charsetName == null ? new String(line) : new String(line, charsetName);

		if (REPEAT_LAST_COMMAND.equals(input)) {
			return lastCommand;
		}
		input = input.trim();
		if (input.length() == 0) {
			return null;
		}

		String[] tokens = input.split("\\s+");
		for (int i = 0; i < COMMANDS.length; i++) {
			String[] words = COMMANDS[i].split(" ");
			if (tokens.length < words.length) {
				continue;
			}
			boolean matched = true;
			for (int j = 0; j < words.length; j++) {
				if (!words[j].equalsIgnoreCase(tokens[j])) {
					matched = false;
					break;
				}
			}
			if (!matched) {
				continue;
			}

			String[] parameters = new String[tokens.length - words.length];
			System.arraycopy(tokens, words.length, parameters, 0, parameters.length);
			if (parameters.length < REQUIRED_PARAMETERS[i]) {
				return null;
			}
			return new PushMonitorCommand(COMMANDS[i], parameters);
		}
		return null;
	}
}

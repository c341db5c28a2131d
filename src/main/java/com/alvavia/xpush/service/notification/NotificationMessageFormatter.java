/*
 * Applies formatter-wide settings to notification payloads: a prefix, a postfix, each pair in the
 * parameter map, and a count taken from the parameter list. The Notification overload formats a
 * duplicate, not the caller's message. Payloads reported too big are replaced by the summarizer's
 * result.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationMessageFormatter {
	private NotificationMessageSummarizer summarizer;

	private String prefix;

	private String postfix;


	private List<String> paramlist;

	private Map<String, String> paramMap;

	public Notification format(Notification msg) {
		Notification cloned = msg.duplicate();
		cloned.setPayload(format(cloned.getPayload()));
		return cloned;
	}

	/**
	 * Changes the given payload in place and returns it unless it is too big; the size check runs
	 * after the parameters are added, so they count toward it.
	 */
	public NotificationPayload format(NotificationPayload payload) {
		payload.setPrefix(getPrefix());
		payload.setPostfix(getPostfix());
		for (Map.Entry<String, String> entry : getParamMap().entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			
			payload.addParam(key, value);
		}
		// The count comes from the key list filled by addParam(key), not from the map copied
		// above; two such calls plus one mapped pair give "2".
		payload.setNParam(String.valueOf(getParamlist().size()));

		if (payload.isTooBig()) {
			return getSummarizer().summarize(payload);
		}
		return payload;
	}

	public NotificationMessageSummarizer getSummarizer() {
		// A null summarizer, including one passed to setSummarizer, becomes a new default instance
		// on first use.
		if (this.summarizer == null) {
			this.summarizer = new NotificationMessageSummarizer();
		}
		return this.summarizer;
	}

	public void setSummarizer(
			NotificationMessageSummarizer summerizer) {
		this.summarizer = summerizer;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public void addParam(String key) {
		this.getParamlist().add(key);
	}

	public void addParam(String key, String value) {
		this.getParamMap().put(key, value);
	}

	public List<String> getParamlist() {
		if (paramlist == null ){
			paramlist = new ArrayList<String>();
		}
		return paramlist;
	}

	public void setParamlist(List<String> paramlist) {
		this.paramlist = paramlist;
	}

	public Map<String, String> getParamMap() {
		if (paramMap == null) {
			paramMap = new HashMap<String, String>();
		}
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}
	
}

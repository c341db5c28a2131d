/*
 * Event carrying only its source, inherited from EventObject, which rejects a null source.
 */
package com.alvavia.xpush.message;

import java.util.EventObject;

public class XPMessageEvent extends EventObject {

	public XPMessageEvent(Object source) {
		super(source);
	}

}

/*
 * Loads message record definitions from Properties into the Nimbus message record factory. Each
 * property becomes one definition line, "name," followed by its value, and is handed to putDefRec.
 */
package com.alvavia.xpush.fw.service.log;

import java.util.Iterator;
import java.util.Properties;

import jp.ossc.nimbus.service.message.MessageRecordParseException;

public class MessageRecordFactoryService extends
		jp.ossc.nimbus.service.message.MessageRecordFactoryService {
	public void setMessageDefines(Properties messageDefines) throws IllegalArgumentException{
		Iterator it = messageDefines.keySet().iterator();
		while(it.hasNext()){
			String name = (String)it.next();
			String defString = messageDefines.getProperty(name);
			// A parse failure is rethrown unchecked and stops the loop, so definitions added
			// before the bad one remain registered.
			try{
				putDefRec(name+","+defString);
			}catch(MessageRecordParseException mrpe){
				throw new IllegalArgumentException(mrpe);
			}
		}
	}
}

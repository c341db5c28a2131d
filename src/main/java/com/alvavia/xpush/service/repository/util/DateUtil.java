/*
 * Formats instants in the default time zone as compact digit strings: 14 digits for
 * yyyyMMddHHmmss, or 17 when milliseconds are appended. A new SimpleDateFormat is created on every
 * call, so no formatter is shared between threads.
 */
package com.alvavia.xpush.service.repository.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {
    public static String getDateTime(){
    	Calendar cal = Calendar.getInstance();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");    	
    	return sdf.format(cal.getTime());
    }
    
    public static String getDateTimeString(long millitime){  	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); 
    	// The epoch-millisecond value is boxed, and SimpleDateFormat formats a Number as that
    	// instant.
    	return sdf.format(new Long(millitime));
    }
    
    public static String getDateTimeMili(long millitime){  	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
    	return sdf.format(new Long(millitime));
    }
}

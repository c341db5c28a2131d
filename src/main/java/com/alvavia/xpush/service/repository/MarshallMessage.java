/*
 * Converts XPMessageData to and from flat length-prefixed text, using getters and setters found
 * through ClassInfo reflection. A message is a 3-digit field count followed, per field, by a
 * 4-digit name length, the name, a 4-digit value length and the value. The byteFields list is
 * nested in the same layout by marshallingMsgField. Only enum, String, long and the byteFields
 * List are written; other members are skipped. Lengths count chars, and bytes are turned into text
 * with the platform default charset.
 */
package com.alvavia.xpush.service.repository;

import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.repository.util.ClassInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class MarshallMessage {
	Logger logger = ServiceManagerFactory.getLogger();
	/**
	 * These widths cap a message at 999 fields and a value at 9999 chars; intToFixLenDecimalString
	 * throws beyond that.
	 */
	public static final int FIELD_COUNT_LEN = 3;
	public static final int FIELD_SIZE_LEN = 4;
	public String marshallingMessage(XPMessageData xPMessageData) {
		int classFieldCount = 0;

		ClassInfo classInfo = ClassInfo.getInstance( xPMessageData.getClass());
		Iterator<String> it = classInfo.getMembers().iterator();
		
		StringBuffer marshallBuffer = new StringBuffer();
		
		
		Object memberValue = null;
		String stringValue = "";
		while( it.hasNext()) {
			memberValue = null;
			
			String memberName = it.next();
			Class typeClass = classInfo.getFieldType(memberName); 
			Method method = classInfo.getGetterMethod(memberName);
			
			if ( method !=null )
			{
				try{					
					memberValue = method.invoke(xPMessageData);

					// Null values are skipped and not counted, so they keep the object's default
					// after unmarshalling.
					if (memberValue != null && typeClass!=null ) 
					{
						logger.write("DEBUG","memberName="+memberName+" : "+ memberValue +"   typeClass="+typeClass + " methodName=" +method.getName() + " isEnum="+typeClass.isEnum());

						if (typeClass.isEnum())
						{
							stringValue = memberValue.toString();
						}
						else if ( typeClass.getName().equals("java.lang.String") )
						{
							stringValue = (String)memberValue;
						}
						else if ( typeClass.getName().equals("java.util.List") )
						{
							if (memberName.equals("byteFields")){
								stringValue = marshallingMsgField((List<byte[]>)memberValue);
							}
							else
							{
								// Lists other than byteFields are left out; the branch at 394
								// drops every other type in the same way.
								continue;
							}
						}
						else if ( typeClass.getName().equals("long") )
						{
							stringValue = memberValue.toString();
						}
						else
						{
							continue;
						}

						logger.write("DEBUG","   memberName ="+ memberName+" dataValue="+stringValue);
						// A String member x with value ab appends 0001x0002ab.
						appendSizeString(marshallBuffer, memberName, FIELD_SIZE_LEN);
						appendSizeString(marshallBuffer, stringValue, FIELD_SIZE_LEN);
						classFieldCount++;
					}					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}	
			}
		}
		
		// The count is known only after the loop, so it is inserted at the front; two fields give
		// the prefix 002.
		marshallBuffer.insert(0,intToFixLenDecimalString(classFieldCount, FIELD_COUNT_LEN));
		
		return marshallBuffer.toString();
	}


	public XPMessageData unmarshallingMessage(String data )
	{
		// Null or empty input yields null.
		if ( data ==null || data.length() <= 0) {
			return null;
		}
		
		Method method		   = null;
		XPMessageData xpushMessageData = null;
		StringBuffer messageBuf = new StringBuffer(data);
											
		// Reflection errors are logged and the partly filled object is returned. Bad digits
		// (NumberFormatException) and bad enum names are IllegalArgumentException and are caught
		// too. An out-of-range substring throws StringIndexOutOfBoundsException to the caller.
		try
		{
			Class<?> dataClass = Class.forName("com.alvavia.xpush.message.XPMessageData");
			ClassInfo classInfo = ClassInfo.getInstance( dataClass);	


			
			xpushMessageData = (XPMessageData)dataClass.newInstance();
			
			int bufferPos = 0;
			// The start argument is evaluated before the += in the end argument, so this reads
			// chars 0 to 2 and leaves bufferPos at 3.
			int fieldCount = Integer.parseInt(messageBuf.substring(bufferPos, bufferPos+=FIELD_COUNT_LEN));
			
			String memberName = "";
			int memberValueLen = 0;
			String memberValue = "";
			
			for (int i=0;i<fieldCount;i++ )
			{
				// The first argument moves past the 4 length digits, and the second parses those
				// digits and moves past the name. From position 3 in 0020001x0002ab, bufferPos
				// becomes 7, length 1 is read, bufferPos becomes 8, and the name is x.
				memberName = messageBuf.substring(bufferPos+=FIELD_SIZE_LEN, bufferPos+=Integer.parseInt(messageBuf.substring(bufferPos-FIELD_SIZE_LEN,bufferPos)));
				memberValue = messageBuf.substring(bufferPos+=FIELD_SIZE_LEN, bufferPos+=Integer.parseInt(messageBuf.substring(bufferPos-FIELD_SIZE_LEN,bufferPos)));
				
				method = classInfo.getSetterMethod(memberName);
				Class<?> typeClass = classInfo.getFieldType(memberName); 
				logger.write("DEBUG","memberName="+memberName+" : "+ memberValue +"   typeClass="+typeClass + " methodName=" +method.getName() + " isEnum="+typeClass.isEnum());
				if (method != null && memberValue !=null )
				{
					if (typeClass.isEnum())
					{
						// Only the enum member named action is restored; other enum members are
						// ignored. valueOf needs the written text to equal a constant's name.
						if ( memberName.equals("action"))
						{
							method.invoke(xpushMessageData, Enum.valueOf((Class<Enum>)typeClass, memberValue));
						}
					}
					else if ( typeClass.getName().equals("java.lang.String") )
					{
						method.invoke(xpushMessageData, memberValue);
					}
					else if ( typeClass.getName().equals("long") )
					{
						method.invoke(xpushMessageData, Long.parseLong(memberValue));
					}
					else if ( typeClass.getName().equals("java.util.List"))	
					{
						if (memberName.equals("byteFields")){
							List<byte[]> list = unmarshallingMsgField(memberValue);
							method.invoke(xpushMessageData, list);
						}
					}
				}
			}
			
			
		}
		catch(ClassNotFoundException e)
		{
			logger.write("ERROR",e);
		} catch (InstantiationException e) {
			logger.write("ERROR",e);
		} catch (IllegalAccessException e) {
			logger.write("ERROR",e);
		} catch (IllegalArgumentException e) {
			logger.write("ERROR",e);
		} catch (InvocationTargetException e) {
			logger.write("ERROR",e);
		}
		
		return xpushMessageData;		
	}
	
	/**
	 * Two arrays holding ab and c give 0020002ab0001c. A null list throws NullPointerException.
	 */
	public String marshallingMsgField(List<byte[]> msgFieldbyte) {

		if ( msgFieldbyte == null )
		{
			throw new NullPointerException();
		}
		
		StringBuffer marshallBuffer = new StringBuffer();
		marshallBuffer.append(intToFixLenDecimalString(msgFieldbyte.size(), FIELD_COUNT_LEN));
		
		for ( byte[] field : msgFieldbyte )
		{
			appendSizeString(marshallBuffer, new String(field),FIELD_SIZE_LEN);
		}
		
		return marshallBuffer.toString();
	}
	
	private void appendSizeString(StringBuffer intoBuffer, String data , int fieldSizeLen)
	{
		intoBuffer.append(intToFixLenDecimalString(data.length(), fieldSizeLen));
		intoBuffer.append(data);
	}
	
	/**
	 * Reverses marshallingMsgField using the same position arithmetic as unmarshallingMessage.
	 * getBytes uses the platform default charset.
	 */
	public List<byte[]> unmarshallingMsgField( String data ) {
		List<byte[]> result = new ArrayList<byte[]>();
		String  fieldData= "";
		int fieldLen = 0;
		StringBuffer messageBuf = new StringBuffer(data);
		
		int bufferPos = 0;
		int fieldCount = Integer.parseInt(messageBuf.substring(bufferPos, bufferPos+=FIELD_COUNT_LEN));
		
		for (int i=0;i<fieldCount;i++ )
		{
			fieldData = messageBuf.substring(bufferPos+=FIELD_SIZE_LEN, bufferPos+=Integer.parseInt(messageBuf.substring(bufferPos-FIELD_SIZE_LEN,bufferPos)));
			result.add(fieldData.getBytes());
		}
		
		return result;
	}



    /**
     * Builds the pattern %0<n>d, so 7 with width 3 gives 007. It throws IllegalStateException when
     * the result is longer than the width, for example 1000 with width 3.
     */
    public String intToFixLenDecimalString(int intValue, int fixedLength) {
		Formatter formatter = new Formatter();
		StringBuffer sb = new StringBuffer();
		sb.append("%0");
		sb.append(String.valueOf(fixedLength));
		sb.append("d");
		formatter.format(sb.toString(), intValue);

		if (formatter.toString().length() > fixedLength) {
			throw new IllegalStateException("value " + intValue + " does not fit in " + fixedLength + " digits");
		}
		return formatter.toString();
    }	
	
    
	/**
	 * Same layout as unmarshallingMsgField, but it returns the fields as Strings, with each
	 * position step written out separately.
	 */
	public List<String> unmarshallingToStringMsgField( String data ) {
		List<String> result = new ArrayList<String>();
		String  fieldData= "";
		int fieldLen = 0;
		StringBuffer messageBuf = new StringBuffer(data);
		
		int bufferPos = 0;
		fieldData = messageBuf.substring(bufferPos, bufferPos+FIELD_COUNT_LEN);
		int fieldCount = Integer.parseInt(fieldData);
		bufferPos += FIELD_COUNT_LEN;

		for (int i=0;i<fieldCount;i++ )
		{
			fieldLen = Integer.parseInt(messageBuf.substring(bufferPos, bufferPos+FIELD_SIZE_LEN));
			bufferPos+= FIELD_SIZE_LEN;

			fieldData = messageBuf.substring(bufferPos, bufferPos+fieldLen);

			bufferPos+= fieldLen;
			result.add(fieldData);
		}
		
		return result;
	}
}

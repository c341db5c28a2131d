/*
 * Turns one SockJS text payload from a web client into an XPMessage for the push server. parse
 * decodes the JSON, reads its Action value and hands the decoded map to the matching makeXPMessage
 * builder, passing the connection's channel to the builders that record the client's remote
 * address. Each builder copies named string values from the map into a new XPMessageData attached
 * to a new XPMessage. When an object-form payload cannot be decoded, parse writes a message frame
 * with Action bad Protocol and Result NG back on the same channel and returns null. The class
 * holds no state, so one instance can serve any number of connections.
 */
package com.alvavia.xpush.service.webPush;

import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.sockjs.message.Frame;
import com.alvavia.xpush.sockjs.message.SockJsMessage;
import com.alvavia.xpush.sockjs.session.SockJsConnection;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SockJsMessageParser {
	
	public XPMessage parse(SockJsConnection conn, String content) throws IOException {
		ByteBuf messageBuf = Unpooled.copiedBuffer(content.getBytes());
        // Empty content yields null and nothing is sent back.
        if (content.length() <= 0) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        // The channel is used both to send the bad Protocol reply and, in several builders, as the
        // source of the remote address stored as the session id.
        Channel ch = conn.getChannel();
        ByteBufInputStream stream = new ByteBufInputStream(messageBuf);

        String[] messages = null;
        // The first byte picks the format: '[' is a JSON array of strings each holding a JSON
        // object, '"' is one JSON string holding an object, and '{' is the object itself, such as
        // {"Action":"KEEP"}. Any other first byte, leading whitespace included, ends in an
        // IOException.
        if (messageBuf.getByte(0) == '[') {
            messages = mapper.readValue(stream, String[].class);
        } else if (messageBuf.getByte(0) == '\"') {
            messages = new String[1];
            messages[0] = mapper.readValue(stream, String.class);
        } else if (messageBuf.getByte(0) == '{') {
        	
        	XPMessage io =null;
        	
        	HashMap data=null;
			try {
				// The object form is parsed from content rather than from stream, and the stream
				// is only closed in finally; every parse, mapping or read failure sends the reply
				// frame and returns null.
				data = new ObjectMapper().readValue(content, HashMap.class);
				 
			} catch (JsonParseException  e) { 
				 // The reply body is HashMap.toString text such as {Result=NG, Action=bad
				 // Protocol}, with entries in the map's iteration order, not JSON.
				 data= new HashMap();
					data.put("Action", "bad Protocol");
					data.put("Result", "NG");
				 SockJsMessage message = new SockJsMessage(data.toString());
				ch.writeAndFlush(Frame.messageFrame(message));
				 return null;
			} catch (JsonMappingException  e) {
				data= new HashMap();
				data.put("Action", "bad Protocol");
				data.put("Result", "NG");
				SockJsMessage message = new SockJsMessage(data.toString());
				ch.writeAndFlush(Frame.messageFrame(message));
				return null;
			}catch (IOException e) {
				 data= new HashMap();
				data.put("Action", "bad Protocol");
				data.put("Result", "NG");
				SockJsMessage message = new SockJsMessage(data.toString());
				ch.writeAndFlush(Frame.messageFrame(message));
				return null;
			}finally  {
			    stream.close();   
			}
		   
		    // Action selects the builder below; each builder reads its own keys from the same map.
		    String ACTION = (String)data.get("Action");
		  
		    
			
		    if(ACTION.equals("AUTH")){
		    	io = makeXPMessageAUTH(data);
		    }else if(ACTION.equals("ADDF")){
		    	io = makeXPMessageADDF(data);
		    }else if(ACTION.equals("DELF")){
		    	io = makeXPMessageDELF(data);
		    }else if(ACTION.equals("REQD")){
		    	io = makeXPMessageREQD(data,ch);
		    }else if(ACTION.equals("RECT")){
		    	io = makeXPMessageRECT(data);
		    }else if(ACTION.equals("ACKN")){
		    	io = makeXPMessageACKN(data);
		    }else if(ACTION.equals("ADUI")){
		    	io = makeXPMessageADUI(data,ch);
		    }else if(ACTION.equals("UNUI")){
		    	io = makeXPMessageUNUI(data,ch);
		    }else if(ACTION.equals("MSGC")){
		    	io = makeXPMessageMSGC(data,ch);
		    }else if(ACTION.equals("RGST")){
		    	io = makeXPMessageRGST(data,ch);
		    }else if(ACTION.equals("UNRG")){
		    	io = makeXPMessageUNRG(data,ch);
		    }else if(ACTION.equals("KEEP")){ 
	    	   
	    	   // KEEP and BYEC carry no data beyond the action.
	    	   io = new XPMessage();
	    	   io.setAction(Constants.Action.KEEP);
	    	   io.setAction(Constants.ACTION_KEEP_STRING); 
	       }else if(ACTION.equals("BYEC")){
	    	 
	    	   io = new XPMessage();
	    	   io.setAction(Constants.Action.BYEC);
	    	   io.setAction(Constants.ACTION_BYEC_STRING); 
	       }else{    	   
	    	   // An unlisted action prints etc and leaves io null, so null is returned.
	    	   System.out.println("etc");
	       }
		    stream.close();
            
            return io;
        } else {
            stream.close();
            throw new IOException("Expected message as string or string[]");
        }
		
        
        // Each entry is decoded as a JSON object, but the return inside the loop means only
        // messages[0] produces a result; an empty array skips the loop and reaches the final
        // return null.
        for(String message : messages){
        	
        	HashMap data=null;
        	SockJsMessage message2=null;
			try {
			    // Only JsonParseException gets the bad Protocol reply here; a
			    // JsonMappingException, which codehaus Jackson derives from IOException,
			    // propagates out of parse instead.
			    data = new ObjectMapper().readValue(message, HashMap.class);
			} catch (JsonParseException  e) {
			    data= new HashMap();
				data.put("Action", "bad Protocol");
				data.put("Result", "NG");
				message2 = new SockJsMessage(data.toString());
				 Frame.MessageFrame bad = Frame.messageFrame(message2);
				ch.pipeline().writeAndFlush(bad);
				 return null;
			}
    	  
	        String ACTION = (String)data.get("Action");
	        
	        XPMessage io =null;
	
			
	        if(ACTION.equals("AUTH")){
	        	io = makeXPMessageAUTH(data);
	        }else if(ACTION.equals("ADDF")){
	        	io = makeXPMessageADDF(data);
	        }else if(ACTION.equals("DELF")){
	        	io = makeXPMessageDELF(data);
	        }else if(ACTION.equals("REQD")){
	        	io = makeXPMessageREQD(data,ch);
	        }else if(ACTION.equals("RECT")){
	        	io = makeXPMessageRECT(data);
	        }else if(ACTION.equals("ACKN")){
	        	io = makeXPMessageACKN(data);
	        }else if(ACTION.equals("ADUI")){
	        	io = makeXPMessageADUI(data,ch);
	        }else if(ACTION.equals("UNUI")){
	        	io = makeXPMessageUNUI(data,ch);
	        }else if(ACTION.equals("MSGC")){
	        	io = makeXPMessageMSGC(data,ch);
	        }else if(ACTION.equals("RGST")){
	        	io = makeXPMessageRGST(data,ch);
	        }else if(ACTION.equals("UNRG")){
	        	io = makeXPMessageUNRG(data,ch);
	        }else if(ACTION.equals("KEEP")){ 
        	   
        	   io = new XPMessage();
        	   io.setAction(Constants.Action.KEEP);
        	   io.setAction(Constants.ACTION_KEEP_STRING); 
	       }else if(ACTION.equals("BYEC")){
	    	 
	    	   io = new XPMessage();
	    	   io.setAction(Constants.Action.BYEC);
	    	   io.setAction(Constants.ACTION_BYEC_STRING); 
	       }else{    	   
	    	   System.out.println("etc");
	       }

	       return io;
	   }
       return null;
    }
	
	/**
	 * Reads the keys ID and PW, unlike the other builders which use UserID, and adds them as data
	 * fields in that order: user id, then password.
	 */
	public XPMessage makeXPMessageAUTH(HashMap<String,Object> ObjData){
		String UserId = (String)ObjData.get("ID");
	    String PW = (String)ObjData.get("PW");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.AUTH);
	    io.setAction(Constants.ACTION_AUTH_STRING);
	    XPMessageData data = new XPMessageData();
	    data.addField(UserId);
	    data.addField(PW);
	    
	    io.addData(data);
	    
	    return io;
	} 
	
	/**
	 * Topic type and id are stored both as properties and as the two data fields, type first; a
	 * missing key is read as null.
	 */
	public XPMessage makeXPMessageADDF(HashMap<String,Object> ObjData){
		String TopicType = (String)ObjData.get("TopicType");
	    String TopicId = (String)ObjData.get("TopicId");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.ADDF);
	    io.setAction(Constants.ACTION_ADDF_STRING);
	    XPMessageData data = new XPMessageData();
	    data.setTopicType(TopicType);
	    data.setTopicId(TopicId);
	    data.addField(TopicType);
	    data.addField(TopicId);
	    
	    io.addData(data);
	    
	    return io;
	}
	
	/**
	 * Same layout as ADDF under the DELF action.
	 */
	public XPMessage makeXPMessageDELF(HashMap<String,Object> ObjData){
		String TopicType = (String)ObjData.get("TopicType");
	    String TopicId = (String)ObjData.get("TopicId");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.DELF);
	    io.setAction(Constants.ACTION_DELF_STRING);
	    XPMessageData data = new XPMessageData();
	    data.setTopicType(TopicType);
	    data.setTopicId(TopicId);
	    data.addField(TopicType);
	    data.addField(TopicId);
	    
	    io.addData(data);
	    
	    return io;
	}
	
	/**
	 * Reads UserID, TopicType and TopicId and records the channel's remote address text as the
	 * session id. For {"UserID":"u1","TopicType":"T","TopicId":"7"} the data fields are T then 7,
	 * and the topic map holds T mapped to the one-element set {7}.
	 */
	public XPMessage makeXPMessageREQD(HashMap<String,Object> ObjData,Channel ch ){
		String UserId = (String)ObjData.get("UserID");
	    String TopicType = (String)ObjData.get("TopicType");
	    String TopicId = (String)ObjData.get("TopicId");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.REQD);
	    io.setAction(Constants.ACTION_REQD_STRING);
	    XPMessageData data = new XPMessageData();
	    data.initTopicTypeIdMap();
	    data.setAction(Constants.Action.REQD);
	    data.setSessionId(ch.remoteAddress().toString());
	    data.setUserId(UserId);
	    data.setTopicType(TopicType);
	    data.setTopicId(TopicId);
	    data.addField(TopicType);
	    data.addField(TopicId);
	    
	    Set<String> reqDestSet = new HashSet<String>();
	    reqDestSet.add(TopicId);
	    data.setTopicTypeIdMap(TopicType, reqDestSet);
	    
	    io.addData(data);
	    
	    return io;
	}
	
	/**
	 * RECT and ACKN carry only the user id and message id as properties; no data fields are added.
	 */
	public XPMessage makeXPMessageRECT(HashMap<String,Object> ObjData ){
		String UserId = (String)ObjData.get("UserID");
	    String MessageID = (String)ObjData.get("MessageID");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.RECT);
	    io.setAction(Constants.ACTION_RECT_STRING);
	    XPMessageData data = new XPMessageData();
	    data.setUserId(UserId);
	    data.setMessageId(MessageID);
	    

	    io.addData(data);
	    
	    return io;
	}
	/**
	 * Identical to RECT apart from the action.
	 */
	public XPMessage makeXPMessageACKN(HashMap<String,Object> ObjData ){
		String UserId = (String)ObjData.get("UserID");
	    String MessageID = (String)ObjData.get("MessageID");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.ACKN);
	    io.setAction(Constants.ACTION_ACKN_STRING);
	    XPMessageData data = new XPMessageData();
	    data.setUserId(UserId);
	    data.setMessageId(MessageID);
	    

	    io.addData(data);
	    
	    return io;
	}

	/**
	 * Like REQD, but the data fields begin with the user id: for UserID u1, TopicType T and
	 * TopicId 7 they are u1, T, 7, and the topic map again holds T mapped to {7}.
	 */
	public XPMessage makeXPMessageADUI(HashMap<String,Object> ObjData ,Channel ch){
		String UserId = (String)ObjData.get("UserID");
	    String TopicType = (String)ObjData.get("TopicType");
	    String TopicId = (String)ObjData.get("TopicId");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.ADUI);
	    io.setAction(Constants.ACTION_ADUI_STRING);
	    XPMessageData data = new XPMessageData();
	    data.initTopicTypeIdMap();
	    data.setAction(Constants.Action.ADUI);
	    data.setSessionId(ch.remoteAddress().toString());
	    data.setUserId(UserId);
	    data.setTopicType(TopicType);
	    data.setTopicId(TopicId);
	    data.addField(UserId); 
	    data.addField(TopicType);
	    data.addField(TopicId);
	    
	    Set<String> reqDestSet = new HashSet<String>();
	    reqDestSet.add(TopicId);
	    data.setTopicTypeIdMap(TopicType, reqDestSet);
	    
	    io.addData(data);
	    
	    return io;
	}
	
	/**
	 * Same as ADUI under the UNUI action.
	 */
	public XPMessage makeXPMessageUNUI(HashMap<String,Object> ObjData ,Channel ch){
		String UserId = (String)ObjData.get("UserID");
	    String TopicType = (String)ObjData.get("TopicType");
	    String TopicId = (String)ObjData.get("TopicId");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.UNUI);
	    io.setAction(Constants.ACTION_UNUI_STRING);
	    XPMessageData data = new XPMessageData();
	    data.initTopicTypeIdMap();
	    data.setAction(Constants.Action.UNUI);
	    data.setSessionId(ch.remoteAddress().toString());
	    data.setUserId(UserId);
	    data.setTopicType(TopicType);
	    data.setTopicId(TopicId);
	    data.addField(UserId); 
	    data.addField(TopicType);
	    data.addField(TopicId);
	    
	    Set<String> reqDestSet = new HashSet<String>();
	    reqDestSet.add(TopicId);
	    data.setTopicTypeIdMap(TopicType, reqDestSet);
	    
	    io.addData(data);
	    
	    return io;
	}
	/**
	 * Same as ADUI under the MSGC action.
	 */
	public XPMessage makeXPMessageMSGC(HashMap<String,Object> ObjData ,Channel ch){
		String UserId = (String)ObjData.get("UserID");
	    String TopicType = (String)ObjData.get("TopicType");
	    String TopicId = (String)ObjData.get("TopicId");
	    
	    XPMessage io = new XPMessage();
	    io.setAction(Constants.Action.MSGC);
	    io.setAction(Constants.ACTION_MSGC_STRING);
	    XPMessageData data = new XPMessageData();
	    data.initTopicTypeIdMap();
	    data.setAction(Constants.Action.MSGC);
	    data.setSessionId(ch.remoteAddress().toString());
	    data.setUserId(UserId);
	    data.setTopicType(TopicType);
	    data.setTopicId(TopicId);
	    data.addField(UserId); 
	    data.addField(TopicType);
	    data.addField(TopicId);
	    
	    Set<String> reqDestSet = new HashSet<String>();
	    reqDestSet.add(TopicId);
	    data.setTopicTypeIdMap(TopicType, reqDestSet);
	    
	    io.addData(data);
	    
	    return io;
	}
	
	/**
	 * Registers a device: the user id is stored as the topic type and DeviceToken as the topic id,
	 * while OS and OS_version are the only data fields. The topic map is initialised but given no
	 * entry.
	 */
	public XPMessage makeXPMessageRGST(HashMap<String,Object> ObjData ,Channel ch){
		String UserId = (String)ObjData.get("UserID");
		String Token = (String)ObjData.get("DeviceToken");
		String Os = (String)ObjData.get("OS");
		String Os_version = (String)ObjData.get("OS_version");
		
		XPMessage  io = new XPMessage();
		io.setAction(Constants.Action.RGST);
		io.setAction(Constants.ACTION_RGST_STRING);
		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();
		data.setAction(Constants.Action.RGST);
		data.setSessionId(ch.remoteAddress().toString());
		
		data.setUserId(UserId);
		data.setTopicType(UserId);
		data.setTopicId(Token);
		
	    data.addField(Os); 
	    data.addField(Os_version);
		
		io.addData(data);

		return io;
		
	}
	
	/**
	 * Mirror of RGST under the UNRG action, reading the same four keys into the same places.
	 */
	public XPMessage makeXPMessageUNRG(HashMap<String,Object> ObjData ,Channel ch){
		 

		String UserId1 = (String)ObjData.get("UserID");
		String Token1 = (String)ObjData.get("DeviceToken");
		String Os1 = (String)ObjData.get("OS");
		String Os_version1 = (String)ObjData.get("OS_version");
		
		XPMessage  io = new XPMessage();
		io.setAction(Constants.Action.UNRG);
		io.setAction(Constants.ACTION_UNRG_STRING);
		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();
		data.setAction(Constants.Action.UNRG);
		data.setSessionId(ch.remoteAddress().toString());
		
		data.setUserId(UserId1);
		data.setTopicType(UserId1);
		data.setTopicId(Token1);
		
	    data.addField(Os1); 
	    data.addField(Os_version1);
	                
		io.addData(data);

		return io;
	}
}

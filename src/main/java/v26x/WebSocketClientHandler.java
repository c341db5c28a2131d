/*
 * Drives a WebSocket client session that speaks a SockJS-framed JSON protocol. Netty calls
 * handlerAdded to create the handshake promise, channelActive to start the handshake, and
 * channelRead0 first to finish it and then for every later frame. When the server sends the SockJS
 * open frame, the handler sends an AUTH request with the stored credentials. An AUTH reply
 * triggers keep-alive and a fixed set of ADDF topic subscriptions, and each ADDF reply leads to a
 * REQD request. Outgoing requests are maps serialized to JSON, wrapped in a SockJsMessage and a
 * Frame message frame, and written to the channel, while replies are printed to standard output.
 */
package v26x;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {
	
	/**
	 * Performs the HTTP upgrade; channelRead0 checks it to tell whether an incoming message is
	 * still the handshake response.
	 */
	private final WebSocketClientHandshaker handshaker;
	/**
	 * Created in handlerAdded, completed in channelRead0 once the handshake finishes, or failed in
	 * exceptionCaught; callers wait on it through handshakeFuture().
	 */
	private ChannelPromise handshakeFuture;
	/**
	 * Credentials sent in the AUTH request; UserID is also put into REQD, ACKN and RECT requests.
	 */
	String UserID = null;
	String PW = null;
	
	/**
	 * Shared mapper that channelRead0 uses to parse the outer SockJS array of message strings.
	 */
	static private final ObjectMapper mapper = new ObjectMapper();
	
	
    public WebSocketClientHandler(WebSocketClientHandshaker handshaker, String ID, String PASSWORD) {
        this.handshaker = handshaker;
    	this.UserID = ID;
    	this.PW = PASSWORD;
    }

    /**
     * Returns null until handlerAdded has run, so read it only after the handler has been added to
     * a pipeline.
     */
    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Starts the upgrade as soon as the connection is up; the server's reply is consumed by
        // the first channelRead0 call.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        System.out.println("WebSocket Client disconnected!");
    }

	/**
	 * Prints the server's reply to a topic subscription; fields absent from the map print as null.
	 */
	public void reportADDF(HashMap<String, Object> msg) {
		String Result    = (String) msg.get("Result");
		String TopicType = (String) msg.get("TopicType");
		String TopicId   = (String) msg.get("TopicId");		
		System.out.println("ADDF : " + Result + ", TopicType:" + TopicType+ ", TopicId:" + TopicId );
	}
	
	public void reportREQD(HashMap<String, Object> msg) {
		String Result    = (String) msg.get("Result");
		String TopicType = (String) msg.get("TopicType");
		String TopicId   = (String) msg.get("TopicId");
		String UserID    = (String) msg.get("UserID");		
		System.out.println("REQD : " + Result + ", UserID:" + UserID + ", TopicType:" + TopicType+ ", TopicId:" + TopicId );
	}

	public void reportRECT(HashMap<String, Object> msg) {
		String Result    = (String) msg.get("Result");
		String MessageID = (String) msg.get("MessageID");
		System.out.println("RECT : " + Result + ", MessageID:" + MessageID );
	}
	
	/**
	 * Prints a pushed topic message; Message is expected to be a JSON array, which Jackson maps to
	 * a list when reading into an untyped HashMap.
	 */
	public void reportPUSH(HashMap<String, Object> msg) {
		String Result    = (String) msg.get("Result");
		String Action    = (String) msg.get("Action"); 
		String TopicType = (String) msg.get("TopicType");
		String TopicId   = (String) msg.get("TopicId");
		ArrayList<String> Message = (ArrayList) msg.get("Message"); 
		System.out.println("[READ MESSAGE] -> " +
				 "Action:" + Action + ", " +
				"TopicType:" + TopicType  + ", " + 
				"TopicId:" + TopicId + ", " +
				"Message:" + Message.toString() );
	}
	
	/**
	 * Prints a reliable message like reportPUSH, adding its MessageID, which channelRead0 then
	 * acknowledges with ACKN and RECT.
	 */
	public void reportRELI(HashMap<String, Object> msg) {
		String Result    = (String) msg.get("Result");
		String Action    = (String) msg.get("Action"); 
		String MessageID = (String) msg.get("MessageID");
		String TopicType = (String) msg.get("TopicType");
		String TopicId   = (String) msg.get("TopicId");		
		ArrayList<String> Message = (ArrayList) msg.get("Message"); 
		System.out.println("[READ MESSAGE] -> " +
			       "Action:" + Action + ", " +
			    "MessageID:" + MessageID + ", " +
				"TopicType:" + TopicType  + ", " + 
				  "TopicId:" + TopicId + ", " +
				  "Message:" + Message.toString() );
	}

	
	/**
	 * Starts a DoKeep for this context only when the AUTH reply has Result "OK"; any other result
	 * starts nothing.
	 */
	public void doKEEP(ChannelHandlerContext ctx, HashMap<String, Object> msg) {
		
		String Result = (String) msg.get("Result");
		if (Result.equals("OK")) {
			DoKeep keep = new DoKeep(ctx);
			keep.start();
		}
		
	}
	
	
	/**
	 * Builds an AUTH request with keys Action, ID and PW from the stored credentials and writes it
	 * as a SockJS message frame; WebSocketTransportOut can encode such a Frame into a text
	 * WebSocket frame.
	 */
	public void doAUTH(ChannelHandlerContext ctx) {
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("Action", "AUTH");
    	msg.put("ID", this.UserID);
    	msg.put("PW", this.PW);
    	
    	ObjectMapper mapper = new ObjectMapper();
    	SockJsMessage sockJsMessage = null;
        // If serialization throws, the stack trace is printed and sockJsMessage is still null when
        // passed to Frame.messageFrame.
        try {
        	sockJsMessage = new SockJsMessage(mapper.writeValueAsString(msg));
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    	  
		Frame.MessageFrame messageFrame = Frame.messageFrame(sockJsMessage);
		ctx.channel().writeAndFlush(messageFrame);
	}
	
	
	/**
	 * Subscribes to one topic; for example doADDF(ctx, "CPDT", "1001") sends Action ADDF with
	 * TopicType CPDT and TopicId 1001 (key order follows the HashMap).
	 */
	public void doADDF(ChannelHandlerContext ctx, String TopicType, String TopicID) {
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("Action", "ADDF");
    	msg.put("TopicType", TopicType);
    	msg.put("TopicId", TopicID);
	    	
    	ObjectMapper mapper = new ObjectMapper();
    	SockJsMessage sockJsMessage = null;
        try {
        	sockJsMessage = new SockJsMessage(mapper.writeValueAsString(msg));
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    	  
	    Frame.MessageFrame messageFrame = Frame.messageFrame(sockJsMessage);
		ctx.channel().writeAndFlush(messageFrame);
	}
	
	
	/**
	 * Copies TopicType and TopicId from a received ADDF reply into the REQD request, so it names
	 * the same topic the server just confirmed.
	 */
	public void doREQD(ChannelHandlerContext ctx, String UserID, HashMap<String, Object> addfMessage) {
		String TopicType = (String) addfMessage.get("TopicType");
		String TopicId   = (String) addfMessage.get("TopicId");
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("Action", "REQD");
		msg.put("UserID", UserID);
		msg.put("TopicType", TopicType);
		msg.put("TopicId", TopicId);
		
    	ObjectMapper mapper = new ObjectMapper();
    	SockJsMessage sockJsMessage = null;
        try {
			sockJsMessage = new SockJsMessage(mapper.writeValueAsString(msg));
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    	  
	    Frame.MessageFrame messageFrame = Frame.messageFrame(sockJsMessage);
	    ctx.channel().writeAndFlush(messageFrame);
	}
	
	
	/**
	 * Acknowledges one reliable message by its ID for the given user; channelRead0 sends this
	 * right before doRECT for each RELI message.
	 */
	public void doACKN(ChannelHandlerContext ctx, String UserID, String MessageID) {
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("Action", "ACKN");
		msg.put("UserID", UserID);
		msg.put("MessageID", MessageID);		

		ObjectMapper mapper = new ObjectMapper();
    	SockJsMessage sockJsMessage = null;
        try {
			sockJsMessage = new SockJsMessage(mapper.writeValueAsString(msg));
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    	  
	    Frame.MessageFrame messageFrame = Frame.messageFrame(sockJsMessage);
	    ctx.channel().writeAndFlush(messageFrame);
	}
	

	/**
	 * Sends a RECT request for the same message ID; the server's RECT reply is printed by
	 * reportRECT.
	 */
	public void doRECT(ChannelHandlerContext ctx, String UserID, String MessageID) {
		HashMap<String, Object> msg = new HashMap<String, Object>();
		msg.put("Action", "RECT");
		msg.put("UserID", UserID);
		msg.put("MessageID", MessageID);		
		
		ObjectMapper mapper = new ObjectMapper();
    	SockJsMessage sockJsMessage = null;
        try {
			sockJsMessage = new SockJsMessage(mapper.writeValueAsString(msg));
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    	  
        Frame.MessageFrame messageFrame = Frame.messageFrame(sockJsMessage);
	    ctx.channel().writeAndFlush(messageFrame);
	}
	
	
	@Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        // The first inbound message after channelActive is the HTTP upgrade response; finishing it
        // completes handshakeFuture, and nothing else is done with that message.
        if (!this.handshaker.isHandshakeComplete()) {
            this.handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            this.handshakeFuture.setSuccess();
            return;
        }

        // After the handshake only WebSocket frames are expected; a stray HTTP response is thrown
        // as an exception, which Netty routes to exceptionCaught, closing the channel.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException("Unexpected FullHttpResponse (getStatus=" + response.getStatus() +
		            		            ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
        }
        WebSocketFrame frame = (WebSocketFrame) msg;
         
        if (frame instanceof TextWebSocketFrame) {
        	
           TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
    
           String json = textFrame.text();
           
           // SockJS open frame
           if (json.equals("o")) {
        	   // Authentication is sent only in answer to the open frame, so every later request
        	   // waits on the server's AUTH reply.
        	   doAUTH(ctx);
        	   return;
           }
            
           // strip the leading SockJS frame type character
           ByteBuf byteBuf = frame.content();
           // Copies the payload, then shifts it left by one byte so dst2 starts with the JSON
           // after the type letter; for payload a["x"], dst holds 6 bytes and dst2 begins with
           // ["x"].
           byte[] dst = new byte[byteBuf.capacity()];
           byteBuf.readBytes(dst);
           byte[] dst2 = new byte[dst.length];
           for(int i = 1; i < dst.length; i++)
        	   dst2[i - 1] = dst[i];

           String[] m = null;
           // Only array frames (type 'a') are parsed into message strings; any other type leaves m
           // null and the frame is ignored.
           if (dst[0] == 'a')
        	   m = mapper.readValue(dst2, String[].class);
           if (m == null)
        	   return;
           
           // Each array element is itself a JSON object string and is dispatched on its own Action
           // field, independently of the others.
           for (String message : m) {
        	   
               HashMap<String, Object> jsonMsg = null;
               try {
            	   ObjectMapper objectMapper = new ObjectMapper();
            	   // A string that is not valid JSON does not stop the loop: a map with Action
            	   // "bad Protocol" and Result "NG" is written through the pipeline, and the next
            	   // element is handled.
            	   jsonMsg = objectMapper.readValue(message, HashMap.class);
               } catch (JsonParseException e) {
            	 
            	   ObjectMapper objectMapper = new ObjectMapper();

            	   HashMap<String, Object> errorMsg = new HashMap<String, Object>();
            	   errorMsg.put("Action", "bad Protocol");
            	   errorMsg.put("Result", "NG");

            	   SockJsMessage sockJsMessage = new SockJsMessage(errorMsg.toString());
            	   Frame.MessageFrame messageFrame = Frame.messageFrame(sockJsMessage);
            	   ctx.pipeline().writeAndFlush(messageFrame);
            	   
            	   continue;
               }
               
               
               String Action = (String) jsonMsg.get("Action");
               // An AUTH reply starts keep-alive (only when Result is OK), then subscribes to
               // eight fixed topics whatever the result; each subscription's reply returns as an
               // ADDF action.
               if (Action.equals("AUTH")) {
            	   doKEEP(ctx, jsonMsg);
            	   doADDF(ctx, "NOTI", "ALL");
            	   doADDF(ctx, "NOTI", "TOBE");
            	   doADDF(ctx, "OPDT", "ALL");
            	   doADDF(ctx, "CPDT", "1001");
            	   doADDF(ctx, "CPDT", "1002");
            	   doADDF(ctx, "CPDT", "1003");
            	   doADDF(ctx, "CPDT", "1004");
            	   doADDF(ctx, "CPDT", "1005");
               } 
			   else if (Action.equals("ADDF")) {
				   reportADDF(jsonMsg);
				   //request the last reliable messages for the topic.
				   doREQD(ctx, UserID, jsonMsg);
			   } 
			   else if (Action.equals("DELF")) {
			   }
			   else if (Action.equals("REQD")) {
				   reportREQD(jsonMsg);				   
			   }
			   else if (Action.equals("RECT")) {
				   reportRECT(jsonMsg);
			   }
			   else if (Action.equals("ADUI")) {
			   }
			   else if (Action.equals("UNUI")) {
			   }
			   else if (Action.equals("MSGC")) {
			   }
			   else if (Action.equals("RGST")) {
			   }
			   else if (Action.equals("UNRG")) {
			   }
			   else if (Action.equals("KEEP")) {
				   System.out.println("KEEP");
			   }
			   else if (Action.equals("BYEC")) {
				   System.out.println("BYEC");
				   // BYEC ends the session from the server side by closing the channel, which in
				   // turn triggers channelInactive.
				   ctx.channel().close();
			   }
			   else if (Action.equals("PUSH")) {
				   reportPUSH(jsonMsg);
			   } 
			   else if (Action.equals("RELI")) {
				   // Each reliable message is printed, then acknowledged with ACKN and RECT in
				   // that order, using its MessageID and this client's UserID.
				   reportRELI(jsonMsg);
				   String MessageID = (String) jsonMsg.get("MessageID");
				   doACKN(ctx, UserID, MessageID);
				   doRECT(ctx, UserID, MessageID);
			   }
			   else {
				   // Actions without a branch print "etc"; DELF, ADUI, UNUI, MSGC, RGST and UNRG
				   // are matched but do nothing.
				   System.out.println("etc");
			   }
           }
           

        } else if (frame instanceof PongWebSocketFrame) {
            System.out.println("WebSocket Client received pong");
        } else if (frame instanceof CloseWebSocketFrame) {
            System.out.println("WebSocket Client received closing");
            // A close frame from the server closes the channel; this handler sends no close frame
            // back.
            ch.close();
        }
        
    }

    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Fails the handshake promise only while it is still pending, because a promise already
        // completed in channelRead0 cannot be set again.
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        }
        // The channel is closed on any exception, both during and after the handshake.
        ctx.close();
    }    

}

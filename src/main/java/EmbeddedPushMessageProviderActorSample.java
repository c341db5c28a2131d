/*
 * Produces push messages from a background thread. start launches a MessageGeneratorThread that,
 * about once a second, builds an OPDT message for ALL carrying "ALL" and the current time, logs it
 * and passes it to the inherited provideMessage. stop only clears the thread's running flag.
 */
import com.alvavia.xpush.api.EmbeddedMessageProviderActor;
import com.alvavia.xpush.fw.service.provider.PushMessage;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EmbeddedPushMessageProviderActorSample extends EmbeddedMessageProviderActor {
	
	Thread thread = null;
	
	@Override
	public void start() {
		thread = new MessageGeneratorThread();
		thread.start();
	}

	@Override
	public void stop() {
		((MessageGeneratorThread)thread).stopRunning();
	}

    public class MessageGeneratorThread extends Thread {
		/**
		 * The flag is checked once per pass, so after stopRunning the loop ends at the next check,
		 * up to one sleep later.
		 */
		private boolean isRunning = true;
		String charsetName = "utf-8";
		
		public void stopRunning() {
			isRunning = false;
		}
		
		@Override
		public void run() {
			while(isRunning) {
			    try {
                    PushMessage pm = new PushMessage();
                    pm.setCharsetName(charsetName);
                    
                    SimpleDateFormat sf = new SimpleDateFormat ( "HH:mm:ss" );
                    String msg = "PUSHED CURRENT TIME : " + sf.format(new Date());
                    pm.setMessageType("OPDT");
                    pm.setMessageId("ALL");
                    pm.addData("ALL");
                    pm.addData(msg);
                    
                    logger.write("DEBUG", "embedded message provider : message provided");
                    provideMessage(pm);
                    // This paces output to one message per pass plus send time. An interrupt is
                    // logged and the loop goes on, so only stopRunning ends it.
                    sleep(1000);
                } catch (InterruptedException e) {
                    logger.write("ERROR", "embedded message provider : exception occured.", e);
                } catch (UnsupportedEncodingException e) {
                    logger.write("ERROR", "embedded message provider : exception occured.", e);
                }
			}
		}
    }
}

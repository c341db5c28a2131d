/*
 * Acts as both an embedded message provider and a log processor. start launches a background
 * thread that builds a push message holding the current time and passes it to provideMessage once
 * a second, then registers this object with LogDispatcherService so that dispatched log lines
 * reach processLog, which parses each into a LogEvent and prints it. stop clears the thread's
 * running flag and relies on start having set the thread field first.
 */
import com.alvavia.xpush.api.EmbeddedMessageProviderActor;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.service.logDispatch.LogDispatcherService;
import com.alvavia.xpush.service.logDispatch.LogEvent;
import com.alvavia.xpush.service.logDispatch.LogParser;
import com.alvavia.xpush.service.logDispatch.LogProcessor;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogProcessorSample extends EmbeddedMessageProviderActor implements LogProcessor{

	Thread thread = null;
	
	@Override
	public void start()
	{
		
		thread = new MessageGeneratorThread();
		thread.start();
		
		LogDispatcherService.register(this);
	}
	
	@Override
	public void stop()
	{
		((MessageGeneratorThread)thread).stopRunning();
	}
	
	@Override
	public void processLog(String line) {
		
		LogEvent event = LogParser.ParseLogIntoLogEvent(line);
		
		System.out.println(event);
		
	}
	
	public class MessageGeneratorThread extends Thread
	{
		private boolean isRunning = true;
		
		String charsetName = "utf-8";
		
		public void stopRunning()
		{
			isRunning = false;
		}
		
		@Override
		public void run()
		{
			// The flag is checked only at the top of each pass, so after stopRunning the thread
			// can still send one message and sleep up to a second before it ends.
			while(isRunning)
			{
				try
				{
					PushMessage message = new PushMessage();
					
					message.setCharsetName(charsetName);
					
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					
					String msgValue = "PUSHED CURRENT TIME : " + sdf.format(new Date());
					
					message.setMessageType("OPDT");
					message.setMessageId("ALL");
					message.addData("ALL");
					message.addData(msgValue);
					
					logger.write("DEBUG", "embedded message provider : message provided");
					
					provideMessage(message);
					
					// An interrupt during this sleep is logged and the loop continues; only
					// stopRunning ends it.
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

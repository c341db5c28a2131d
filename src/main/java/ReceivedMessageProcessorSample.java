/*
 * Appends one line per received push message to ReceivedMessageList.txt in the working directory,
 * holding the topic type, topic id and each value decoded to text.
 */
import com.alvavia.xpush.api.ReceivedMessageProcessor;
import com.alvavia.xpush.fw.service.provider.PushMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ReceivedMessageProcessorSample implements ReceivedMessageProcessor {

	@Override
	public void receive(PushMessage message) {
		try {

			File msgListFile = new File("./ReceivedMessageList.txt");
			FileWriter fw = new FileWriter(msgListFile, true);
			
			String messageType = message.getTopicType();
			String messageId = message.getTopicId();
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(" Message Type: ").append(messageType).append(" Message ID: ").append(messageId);
			
			String valueStr = null;
			for (byte[] bytes : message.getValueBytesList()) {
				// new String without a charset decodes with the platform default, so non-ASCII
				// values depend on the JVM's settings.
				valueStr = new String(bytes);
				buffer.append(" Value: ").append(valueStr);
			}
			
			buffer.append("\r\n");

			fw.write(buffer.toString());
			fw.close();
			

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

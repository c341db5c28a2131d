/*
 * Records push outcomes in two text files in the working directory. The plain process overload
 * appends a success record with the user id, message type and message id. The overload that also
 * takes an exception appends a failure record with the exception message. Each call opens its file
 * in append mode, writes one record and closes the file.
 */
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.PushedMessageProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class PushedMessageProcessorSample implements PushedMessageProcessor {

	@Override
	public void process(UserProfile profile, String messageType, String messageId, List<byte[]> valueList) {
		try {
			File msgListFile = new File("./SuccessMessageList.txt");
			FileWriter fw = new FileWriter(msgListFile, true);
			
			StringBuffer buffer = new StringBuffer();
			buffer.append("SUCCESS  ").append(" USER ID :").append(profile.getId()).append(" Message Type :")
					.append(messageType).append(" Message ID:").append(messageId).append("\n");
			
			// The record already ends in a newline, so this extra CRLF leaves a blank line between
			// success records.
			buffer.append("\r\n");
		
			fw.append(buffer);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	
	}

	@Override
	public void process(UserProfile profile, String messageType, String messageId, List<byte[]> valueList, Exception ex) {
		try {
			File failedListFile = new File("./FailMessageList.txt");
			FileWriter fw = new FileWriter(failedListFile, true);

			StringBuffer buffer = new StringBuffer();
			// If getMessage returns null, StringBuffer.append writes the text null.
			buffer.append("FAIL  ").append(" USER ID :").append(profile.getId()).append(" Message Type :")
					.append(messageType).append(" Message ID:").append(messageId).append("\n")
					.append("Exception Message :").append(ex.getMessage());
			
			fw.append(buffer);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

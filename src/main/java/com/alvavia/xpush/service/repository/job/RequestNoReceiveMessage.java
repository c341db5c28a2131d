package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.message.XPMessageData;

import java.util.ArrayList;
import java.util.List;

/**
 * A message that carries a list of message IDs, filled from database rows or set directly. The
 * request process uses it to requeue a request together with the IDs still to be sent.
 */
public class RequestNoReceiveMessage extends XPMessageData {

	List<String> msgIDList;

	public RequestNoReceiveMessage(){}

	public RequestNoReceiveMessage(List<List> rows){
		setMsgIDListFromDBData(rows);
	}

	/**
	 * Takes the first column of each row as an ID and replaces any earlier list; the first value
	 * of every row must be a String, or the cast throws.
	 */
	public void setMsgIDListFromDBData(List<List> rows){
        msgIDList = new ArrayList<String>();

        for(List row : rows){
            msgIDList.add((String) row.get(0));
        }
    }

	public String getMessageID(int index){
		return msgIDList.get(index);
	}

	public String removeMessageID(int index){
	    return msgIDList.remove(index);
	}

	public int getSizeMessageIDList(){
		return msgIDList.size();
	}

    public List<String> getMsgIDList() {
        return msgIDList;
    }

    public void setMsgIDList(List<String> msgIDList) {
        this.msgIDList = msgIDList;
    }

    /**
     * Unlike getSizeMessageIDList, returns 0 when no list has been set.
     */
    public int getMsgIDListSize(){
        if(msgIDList != null){
            return msgIDList.size();
        }
        return 0;
    }
}

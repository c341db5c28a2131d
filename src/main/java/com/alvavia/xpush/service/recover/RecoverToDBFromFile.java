/*
 * Each run reads saved message files from the recover directory and feeds them back into the
 * repository queues. Only files older than period milliseconds are handled. Each file is
 * unmarshalled, and its fail count is raised by one. When the count passes recoverFailCount, the
 * file is copied to recover_fail under the xpush.home system property. Otherwise the message is
 * offered to the insert, select or update queue chosen by its action. A second pass deletes every
 * file marked done, while files a full or closed queue refused are kept for a later run; period,
 * the fail limit and the queues must be set before run.
 */
package com.alvavia.xpush.service.recover;

import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.MarshallMessage;
import com.alvavia.xpush.service.repository.RepositoryQueueService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

import org.apache.commons.io.FileUtils;

public class RecoverToDBFromFile implements Runnable {

	private Logger	 logger				= ServiceManagerFactory.getLogger();

	RecoverFile		 recoverFile;
	/**
	 * Minimum age in milliseconds a file must reach before it is handled.
	 */
	long			 period;
	/**
	 * Highest fail count a message may carry and still be queued again.
	 */
	long			 recoverFailCount;

	private DBCPService dbcpService;
	private RepositoryQueueService insertMsgQueueService = null;
	private RepositoryQueueService updateMsgQueueService = null;
	private RepositoryQueueService selectMsgQueueService = null;
	
	public RecoverToDBFromFile()
	{
		recoverFile = new RecoverFile();
	}

	@Override
	public void run() {
		File file = null;
		byte[] fileData	 = null;
		try {
			logger.write("INFO","[Recover] From File start()");
			File[]  files = recoverFile.getListFilesFromRecoverDirectory();
			// Runs parallel to files; only entries set to true are deleted after the loop. Its
			// length is 0 when the listing returns null.
			boolean[] isDone = new boolean[files != null ? files.length : 0];
			MarshallMessage marshall = new MarshallMessage();
			// Taken once, so every file in one pass is aged against the same instant.
			long now = System.currentTimeMillis();
			if ( files != null )
			{
				for ( int i=0;i<files.length ;i++ )
				{
					file = files[i];
					fileData = null;
					
					try {
					// With period 10000, a file modified 4000 ms before now is skipped this run
					// and looked at again on a later one.
					if ( chekTimeRecover(file, now)==true )
					{
						fileData = recoverFile.readRecoverFile(file);
						logger.write("DEBUG","Recover file Name="+file.getName() + " Data="+ new String(fileData));
	
						XPMessageData xpushMessageData = marshall.unmarshallingMessage(new String(fileData));
	
						// The increment comes before the comparison: with a limit of 1000, a
						// message read with count 1000 becomes 1001 and is moved aside.
						xpushMessageData.setRecoverFailCount(xpushMessageData.getRecoverFailCount()+1);
						
						if ( xpushMessageData.getRecoverFailCount()>recoverFailCount )
						{
							String recoverBackupname = System.getProperty("xpush.home");
							recoverBackupname = recoverBackupname + "/recover_fail";
							// Copy plus isDone makes this a move, because the original is deleted
							// in the second pass.
							copyFileUsingApacheCommonsIO(file, new File(recoverBackupname+"/"+file.getName()));
							isDone[i] = true;							
							logger.write("DEBUG","Recover File move to recover_fail folder:" + file.getName() + " (RecoverFailCount:"+xpushMessageData.getRecoverFailCount() +")");
						}
						else
						{						
							PublishableMessage message = new PublishableMessage(xpushMessageData);
		
							// RECT and ACKN both go to the update queue, RELI to insert and REQD
							// to select.
							if ( xpushMessageData.getAction() == Constants.Action.RELI ) 
							{
								isDone[i] = putQueue(insertMsgQueueService,message);
							}
							else if ( xpushMessageData.getAction() == Constants.Action.REQD ) 
							{
								isDone[i] = putQueue(selectMsgQueueService,message);
							}
							else if ( xpushMessageData.getAction() == Constants.Action.RECT ) 
							{
								isDone[i] = putQueue(updateMsgQueueService,message);
							}
							else if ( xpushMessageData.getAction() == Constants.Action.ACKN )
							{
								isDone[i] = putQueue(updateMsgQueueService,message);
							}
							else 
							{
								logger.write("ERROR","Action does Not Defined\n" + xpushMessageData);
								// An unknown action is marked done so the file is discarded rather
								// than read again each run.
								isDone[i] = true;
							}
		
	
							if ( isDone[i] == true ) 
							{
								logger.write("DEBUG","Success! Put a Queue a PublishableMessage" + message);
							}
							else 
							{
								logger.write("DEBUG","Fail! Put a Queue a PublishableMessage" +message);
							}
						}
					}
					} catch (Exception e) {
						logger.write("ERROR","RecoverToDBFromFile : exception occured. file ="+file.getName()+" fileData=[ "+ (fileData != null ? new String(fileData) : "") +"]",e);
						// Any failure for one file, such as read, parse, copy or a null message,
						// marks it done so it is deleted; the loop goes on with the next file.
						isDone[i] = true;
					}
				}
				// 파일 삭제

				for ( int i=0;i<files.length ;i++ )
				{
					if ( isDone[i] == true )
					{
						files[i].delete();
					}
				}
			}
		} catch (Exception e) {
			// Reached only for failures outside the per-file try, such as listing the directory.
			// file holds the last file touched, if any, and that file is deleted.
			logger.write("ERROR","RecoverToDBFromFile : exception occured. file ="+(file != null ? file.getName() : "")+" fileData=[ "+ (fileData != null ? new String(fileData) : "") +"]",e);

			if ( file != null && file.delete()==false )
			{
				logger.write("ERROR","Delete fail a wrong file.  file="+file.getAbsolutePath());
			}
			
		}
	}
	private static void copyFileUsingApacheCommonsIO(File source, File dest) throws IOException {
	    FileUtils.copyFile(source, dest);
	}

	/**
	 * Returns false without offering when remainingCapacity is 0, which also happens when the
	 * queue is blocked. offer itself returns false when full or closed.
	 */
	private boolean putQueue(RepositoryQueueService queueService, PublishableMessage message) 
	{
		boolean result = false;
		if ( queueService.remainingCapacity()>0)
		{
			result = queueService.offer(message);
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	/**
	 * Wraps one message in a new single-element list.
	 */
	private List<PublishableMessage> makePublishableMessage(XPMessageData xpushMessageData)
	{
		List<PublishableMessage> retList = new ArrayList<PublishableMessage>();
		retList.add( new PublishableMessage(xpushMessageData) );
		
		return retList;
	}
	
	
	/**
	 * True only when the file is strictly older than period. lastModified returns 0 for a missing
	 * file or an I/O error, and that gives false.
	 */
	private boolean chekTimeRecover( File file , long now )
	{
		boolean ret = false;
		
		long date = file.lastModified();
		
		if ( date == 0 ) return false;
		if ( now - date > period )
		{
			ret = true;
		}
		
		return ret;
	}
	

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	

	public long getRecoverFailCount() {
		return recoverFailCount;
	}

	public void setRecoverFailCount(long recoverFailCount) {
		this.recoverFailCount = recoverFailCount;
	}
	

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public void setInsertMsgQueueService(RepositoryQueueService insertMsgQueueService) {
		this.insertMsgQueueService = insertMsgQueueService;
	}

	public void setUpdateMsgQueueService(RepositoryQueueService updateMsgQueueService) {
		this.updateMsgQueueService = updateMsgQueueService;
	}

	public void setSelectMsgQueueService(RepositoryQueueService selectMsgQueueService) {
		this.selectMsgQueueService = selectMsgQueueService;
	}

	
}

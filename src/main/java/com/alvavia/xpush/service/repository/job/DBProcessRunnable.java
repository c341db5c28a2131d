/*
 * Runs one repository job on a worker thread, using a connection handed in by setter. It raises
 * the job's thread count, then calls executeQuery and then resultProcess with the same message
 * list and receivers. It closes the connection in a finally block and logs, rather than
 * propagates, exceptions from the job. The thread count is lowered at the end.
 */
package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.RepositoryService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class DBProcessRunnable implements Runnable {
    Logger logger;
    Connection dbCon;

    AbstractRepositoryProcess rProcess;
    List<Object> msgList;
    List<IMessageReceiver> receivers;
    RepositoryQueueService msgQueueService;

    RepositoryService repositoryService;

    public DBProcessRunnable() {
        super();
        logger = ServiceManagerFactory.getLogger();
    }

    @Override
    public void run() {
        // Stays null until executeQuery returns; resultProcess is reached only when the connection
        // is non-null and executeQuery did not throw.
        Object checkSuccess = null;

        rProcess.increaseThreadCount();
        try {
            // With no connection the job neither queries nor processes results, yet the thread
            // count is still raised and lowered around it.
            if (dbCon != null) {
                checkSuccess = rProcess.executeQuery(dbCon, msgList, msgQueueService, receivers);
                rProcess.resultProcess(checkSuccess, msgList, receivers);
            } else {
                logger.write("ERROR", "DB Connection = null ");
            }

        } catch (Exception e) {

            logger.write("ERROR", "exception ", e);

        } finally {
            // The connection is closed whether the job succeeded or threw, so each runnable
            // consumes the connection it was given and cannot run again with it.
            try {
                if (dbCon != null) {
                    dbCon.close();
                }
            } catch (SQLException e) {
                logger.write("ERROR", "SQLException ", e);
            }
        }
        // Sits after the try so it pairs with the increase at the start of run even when the job
        // threw.
        rProcess.deceaseThreadCount();
    }

    public AbstractRepositoryProcess getrProcess() {
        return rProcess;
    }

    public void setrProcess(AbstractRepositoryProcess rProcess) {
        this.rProcess = rProcess;
    }

    public List<Object> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<Object> msgList) {
        this.msgList = msgList;
    }

    public List getReceivers() {
        return receivers;
    }

    public void setReceivers(List<IMessageReceiver> receivers) {
        this.receivers = receivers;
    }

    public RepositoryQueueService getMsgQueueService() {
        return msgQueueService;
    }

    public void setMsgQueueService(RepositoryQueueService msgQueueService) {
        this.msgQueueService = msgQueueService;
    }

    public Connection getDbCon() {
        return dbCon;
    }

    public void setDbCon(Connection dbCon) {
        this.dbCon = dbCon;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

}

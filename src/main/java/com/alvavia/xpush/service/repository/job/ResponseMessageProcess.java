/*
 * Persists response updates for pushed messages and then handles the outcome of each message.
 * executeQuery hands the whole message list to the QuerySet's updateTopicMessage, in chunks sized
 * by the repository service. It records the average time per message and returns the driver's
 * update-count array. resultProcess passes that array to successProcess, which matches each count
 * to the request at the same index. Monitoring data and thread counts all go to the service's
 * response statistics.
 */
package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.recover.RecoverFile;
import com.alvavia.xpush.service.repository.MarshallMessage;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;
import com.alvavia.xpush.util.IntArrayUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ResponseMessageProcess extends AbstractRepositoryProcess {
    /**
     * Message state codes stored in message_state; the two update statements move rows between
     * them, guarded by the row's current state.
     */
    public static final String STATE_M_RECEIVE = "0";
    public static final String STATE_M_PUSHED = "1";
    public static final String STATE_M_RESPONSE = "2";

    /**
     * Parameters in order are new state, check date, user id, message id, and the one state the
     * row must already be in; a row in any other state is left alone and counts as 0 updated.
     */
    private final String updateAckn = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state=?";
    /**
     * Same as updateAckn except the row may be in either of two given states, so it takes six
     * parameters.
     */
    private final String updateRect = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state in (?, ?)";

    private PreparedStatement psUpdateACKN;
    private PreparedStatement psUpdateRECT;

    @Override
    public Object executeQuery(Connection con, List<Object> messages, RepositoryQueueService repositoryService, List<IMessageReceiver> receivers) {

        QuerySet rSql = getrSql();
        int size = messages.size();
        Long exeTime = System.currentTimeMillis();
        // One int per executed statement, in the same order as messages; successProcess relies on
        // that index match.
        int[] resultDim = rSql.updateTopicMessage(con, messages, logger, repositoryService.getResponseHandlerBatchAtOnceCount());

        // Average milliseconds per message: 500 ms over 50 messages gives 10. An empty list makes
        // this integer division throw ArithmeticException.
        exeTime = (System.currentTimeMillis() - exeTime) / size;

        setMonitoringData(exeTime);

        return resultDim;
    }

    @Override
    public void resultProcess(Object result, List<Object> reqMsgList, List<IMessageReceiver> receivers) {
        // A null array means no update results were produced, so nothing is checked or recovered.
        if (result != null) {
            int[] resultDim = (int[]) result;
            this.successProcess(result, reqMsgList, receivers);
        } else {
            logger.write("ERROR", "ResponseMessage.resultProcess() result is null");
        }
    }

    public void successProcess(Object result, List<Object> reqMsgList, List<IMessageReceiver> receivers) {
        logger.write("DEBUG", "ReponseMessageProcess.successProcess() result=" + result);
        RecoverFile recoverFile = new RecoverFile();
        MarshallMessage marshall = new MarshallMessage();
        int[] resultDim = (int[]) result;
            
        // Positive counts and SUCCESS_NO_INFO are treated as done. Only EXECUTE_FAILED writes a
        // recover file; 0 (no row in the expected state) and other negative codes are only logged.
        for(int i=0; i < resultDim.length; i++) {
            if(resultDim[i] > 0) {
                logger.write("DEBUG", "SUCCESS = " + resultDim[i] + " INDEX=" + i);
            } else if(resultDim[i] == Statement.SUCCESS_NO_INFO) {
                logger.write("DEBUG", "SUCCESS_NO_INFO = " + resultDim[i] + " INDEX=" + i);
            } else if(resultDim[i] == Statement.EXECUTE_FAILED) {
                logger.write("ERROR", "Fail Update result=" + resultDim[i] + " INDEX=" + i);
                XPMessageData req = ((PublishableMessage) reqMsgList.get(i)).getData();
                logger.write("ERROR", " Message =[" + req + "]");

                recoverFile.makeRecoverFile(req);
            } else if(resultDim[i] == 0) {
                logger.write("ERROR", "Not update record = " + resultDim[i] + " INDEX=" + i);
                XPMessageData req = ((PublishableMessage) reqMsgList.get(i)).getData();
                logger.write("ERROR", " Message =[" + req + "]");
            } else {
                logger.write("ERROR", "Fail Update result=" + resultDim[i] + " INDEX=" + i);
                XPMessageData req = ((PublishableMessage) reqMsgList.get(i)).getData();
                logger.write("ERROR", " Message =[" + req + "]");
            }
        }
        
        // A shorter array means some messages got no result, so each message past the end of the
        // array is written to a recover file; for example, 5 requests and 3 counts recover indexes
        // 3 and 4.
        if(resultDim.length < reqMsgList.size()) {
            logger.write("ERROR", " reqMsgList.size()=" + reqMsgList.size() + " resultDim.length=" + resultDim.length);

            int length = reqMsgList.size() - resultDim.length;
            for(int i=0; i<length; i++) {
                XPMessageData req = ((PublishableMessage) reqMsgList.get(i+resultDim.length)).getData();
                logger.write("ERROR", " Message =[" + req + "]");

                recoverFile.makeRecoverFile(req);
            }
        }
    }

    /**
     * Only logs the code; nothing is retried or recovered.
     */
    public void failProcess(int checkSuccess, List<Object> reqMsgList, Object inputObj) {
        logger.write("ERROR", "ResponseMessage.failProcess() checkSuccess="+checkSuccess);

    }
    
    
    /**
     * Runs the acknowledge batch before the receipt batch, so their counts sit in that order in
     * the combined array.
     */
    private int[] executeBatch(Connection con, PreparedStatement psAckn, PreparedStatement psRect) throws SQLException
    {
        int[] resultAckn = psAckn.executeBatch();
        int[] resultRect = psRect.executeBatch();

        int[] result = IntArrayUtil.attach(resultAckn, resultRect);
        
        // The commit comes only after both batches return, so both updates are committed together;
        // an SQLException from either batch skips the commit.
        con.commit();
        

        // Clearing after the commit leaves both statements empty for the next batch.
        psAckn.clearBatch();
        psRect.clearBatch();
        
        return result;
    }
    
    @Override
    public void setMonitoringData(long processTime) {
        repositoryService.setMonitoringData(repositoryService.getResponseStatistics(), processTime);
    }

    @Override
    public void increaseThreadCount() {
        repositoryService.increaseThreadCount(repositoryService.getResponseStatistics());
    }

    @Override
    public void deceaseThreadCount() {
        repositoryService.decreaseThreadCount(repositoryService.getResponseStatistics());
    }

    /**
     * The two statements are supplied through these setters; executeBatch takes its statements as
     * parameters and does not read these fields.
     */
    public PreparedStatement getPsUpdateACKN() {
        return psUpdateACKN;
    }

    public void setPsUpdateACKN(PreparedStatement psUpdateACKN) {
        this.psUpdateACKN = psUpdateACKN;
    }

    public PreparedStatement getPsUpdateRECT() {
        return psUpdateRECT;
    }

    public void setPsUpdateRECT(PreparedStatement psUpdateRECT) {
        this.psUpdateRECT = psUpdateRECT;
    }
}

/*
 * Runs as a daemon loop that pulls database-save requests off a repository queue in batches and
 * hands each batch to a worker thread for storage. provide takes one message and lets the
 * subclass's provideRemain add more. consume receives that list, borrows a pooled connection and
 * submits a DBProcessRunnable built from the connection, a subclass-made repository process, the
 * batch, the receivers, the queue and the repository service. The setters must supply the queue,
 * pool, executor, repository service and query set before the daemon starts.
 */
package com.alvavia.xpush.service.repository.handler;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.provider.SocketPushMessageProviderProtocolService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService;
import com.alvavia.xpush.service.recover.RecoverFile;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.RepositoryService;
import com.alvavia.xpush.service.repository.job.AbstractRepositoryProcess;
import com.alvavia.xpush.service.repository.job.DBProcessRunnable;
import com.alvavia.xpush.service.repository.job.RequestNoReceiveMessage;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.log.Logger;

/**
 * DB 저장요청을 수신한 Queue의 메시지 처리를 위한 추상 클래스
 *
 */
public abstract class AbstractQueueHandler implements DaemonRunnable {
	
	private Logger logger = ServiceManagerFactory.getLogger();
	private RepositoryQueueService msgQueue;
	private DBCPService dbcpService;			// コネクションプーリング
	private ExecutorService executor;			// 스레드를 관리
	/**
	 * Number of extra messages provideRemain may add after the first one, so in the draining
	 * subclasses a batch holds at most atOnceCount + 1 entries.
	 */
	private int atOnceCount;
	/**
	 * Receivers passed to each worker. It is protected because a subclass may replace it per batch
	 * in setHandlerInfoFromMessage, and the new value stays for later batches of this handler.
	 */
	protected List<IMessageReceiver> msgReceivers;
	private QuerySet queryset;

	/**
	 * Passed to both the worker and the repository process, and used for the fail count and the DB
	 * state check when the connection fails.
	 */
	RepositoryService repositoryService;
	
	@Override
	public boolean onStart() {
		// Start is refused while no queue is set, since provide and consume both use it without a
		// null check.
		if(msgQueue == null)
			return false;
		return true;
	}

	@Override
	public boolean onStop() {
		return true;
	}

	@Override
	public boolean onSuspend() {
		// Suspend and resume are both declined.
		return false;
	}

	@Override
	public boolean onResume() {
		return false;
	}

	@SuppressWarnings ("rawtypes")
	@Override
	public Object provide(DaemonControl control) throws Throwable {
		Object res = null;							//여기에 결과치 넣어주게 해놓음.
		Object once = msgQueue.take();				// take() : mgsQueue에서 메세지 가져옴
		// A null from take yields a null result, which consume ignores.
		if (once != null) {
			// The taken message is always at index 0, which RequestMessageQueueHandler relies on
			// when it reads the first entry.
			List temp = new ArrayList();
			temp.add(once);
			provideRemain(msgQueue, temp, atOnceCount);  	// 큐에 남아 있는 데이터를 atOnceCount 기준으로 함께 가져옴
			res = temp;
		}
		return res;
	}

	@SuppressWarnings ("unchecked")
	@Override
	public void consume(Object msgList, DaemonControl control) throws Throwable {
		if (msgList == null)
			return;
		// The cast holds for lists built by provide, which always creates an ArrayList.
		ArrayList<Object> list = (ArrayList<Object>)msgList;

		if(logger.isDebugWrite()) {
			for(Object msg:list) {
				if(msg instanceof PublishableMessage) {
					PublishableMessage tempMsg = (PublishableMessage)msg; 
					XPMessageData data = tempMsg.getData();
					logger.write("DEBUG", "AbstractQueueHandler.consume() :"+data);
				}else if(msg instanceof RequestNoReceiveMessage){
					RequestNoReceiveMessage rnr = (RequestNoReceiveMessage)msg;
					logger.write("DEBUG", "AbstractQueueHandler.consume() :"+rnr);
				}
			}
		}
		
		Connection dbCon = null;
		PublishableMessage tempMsg = null;
		XPMessageData data = null;
		//Connection 세션을 풀을 통해 가져온다.
		try {
			logger.write("DEBUG", "DBCP Pool, MaxCount:"+dbcpService.getConnectionPoolMaxCount()+", ActiveCount:"+dbcpService.getConnectionPoolActiveCount()+", IdleCount:"+dbcpService.getConnectionPoolIdleCount());
			// On success this method never closes the connection; it is handed to the worker
			// together with the batch.
			dbCon = dbcpService.getConnection();
			DBProcessRunnable pe = new DBProcessRunnable();
			AbstractRepositoryProcess rProcess = createRepositoryProcess();
			pe.setDbCon(dbCon);
			pe.setrProcess(rProcess);
			pe.setMsgList(list);
			// Must run before setReceivers below, because a subclass may replace msgReceivers here
			// and the worker has to get the value for this batch.
			setHandlerInfoFromMessage(list);
			pe.setReceivers(msgReceivers);
			pe.setMsgQueueService(msgQueue);
			pe.setRepositoryService(repositoryService);
			rProcess.setRepositoryService(repositoryService);
			rProcess.setrSql(queryset);
			// The batch is processed asynchronously on the executor; consume returns as soon as it
			// is submitted.
			executor.execute(pe);
		} catch (SQLException e) {
			logger.write("ERROR","Exception :",e);
			// Messages in this branch are not put back on the queue; each one is settled below
			// according to its action instead.
			if( dbCon != null ){
				dbCon.close();
			}
			// One recover file writer is shared by all messages of the batch.
			RecoverFile recoverFile = new RecoverFile();
			for(Object obj: list){
				// Only PublishableMessage entries are reported; RequestNoReceiveMessage and other
				// objects are skipped.
				if(obj instanceof PublishableMessage) {
					tempMsg = (PublishableMessage)obj;
					data = tempMsg.getData();
					logger.write("ERROR","Handler DB Exception : Action="+data.getActionString(data.getAction()));
					// Each RELI or RECT message is written to a recover file and raises the fail
					// count by one, so a batch with three such messages adds three.
					if(data.getAction() == Constants.Action.RELI || data.getAction() == Constants.Action.RECT){
						recoverFile.makeRecoverFile(data);
						// 연속 실패 카운트 증가
						repositoryService.addContinualFailCount();
						// A RELI sender connected as a provider also gets the RELI failure
						// response through the SocketProviderProtocol service of the PushServer
						// manager.
						if(data.getAction() == Constants.Action.RELI && data.getProviderServant() != null) {
							SocketPushMessageProviderProtocolService prtserv = 
									(SocketPushMessageProviderProtocolService)ServiceManagerFactory
										.findManager("PushServer")
											.getServiceObject("SocketProviderProtocol");
							prtserv.toSendReliFail(data.getProviderServant().getSocketChannel(), Constants.RESPONSE_RELI_FAIL_STRING);
						}
					}
				
					// MSGC, ADUI and UNUI senders get a DATABASE_ERROR failure with the message
					// fields, over the Netty protocol when the servant has a channel and otherwise
					// over the socket protocol.
					if(data.getAction() == Constants.Action.MSGC){
						MiPlatformPublisherReliabilityProtocolService mipser = (MiPlatformPublisherReliabilityProtocolService)getRepositoryService().getTobePublisherService().getPublishProtocol();
						MiPlatformPublisherReliabilityNettyProtocolService mpser = (MiPlatformPublisherReliabilityNettyProtocolService)getRepositoryService().getTobePublisherService().getNettyPublishProtocol();
						List failData = data.getFields();
						if(data.getServant().getChannel() != null){
							mpser.sendMSGCFail(data.getServant().getChannel(), "DATABASE_ERROR", failData);
						}else{
							mipser.sendMSGCFail(data.getServant().getSocketChannel(), "DATABASE_ERROR", failData);
						}
					}
					
					// The ADUI failure also carries the RESULT_00_STRING code.
					if(data.getAction() == Constants.Action.ADUI){
						MiPlatformPublisherReliabilityProtocolService mipser = (MiPlatformPublisherReliabilityProtocolService)getRepositoryService().getTobePublisherService().getPublishProtocol();
						MiPlatformPublisherReliabilityNettyProtocolService mpser = (MiPlatformPublisherReliabilityNettyProtocolService)getRepositoryService().getTobePublisherService().getNettyPublishProtocol();
						List failData = data.getFields();
						if(data.getServant().getChannel() != null){
							mpser.sendADUIFail(data.getServant().getChannel(), Constants.RESULT_00_STRING, "DATABASE_ERROR", failData);
						}else{
							mipser.sendADUIFail(data.getServant().getSocketChannel(), Constants.RESULT_00_STRING, "DATABASE_ERROR", failData);
						}
					}
					
					if(data.getAction() == Constants.Action.UNUI){
						MiPlatformPublisherReliabilityProtocolService mipser = (MiPlatformPublisherReliabilityProtocolService)getRepositoryService().getTobePublisherService().getPublishProtocol();
						MiPlatformPublisherReliabilityNettyProtocolService mpser = (MiPlatformPublisherReliabilityNettyProtocolService)getRepositoryService().getTobePublisherService().getNettyPublishProtocol();
						List failData = data.getFields();
						if(data.getServant().getChannel() != null){
							mpser.sendUNUIFail(data.getServant().getChannel(), "DATABASE_ERROR", failData);
						}else{
							mipser.sendUNUIFail(data.getServant().getSocketChannel(), "DATABASE_ERROR", failData);
						}
					}
				}
			}
			// The DB state check runs once per failed batch, and only while the queue state is 0.
			if(msgQueue.getQueueState() == 0)
				repositoryService.checkDBState();
		} catch (Exception e) {
			// Any other failure also closes the connection, but keeps the batch so it can be
			// retried later.
			logger.write("ERROR","Exception :",e);
			if( dbCon != null ){
				dbCon.close();
			}
			// Putting entries back from last to first keeps their order: for a, b, c the calls
			// putFirst(c), putFirst(b), putFirst(a) leave a, b, c at the head of the queue.
			for (int i = list.size() - 1; i >= 0; i--) {
				msgQueue.putFirst(list.get(i));
			}
		}
	}

	/**
	 * 큐에 남아 있는 데이터를 atOnceCount 기준으로 list에 옮김
	 * @param msgQueue 메시지 큐
	 * @param list provide에서 생성한 list (ArrayList)
	 * @param atOnceCount 한 번에 처리할 개수
	 */
	public abstract void provideRemain(RepositoryQueueService msgQueue, List<Object> list, int atOnceCount);

	/**
	 * Must return a new repository process for each batch; consume then gives it the repository
	 * service and the query set.
	 */
	public abstract AbstractRepositoryProcess createRepositoryProcess();


	/**
	 * Called in consume just before the receivers are handed to the worker, so it can set
	 * msgReceivers from the batch.
	 */
	public abstract void setHandlerInfoFromMessage(List<Object> msgList);

	@Override
	public void garbage() {
	}

	public RepositoryQueueService getMsgQueue() {
		return msgQueue;
	}

	public void setMsgQueue(RepositoryQueueService msgQueue) {
		this.msgQueue = msgQueue;
	}

	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public List<IMessageReceiver> getMsgReceivers() {
		return msgReceivers;
	}

	public void setMsgReceivers(List<IMessageReceiver> msgReceivers) {
		this.msgReceivers = msgReceivers;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public void setAtOnceCount(int oAtOnceCount) {
		atOnceCount = oAtOnceCount;
	}

	public QuerySet getQueryset() {
		return queryset;
	}

	public void setQueryset(QuerySet queryset) {
		this.queryset = queryset;
	}

}

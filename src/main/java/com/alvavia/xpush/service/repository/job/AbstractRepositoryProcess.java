/*
 * Base for repository jobs that a DBProcessRunnable drives. A subclass does the database work in
 * executeQuery, handles the value it returns in resultProcess, and reports timing and
 * running-thread counts through the monitoring hooks. The RepositoryService and QuerySet are
 * injected by setters after construction. Both must be set before a job runs, because subclasses
 * read them during executeQuery.
 */
package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.RepositoryService;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;

import java.sql.Connection;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public abstract class AbstractRepositoryProcess {

    Logger logger;

    RepositoryService repositoryService;

    private QuerySet rSql;

    public AbstractRepositoryProcess() {
        super();
        logger = ServiceManagerFactory.getLogger();
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Returns an opaque result that the runner passes unchanged to resultProcess as its first
     * argument.
     */
    public abstract Object executeQuery(Connection con, List<Object> msgList, RepositoryQueueService msgQueueService,
            List<IMessageReceiver> receivers);

    public abstract void resultProcess(Object checkSuccess, List<Object> msgList,
            List<IMessageReceiver> receiverList);

    public abstract void setMonitoringData(long duration);

    public abstract void increaseThreadCount();

    public abstract void deceaseThreadCount();

    public QuerySet getrSql() {
        return rSql;
    }

    public void setrSql(QuerySet rSql) {
        this.rSql = rSql;
    }

}

/*
 * Callable that sends one message through a PublisherServant and adds the elapsed milliseconds to
 * slot count of the shared delay array. A MessageSendException is logged at TRACE, and the task
 * returns null either way.
 */
package com.alvavia.xpush.fw.service.publish;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import jp.ossc.nimbus.service.log.Logger;
import com.alvavia.xpush.api.MessageSendException;

class WorkThread implements Callable<String>{

    Logger logger = null;
    Object message;
    PublisherServant publisherServant;
    int count;
    long[] pushServantDelays;
    ReentrantLock[] rlock;
    
   
    public WorkThread(Object aMessage, PublisherServant aPublisherServant, ReentrantLock[] aRlock,int aCount, long[] aPushServantDelays) {
        
        message = aMessage;
        publisherServant = aPublisherServant;
        count = aCount;
        pushServantDelays = aPushServantDelays;
        rlock = aRlock;         
    }
    public String call() {
        try {
            long startTime = System.currentTimeMillis();
            publisherServant.sendMessage(message);
            long endTime = System.currentTimeMillis();
            // Only a successful send adds to the slot, and count must be a valid index into
            // pushServantDelays.
            pushServantDelays[count] += endTime - startTime;
        } catch (MessageSendException e) {
            // The logger starts null, so setLogger must be called before call() for this logging
            // to work.
            logger.write("TRACE", "publisher(" + publisherServant.getAllIpInfo() + ")"
            + " : exception occured.", e);
        }
        return null;
    }
    
    public void setLogger(Logger logger){
        this.logger = logger;
    }
    
}

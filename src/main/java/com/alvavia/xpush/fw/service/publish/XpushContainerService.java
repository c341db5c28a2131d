/*
 * Exposes one TobePublishContainerService as a management bean. Each getter reads the live value
 * from the container, stores it in the matching field and returns it, so each field holds only the
 * value from its last read. Delay and tps values are returned as text through
 * DecimalFormat("###,###.##"); for example, 1234.567 becomes "1,234.57" and 12.5 becomes "12.5".
 * The tobePublishContainerService field has no setter here and must be assigned by same-package
 * code before any getter runs.
 */
package com.alvavia.xpush.fw.service.publish;

import java.text.DecimalFormat;

public class XpushContainerService implements XpushContainerServiceMBean{
    
    TobePublishContainerService tobePublishContainerService;
    
    /**
     * Never assigned in this class, so getContainerName returns 0 unless same-package code sets
     * it.
     */
    int containerName;
    
    int maxServantNum;
    
    int servantNum;
    
    float averageDelay;
    
    int countInQueue;
    
    float servantDelay;
    
    float tps;
    
    float maxDelay;
    
    String servantName;
    
    int state;
    
    String stateString;
    
    int poolCoreSize;
    
    int poolMaxSize;
    
    int currentPoolSize;
    
    long poolKeepAliveTime;
    
    long pushed;
    
    int maxCapacity;
    
    int maxThresholdSize;
    
    long queueCount;
    
    public  long getPushed ( ) {
        pushed = tobePublishContainerService.getPublishCount(); 
        return pushed; 
    }
    
    public  int getCurrentPoolSize ( ) { 
        currentPoolSize = tobePublishContainerService.getCurrentPoolSize();
        return currentPoolSize;
    }
    
    public  int getContainerName ( ) { 
        return containerName;
    }
    
    public  int getMaxServantNum ( ) { 
        // Here and in getServantNum, the container's fields are read directly rather than through
        // accessor methods.
        maxServantNum = tobePublishContainerService.maxServantNum;
        return maxServantNum;
    }
    
    public  int getServantNum ( ) { 
        servantNum = tobePublishContainerService.servantNum;
        return servantNum;
    }
    
    public  String getAverageDelay ( ) { 
       averageDelay = tobePublishContainerService.getAverageDelay();
       // Uses grouping commas and at most two decimals. A new formatter is created on each call,
       // since DecimalFormat instances are not thread-safe to share.
       return new DecimalFormat("###,###.##").format(averageDelay) ;
    }
    
    public  int getCountInQueue ( ) { 
       countInQueue = tobePublishContainerService.getCountInQueue();      
       return countInQueue;
    }
    
    public  int getMaxCapacity ( ) { 
        maxCapacity = tobePublishContainerService.getMaxCapacity();
        return maxCapacity;
    }
    
    public  long getQueueCount ( ) { 
        // Exposed as queueCount but read from the container's getCount.
        queueCount = tobePublishContainerService.getCount();
        return queueCount;
    }
    
    
    
    public float getServantDelay ( ) {
        servantDelay = tobePublishContainerService.getServantDelay();
        return  servantDelay; 
    }
    
    public String getTps ( ) { 
        tps = tobePublishContainerService.getPushTps();
        return new DecimalFormat("###,###.##").format(tps);
    }
    
    public String  getMaxDelay ( ) { 
        maxDelay = tobePublishContainerService.getMaxDelay();
        return new DecimalFormat("###,###.##").format(maxDelay);
    }
    
    
    public String  getServantName ( ) { 
        // Reports the container's own service name.
        servantName =  tobePublishContainerService.getServiceName();
        return servantName;
    }
    
    public int  getState ( ) { 
        // Returns the numeric service state; getStateString gives its text form.
        state = tobePublishContainerService.getState();
        return state;
    }
    
    public String  getStateString ( ) { 
        stateString = tobePublishContainerService.getStateString();
        return stateString;
    }
    
    public int getPoolCoreSize ( ) { 
        poolCoreSize = tobePublishContainerService.getThreadPoolCoreSize();
        return poolCoreSize; 
    }
    
    public int getPoolMaxSize ( ) { 
        poolMaxSize = tobePublishContainerService.getThreadPoolMaxSize();
        return poolMaxSize; 
    }
    
    public long getPoolKeepAliveTime ( ) { 
        poolKeepAliveTime = tobePublishContainerService.getThreadPoolKeepAliveTime();
        return poolKeepAliveTime; 
    }
}

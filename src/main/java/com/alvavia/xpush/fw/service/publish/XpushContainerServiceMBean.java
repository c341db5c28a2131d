/*
 * Management interface implemented by XpushContainerService, listing the container attributes it
 * publishes. getAverageDelay, getTps and getMaxDelay return preformatted strings, while counts,
 * pool sizes, state and keep-alive time stay numeric.
 */
package com.alvavia.xpush.fw.service.publish;

public interface XpushContainerServiceMBean {

    public long getPushed ( );
    
    public int getContainerName ( );
    
    public int getMaxServantNum ( );
    
    public int getServantNum ( );
    
    public String getAverageDelay ( );
    
    public int getCountInQueue ( );
    
    public float getServantDelay ( );
    
    public String getTps ( );
    
    public String  getMaxDelay ( );
    
    public String  getServantName ( );
    
    public int  getState ( );
    
    public String  getStateString ( );
    
    public int getPoolCoreSize ( );
    
    public int getPoolMaxSize ( );
    
    public long getPoolKeepAliveTime ( );

    public int getCurrentPoolSize ( );
    
    public int getMaxCapacity ( );
    
    public long getQueueCount ( );
}

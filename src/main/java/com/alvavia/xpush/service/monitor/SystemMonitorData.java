/*
 * Carries system and process figures to readers through getters, as strings apart from a numeric
 * pid. There are no setters, so only code in the same package can fill in the package-private
 * fields directly, and any field left unset reads back as null, or 0 for the pid.
 */
package com.alvavia.xpush.service.monitor;

public class SystemMonitorData
{
    String cpuUser;
    String cpuSys;
    String cpuIdle;

    String processName;
    /**
     * The only numeric field; every other figure is kept as preformatted text, so this class gives
     * callers no units or parsing.
     */
    long processPid;
    String processSize;
    String processRss;
    String ProcessCpu;
            
    String memoryTotal;
    String memoryUsed;
    String memroyFree;

    String swapTotal;
    String swapUsed;
    String swapFree;

    String totalrx;
    String totaltx;
    

    public String getCpuUser()
    {
        return cpuUser;
    }
    public String getCpuSys()
    {
        return cpuSys;
    }
    public String getCpuIdle()
    {
        return cpuIdle;
    }
    public String getProcessName()
    {
        return processName;
    }
    public long getProcessPid()
    {
        return processPid;
    }
    public String getProcessSize()
    {
        return processSize;
    }
    public String getProcessRss()
    {
        return processRss;
    }
    public String getProcessCpu()
    {
        return ProcessCpu;
    }
    public String getMemoryTotal()
    {
        return memoryTotal;
    }
    public String getMemoryUsed()
    {
        return memoryUsed;
    }
    public String getMemroyFree()
    {
        return memroyFree;
    }
    public String getSwapTotal()
    {
        return swapTotal;
    }
    public String getSwapUsed()
    {
        return swapUsed;
    }
    public String getSwapFree()
    {
        return swapFree;
    }
    
    public String getTotalrx()
    {
        return totalrx;
    }
    
    public String getTotaltx()
    {
        return totaltx;
    }
    
}

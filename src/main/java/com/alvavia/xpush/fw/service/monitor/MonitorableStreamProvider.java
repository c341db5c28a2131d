/*
 * Lets an object hand out the MonitorableStream it exposes for monitoring.
 */
package com.alvavia.xpush.fw.service.monitor;

import com.alvavia.xpush.service.monitor.MonitorableStream;

public interface MonitorableStreamProvider{
  public MonitorableStream getMonitorableStream();
}

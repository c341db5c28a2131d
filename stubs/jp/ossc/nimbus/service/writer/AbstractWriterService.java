// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.writer;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * Base of the writer services: a service with a PriorityRange attribute "min:max"
 * (ERROR=0, WARN=10, INFO=20, TRACE=30, DEBUG=40; default 0:20).
 */
public abstract class AbstractWriterService extends ServiceBase implements MessageWriter {

    private static final long serialVersionUID = 1L;

    private volatile int minPriority = 0;
    private volatile int maxPriority = 20;

    public void setPriorityRange(String range) {
        int i = range == null ? -1 : range.indexOf(':');
        if (i < 0) {
            throw new IllegalArgumentException("PriorityRange must be \"min:max\": " + range);
        }
        int min = Integer.parseInt(range.substring(0, i).trim());
        int max = Integer.parseInt(range.substring(i + 1).trim());
        if (min > max) {
            throw new IllegalArgumentException("PriorityRange min > max: " + range);
        }
        minPriority = min;
        maxPriority = max;
    }

    public String getPriorityRange() {
        return minPriority + ":" + maxPriority;
    }

    public boolean isWrite(int priority) {
        return priority >= minPriority && priority <= maxPriority;
    }

    public abstract void write(WritableRecord record);
}

// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.queue;

import java.util.LinkedList;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * FIFO queue service. push adds (waiting for room when MaxCapacity &gt; 0 is reached);
 * get() waits for an element. Stopping or destroying the service releases the waiting
 * callers: get() then returns null once the queue is empty, and push no longer waits.
 */
public class DefaultQueueService extends ServiceBase {

    private static final long serialVersionUID = 1L;

    /** The queued elements; guarded by itself. */
    protected LinkedList<Object> queueElements = new LinkedList<Object>();
    /** Number of pushes. */
    protected long count;

    private int maxCapacity = -1;
    private volatile boolean released;

    /** Maximum number of queued elements; 0 or less means unbounded. */
    public void setMaxCapacity(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public int getMaxCapacity() {
        return maxCapacity;
    }

    public long getCount() {
        return count;
    }

    public int size() {
        synchronized (queueElements) {
            return queueElements.size();
        }
    }

    public void startService() throws Exception {
        released = false;
    }

    public void stopService() throws Exception {
        release();
    }

    public void destroyService() throws Exception {
        release();
        synchronized (queueElements) {
            queueElements.clear();
        }
    }

    private void release() {
        released = true;
        synchronized (queueElements) {
            queueElements.notifyAll();
        }
    }

    public void push(Object element) {
        synchronized (queueElements) {
            while (maxCapacity > 0 && queueElements.size() >= maxCapacity && !released) {
                try {
                    queueElements.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            queueElements.addLast(element);
            count++;
            queueElements.notifyAll();
        }
    }

    /** Waits for an element; null when released or interrupted. */
    public Object get() {
        return getQueueElement(-1L, true);
    }

    /**
     * Takes (remove true) or peeks at the first element, waiting up to timeout ms
     * (negative: no limit, 0: no wait). Null when none came in time, on release or on interrupt.
     */
    protected Object getQueueElement(long timeout, boolean remove) {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0L;
        synchronized (queueElements) {
            while (queueElements.isEmpty()) {
                if (released || timeout == 0) {
                    return null;
                }
                try {
                    if (timeout < 0) {
                        queueElements.wait();
                    } else {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            return null;
                        }
                        queueElements.wait(left);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            Object o = remove ? queueElements.removeFirst() : queueElements.getFirst();
            queueElements.notifyAll();
            return o;
        }
    }
}

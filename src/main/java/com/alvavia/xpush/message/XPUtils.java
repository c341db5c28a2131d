/*
 * Static helpers that run connect, read and write on a non-blocking SocketChannel, using a
 * Selector to wait with a timeout in place of a blocking call. Each selector-based method
 * registers the channel for one operation and loops on select. It picks the selected key that
 * belongs to this channel, clears the selected set, does the I/O, and calls
 * SelectorPool.unregister in a finally block. Overloads without a Selector borrow one from the
 * shared selectorPool and put it back afterwards, and List and array overloads convert down to the
 * offset/length form. write2 differs in that it copies the source buffers into an 8192-byte array
 * and sends that array chunk by chunk.
 */
package com.alvavia.xpush.message;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.List;

public final class XPUtils
{
    /**
     * One pool for the whole process, shared by every caller of the overloads that take no
     * Selector.
     */
    public static SelectorPool selectorPool = new SelectorPool();

    /**
     * Returns true once the connection is complete, either at once if connect succeeds or after an
     * OP_CONNECT event within timeout milliseconds followed by finishConnect. It returns false on
     * timeout or when no connectable key for this channel was selected. The channel must be in
     * non-blocking mode, because register rejects blocking channels.
     */
    public static boolean connect(Selector selector, SocketChannel socketChannel,
        SocketAddress socketAddress, long timeout) throws IOException
    {
        try
        {
            // A non-blocking connect may finish at once, and then there is nothing to wait for.
            if (socketChannel.connect(socketAddress))
            {
                return true;
            }
            socketChannel.register(selector, SelectionKey.OP_CONNECT);

            // By the contract of Selector.select(long), a timeout of 0 here blocks with no limit.
            if (selector.select(timeout) > 0)
            {
                SelectionKey selectionKey = null;
                // The selector may be shared or may carry other keys, so only a connectable key
                // for this very channel counts.
                for (SelectionKey key : selector.selectedKeys())
                {
                    if (key.isConnectable() == false || key.channel() != socketChannel)
                    {
                        continue;
                    }

                    selectionKey = key;
                    break;
                }

                // A selector never removes keys from its selected set by itself, so clearing it
                // keeps this round's keys from showing up again on the next select of the same
                // selector.
                selector.selectedKeys().clear();

                if (selectionKey == null)
                {
                    return false;
                }

                return socketChannel.finishConnect();
            }

            return false;
        }
        finally
        {
            // Runs on every return and exception path, including the immediate-success branch, so
            // the selector can serve another channel or operation afterwards.
            SelectorPool.unregister(selector, socketChannel);
        }
    }

    /**
     * Borrows a selector from selectorPool for one connect attempt and returns it even when
     * connect throws.
     */
    public static boolean connect(SocketChannel socketChannel,
        SocketAddress socketAddress, long timeout) throws IOException
    {
        Selector selector = selectorPool.get();

        try
        {
            return connect(selector, socketChannel, socketAddress, timeout);
        }
        finally
        {
            selectorPool.put(selector);
        }
    }

    /**
     * Reads until byteBuffer is full, a read returns 0, or the stream ends, waiting for OP_READ
     * before each read; a timeout of 0 waits without limit. Returns the bytes read, 0 when a wait
     * times out (not the running total), or -1 at end of stream. For example, with 100 bytes of
     * room and reads of 60 and then 40, the loop runs twice and returns 100.
     */
    public static int read(Selector selector, SocketChannel socketChannel,
        ByteBuffer byteBuffer, long timeout) throws IOException
    {
        int byteCount = 0;
        int totalByteCount = 0;

        socketChannel.register(selector, SelectionKey.OP_READ);

        try
        {
            while (byteBuffer.remaining() > 0)
            {
                int numberOfKeys = timeout == 0 ? selector.select()
                    : selector.select(timeout);
                if (numberOfKeys < 0)
                {
                    break;
                }
                else if (numberOfKeys == 0)
                {
                    return 0;
                }

                SelectionKey selectionKey = null;
                for (SelectionKey key : selector.selectedKeys())
                {
                    if (key.isReadable() == false || key.channel() != socketChannel)
                    {
                        continue;
                    }

                    selectionKey = key;
                    break;
                }

                selector.selectedKeys().clear();

                // A wakeup that selected only keys of other channels uses up no read, and the loop
                // waits again.
                if (selectionKey == null)
                {
                    continue;
                }

                byteCount = socketChannel.read(byteBuffer);
                if (byteCount < 0)
                {
                    return -1;
                }
                else if (byteCount == 0)
                {
                    // Readiness that yields no bytes ends the loop and returns what has been read
                    // so far.
                    break;
                }

                totalByteCount += byteCount;
            }

            return totalByteCount;
        }
        finally
        {
            SelectorPool.unregister(selector, socketChannel);
        }
    }

    /**
     * Same loop as read but for OP_WRITE: writes until byteBuffer is drained or a write accepts 0
     * bytes. Returns the bytes written, 0 on a timed-out wait, or -1 on a negative write count.
     */
    public static int write(Selector selector, SocketChannel socketChannel,
        ByteBuffer byteBuffer, long timeout) throws IOException
    {
        int byteCount = 0;
        int totalByteCount = 0;

        socketChannel.register(selector, SelectionKey.OP_WRITE);

        try
        {
            while (byteBuffer.remaining() > 0)
            {
                int numberOfKeys = timeout == 0 ? selector.select()
                    : selector.select(timeout);
                if (numberOfKeys < 0)
                {
                    break;
                }
                else if (numberOfKeys == 0)
                {
                    return 0;
                }

                SelectionKey selectionKey = null;
                for (SelectionKey key : selector.selectedKeys())
                {
                    if (key.isWritable() == false || key.channel() != socketChannel)
                    {
                        continue;
                    }

                    selectionKey = key;
                    break;
                }

                selector.selectedKeys().clear();

                if (selectionKey == null)
                {
                    continue;
                }

                byteCount = socketChannel.write(byteBuffer);
                if (byteCount < 0)
                {
                    return -1;
                }
                else if (byteCount == 0)
                {
                    break;
                }

                totalByteCount += byteCount;
            }

            return totalByteCount;
        }
        finally
        {
            SelectorPool.unregister(selector, socketChannel);
        }
    }

    /**
     * Pooled-selector form of the single-buffer timed write; the selector goes back to the pool
     * even if the write throws.
     */
    public static int write(SocketChannel socketChannel, ByteBuffer byteBuffer,
        long timeout) throws IOException
    {
        Selector selector = selectorPool.get();
        try
        {
            return write(selector, socketChannel, byteBuffer, timeout);
        }
        finally
        {
            selectorPool.put(selector);
        }
    }

    /**
     * Writes without waiting and stops as soon as the socket accepts nothing. On a non-blocking
     * channel the result can be less than what the buffer held, and the unsent bytes stay in
     * byteBuffer.
     */
    public static int write(SocketChannel socketChannel, ByteBuffer byteBuffer)
        throws IOException
    {
        int byteCount = 0;
        int totalByteCount = 0;

        while (byteBuffer.remaining() > 0)
        {
            byteCount = socketChannel.write(byteBuffer);
            if (byteCount < 0)
            {
                return -1;
            }
            else if (byteCount == 0)
            {
                break;
            }

            totalByteCount += byteCount;
        }

        return totalByteCount;
    }

    /**
     * Copies the list into an array and writes all of it.
     */
    public static long write(Selector selector, SocketChannel socketChannel,
        List<ByteBuffer> byteBufferList, long timeout) throws IOException
    {
        return write(selector, socketChannel,
            byteBufferList.toArray(new ByteBuffer[byteBufferList.size()]), timeout);
    }

    public static long write(Selector selector, SocketChannel socketChannel,
        ByteBuffer[] byteBufferArray, long timeout) throws IOException
    {
        return write(selector, socketChannel, byteBufferArray, 0, byteBufferArray.length,
            timeout);
    }

    /**
     * Writes the buffers from offset to offset+length-1 in order. After each OP_WRITE event, the
     * do-while keeps writing successive buffers until one is left partly written or the next one
     * is null or empty, then goes back to waiting. Example: with buffers of 10, 20 and 30 bytes
     * and a socket that takes 10, 20 and then 5, index moves from 0 to 2 and the loop breaks with
     * 25 bytes left. The next event resumes at index 2. Returns the total written, 0 on a
     * timed-out wait, or -1.
     */
    public static long write(Selector selector, SocketChannel socketChannel,
        ByteBuffer[] byteBufferArray, int offset, int length, long timeout)
        throws IOException
    {
        long byteCount = 0L;
        long totalByteCount = 0;
        int index = offset;

        socketChannel.register(selector, SelectionKey.OP_WRITE);

        try
        {
            while (index < length + offset)
            {
                int numberOfKeys = timeout == 0 ? selector.select()
                    : selector.select(timeout);
                if (numberOfKeys < 0)
                {
                    break;
                }
                else if (numberOfKeys == 0)
                {
                    return 0;
                }

                SelectionKey selectionKey = null;
                for (SelectionKey key : selector.selectedKeys())
                {
                    if (key.isWritable() == false || key.channel() != socketChannel)
                    {
                        continue;
                    }

                    selectionKey = key;
                    break;
                }

                selector.selectedKeys().clear();

                if (selectionKey == null)
                {
                    continue;
                }

                do
                {
                    byteCount = socketChannel.write(byteBufferArray[index]);
                    if (byteCount < 0L)
                    {
                        return -1;
                    }
                    else if (byteCount == 0L)
                    {
                        // A buffer that is already empty writes 0 bytes, and stepping past it
                        // keeps the outer loop from waiting on it again and again.
                        if (byteBufferArray[index].remaining() == 0)
                        {
                            index++;
                        }
                        break;
                    }

                    totalByteCount += byteCount;

                    // A partial write means the socket's send space is used up, so the next write
                    // waits for readiness first.
                    if (byteBufferArray[index].remaining() > 0)
                    {
                        break;
                    }

                    index++;
                }
                while (index < length + offset && byteBufferArray[index] != null
                    && byteBufferArray[index].remaining() > 0);
            }

            return totalByteCount;
        }
        finally
        {
            SelectorPool.unregister(selector, socketChannel);
        }
    }

    public static long write(SocketChannel socketChannel, List<ByteBuffer> byteBufferList,
        long timeout) throws IOException
    {
        return write(socketChannel,
            byteBufferList.toArray(new ByteBuffer[byteBufferList.size()]), timeout);
    }

    public static long write(SocketChannel socketChannel, ByteBuffer[] byteBufferArray,
        long timeout) throws IOException
    {
        return write(socketChannel, byteBufferArray, 0, byteBufferArray.length, timeout);
    }

    /**
     * Pooled-selector form of the timed buffer-array write; the selector is returned even if the
     * write throws.
     */
    public static long write(SocketChannel socketChannel, ByteBuffer[] byteBufferArray,
        int offset, int length, long timeout) throws IOException
    {
        Selector selector = selectorPool.get();

        try
        {
            return write(selector, socketChannel, byteBufferArray, offset, length,
                timeout);
        }
        finally
        {
            selectorPool.put(selector);
        }
    }

    public static long write(SocketChannel socketChannel, List<ByteBuffer> byteBufferList)
        throws IOException
    {
        return write(socketChannel,
            byteBufferList.toArray(new ByteBuffer[byteBufferList.size()]));
    }

    public static long write(SocketChannel socketChannel, ByteBuffer[] byteBufferArray)
        throws IOException
    {
        return write(socketChannel, byteBufferArray, 0, byteBufferArray.length);
    }

    /**
     * Non-waiting form of the buffer-array write: it stops the first time the socket takes 0 bytes
     * and returns the total so far. After each write the index skips every buffer that is now
     * empty, so a drained buffer is not written again. Example: with buffers of 10 and 20 bytes
     * and a first write that takes 10, index moves to 1.
     */
    public static long write(SocketChannel socketChannel, ByteBuffer[] byteBufferArray,
        int offset, int length) throws IOException
    {
        long byteCount = 0L;
        long totalByteCount = 0L;
        int index = offset;

        while (index < length + offset)
        {
            byteCount = socketChannel.write(byteBufferArray[index]);
            if (byteCount < 0L)
            {
                return -1;
            }
            else if (byteCount == 0L)
            {
                break;
            }

            totalByteCount += byteCount;

            while (index < byteBufferArray.length && byteBufferArray[index] != null
                && byteBufferArray[index].remaining() <= 0)
            {
                index++;
            }
        }

        return totalByteCount;
    }

    public static long write2(Selector selector, SocketChannel socketChannel,
        List<ByteBuffer> byteBufferList, long timeout) throws IOException
    {
        return write2(selector, socketChannel,
            byteBufferList.toArray(new ByteBuffer[byteBufferList.size()]), timeout);
    }

    public static long write2(Selector selector, SocketChannel socketChannel,
        ByteBuffer[] byteBufferArray, long timeout) throws IOException
    {
        return write2(selector, socketChannel, byteBufferArray, 0,
            byteBufferArray.length, timeout);
    }

    /**
     * Copies the source buffers into an 8192-byte array and writes each filled chunk as one
     * ByteBuffer. The copy advances the positions of the source buffers, so bytes gathered into a
     * chunk are gone from the sources even if that chunk is not sent.
     */
    public static long write2(Selector selector, SocketChannel socketChannel,
        ByteBuffer[] byteBufferArray, int offset, int length, long timeout)
        throws IOException
    {
        long byteCount = 0L;
        long totalByteCount = 0;
        int index = offset;
        int tempOffset = 0;

        byte[] tempBuffer = new byte[8192];

        socketChannel.register(selector, SelectionKey.OP_WRITE);

        try
        {
            while (index < length + offset)
            {
                // gather the buffers into the temporary buffer, up to its size
                while (tempOffset < tempBuffer.length && index < length + offset)
                {
                    // Copies the smaller of what this buffer holds and the room left in the array.
                    // Example: two 5000-byte buffers fill the array with 5000 plus 3192 bytes, and
                    // 1808 bytes stay in the second buffer for the next chunk.
                    int remaining = byteBufferArray[index].remaining() > tempBuffer.length
                        - tempOffset ? tempBuffer.length - tempOffset
                        : byteBufferArray[index].remaining();
                    byteBufferArray[index].get(tempBuffer, tempOffset, remaining);
                    tempOffset += remaining;

                    // The array is full while this buffer still has data, so the chunk is sent and
                    // the next chunk resumes at the same index.
                    if (byteBufferArray[index].remaining() > 0)
                    {
                        break;
                    }

                    index++;
                }

                // Wraps only the filled part of the array, without copying it again.
                ByteBuffer byteBuffer = ByteBuffer.wrap(tempBuffer, 0, tempOffset);

                // Unlike write, this loop does not end on a zero-byte write; it keeps waiting for
                // OP_WRITE until the whole chunk has gone out.
                while (byteBuffer.remaining() > 0)
                {

                    int numberOfKeys = timeout == 0 ? selector.select()
                        : selector.select(timeout);
                    if (numberOfKeys < 0)
                    {
                        break;
                    }
                    else if (numberOfKeys == 0)
                    {
                        return 0;
                    }

                    SelectionKey selectionKey = null;
                    for (SelectionKey key : selector.selectedKeys())
                    {
                        if (key.isWritable() == false || key.channel() != socketChannel)
                        {
                            continue;
                        }

                        selectionKey = key;
                        break;
                    }

                    selector.selectedKeys().clear();

                    if (selectionKey == null)
                    {
                        continue;
                    }

                    byteCount = socketChannel.write(byteBuffer);
                    if (byteCount < 0L)
                    {
                        return -1;
                    }

                    totalByteCount += byteCount;
                }

                // Resetting the fill position lets the same array hold the next chunk.
                tempOffset = 0;
            }

            return totalByteCount;
        }
        finally
        {
            SelectorPool.unregister(selector, socketChannel);
        }
    }

    public static long write2(SocketChannel socketChannel, List<ByteBuffer> byteBufferList,
        long timeout) throws IOException
    {
        return write2(socketChannel,
            byteBufferList.toArray(new ByteBuffer[byteBufferList.size()]), timeout);
    }

    public static long write2(SocketChannel socketChannel, ByteBuffer[] byteBufferArray,
        long timeout) throws IOException
    {
        return write2(socketChannel, byteBufferArray, 0, byteBufferArray.length, timeout);
    }

    /**
     * Pooled-selector form of write2; the selector is returned even if the write throws.
     */
    public static long write2(SocketChannel socketChannel, ByteBuffer[] byteBufferArray,
        int offset, int length, long timeout) throws IOException
    {
        Selector selector = selectorPool.get();

        try
        {
            return write2(selector, socketChannel, byteBufferArray, offset, length,
                timeout);
        }
        finally
        {
            selectorPool.put(selector);
        }
    }

}

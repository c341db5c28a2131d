/*
 * Accumulates bytes by replacing its held ByteString on every non-empty append with a new one
 * holding the old bytes followed by the appended ones, so earlier ByteString instances are never
 * altered. String arguments are turned into ByteString through a static map shared by all buffers.
 * That map is guarded by the class lock and is emptied when, on a String append, more than ten
 * minutes have passed since it was last cleared.
 */
package com.alvavia.xpush.api.io;

import java.util.HashMap;
import java.util.Map;

public class ByteStringBuffer {
    /**
     * After any non-empty append, this is a new ByteString built with the default charset,
     * whatever charset the parts had.
     */
    private ByteString byteString = new ByteString();
    
    private static Map<String, ByteString> byteStringCache = new HashMap<String, ByteString>();
    private static long lastClearTime = System.currentTimeMillis();
    private static final long CACHE_EXPIRE_INTERVAL = 10 * 60 * 1000;
    
    public ByteStringBuffer() {}
    
    public ByteStringBuffer(String string) {
        byteString = new ByteString(string);
    }

    /**
     * Keeps the given instance itself, not a copy.
     */
    public ByteStringBuffer(ByteString string) {
        if (string != null)
            byteString = string;
    }

    public ByteStringBuffer append(ByteString string) {
        if (string == null)
            return this;
        
        byte[] oldBytes = byteString.getBytes();
        byte[] appendBytes = string.getBytes();
        
        // An empty append returns without allocating.
        if (appendBytes.length == 0)
            return this;
        
        byte[] newBytes = new byte[oldBytes.length + appendBytes.length];
        System.arraycopy(oldBytes, 0, newBytes, 0, oldBytes.length);
        System.arraycopy(appendBytes, 0, newBytes, oldBytes.length, appendBytes.length);
        byteString = new ByteString(newBytes);
        
        return this;
    }

    /**
     * 파라미터로 넘어오는 문자열을 캐시에 ByteString 형식으로 보관해 두고 사용한다.
     */
    public ByteStringBuffer append(String string) {
        ByteString byteString;
        // The class lock covers both the expiry check and the get-then-put, because the map and
        // lastClearTime are static and shared.
        synchronized (ByteStringBuffer.class) {
    	checkCacheExpiring();
    	
        // A null string is a valid key here and maps to an empty ByteString, so appending null
        // adds nothing.
        byteString = byteStringCache.get(string);

        if (byteString == null) {
            byteString = new ByteString(string);
            byteStringCache.put(string, byteString);
        }
        }

        return append(byteString);
    }
   
    public ByteStringBuffer append(byte[] bytes) {
        return append(new ByteString(bytes));
    }

    /**
     * ByteString()을 직접 수정하는 method가 없다. byteString 내부의 bytes를 수정하지는 않는다.
     */
    public ByteString getByteString() {
        return byteString;
    }

    public ByteStringBuffer append(ByteStringBuffer string) {
        return append(string.getByteString());
    }

    /**
     * o must be non-null; its toString text is encoded with the default charset.
     */
    public ByteStringBuffer append(Object o) {
        return append(new ByteString(o.toString()));
    }

    public int length() {
        return byteString.length();
    }
    
    /**
     * 일정 시간이 지나면 문자열 캐시를 모두 비운다.
     */
    private void checkCacheExpiring() {
    	// The interval is 600000 ms, and this check runs only when a String is appended, so an
    	// idle map stays filled past the interval.
    	if (System.currentTimeMillis() > lastClearTime + CACHE_EXPIRE_INTERVAL) {
    		byteStringCache.clear();
    		lastClearTime = System.currentTimeMillis();
    	}
    }

    @Override
    public String toString() {
        return byteString.toString();
    }
}

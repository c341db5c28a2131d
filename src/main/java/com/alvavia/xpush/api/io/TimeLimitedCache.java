/*
 * Caches values for CACHING_TIME after their last hit: put stamps each key with an expiry time,
 * and get drops a key whose stamp has passed or else pushes the stamp forward. Separately, every
 * get checks a static lastClearTime, shared by all instances, and clears this whole cache once
 * CACHE_EXPIRE_INTERVAL has passed. All map changes happen under one lock, so the value and expiry
 * maps change together.
 */
package com.alvavia.xpush.api.io;

import java.util.Hashtable;
import java.util.Map;

public class TimeLimitedCache<K, V> {
    private Object lock = new Object();
    public static final long CACHING_TIME = 10 * 60 * 1000; // 10min

    private static long lastClearTime = System.currentTimeMillis();
    private static final long CACHE_EXPIRE_INTERVAL = 10 * 60 * 1000; // 10min

    private Map<K, V> cachedBytesMap = new Hashtable<K, V>();
    private Map<K, long[]> expiringTimeMap = new Hashtable<K, long[]>();

    /**
     * A null key is ignored; the expiry is kept as a one-element long array.
     */
    public void put(K key, V value) {
        if (null == key) {
            return;
        }

        synchronized(lock) {
            cachedBytesMap.put(key, value);
            long[] expringTime = new long[1];
            expringTime[0] = new Long((System.currentTimeMillis()+CACHING_TIME)).longValue();
            expiringTimeMap.put(key, expringTime);
        }
    }

    @SuppressWarnings("unchecked")
    public V get(K key) {
        if (null == key) {
            return null;
        }

        V ret = null;
        
        // cache 만료 처리 로직
        synchronized(lock) {
            ret = (V) cachedBytesMap.get(key);

            if (null != ret) {
                long[] expringTime = (long[]) expiringTimeMap.get(key);
    
                if (null != expringTime && expringTime.length >= 1) {
                    // 만료일이 설정됐는데 초과 시간 경과된 상태..
                    if (expringTime[0] < System.currentTimeMillis()) {
                        ret = null;
                        cachedBytesMap.remove(key);
                        expiringTimeMap.remove(key);
                    }
                    else {
                        // 사용될때마다 access time 갱신해준다.
                        expringTime = new long[1];
                        expringTime[0] = System.currentTimeMillis()+CACHING_TIME;
                        expiringTimeMap.put(key, expringTime);
                    }
                }
            }
            
            // Runs after every lookup, hit or miss; clear() takes the same lock again, which Java
            // monitors allow.
            checkCacheExpiring();
        }

        return ret;
    }

    public void remove(K key) {
        synchronized(lock) {
            cachedBytesMap.remove(key);
            expiringTimeMap.remove(key);
        }
    }

    public void clear() {
        synchronized(lock) {
            cachedBytesMap.clear();
            expiringTimeMap.clear();
        }
    }
    
    private void checkCacheExpiring() {
        if (System.currentTimeMillis() > (lastClearTime+CACHE_EXPIRE_INTERVAL)) {
            clear();
            lastClearTime = System.currentTimeMillis();
        }
    }
}

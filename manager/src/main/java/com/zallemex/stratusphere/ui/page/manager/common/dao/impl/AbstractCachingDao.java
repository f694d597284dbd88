/*
 * Caches values per key in a Guava LoadingCache, filling misses through the subclass's loadByKey.
 * Each entry is an Optional of a timestamped CacheValue, so a key that loads to null is stored as
 * empty; getCacheValue then drops that entry so the next lookup loads again. putValue writes
 * values directly, getCacheValues copies what is cached now, and a resource bundle change reported
 * by the parent class clears the whole cache.
 */
package com.zallemex.stratusphere.ui.page.manager.common.dao.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Abstract DAO that provides object caching using Guava's LoadingCache
 *
 */
public abstract class AbstractCachingDao<K, V> extends AbstractI18NDao<V> {

    /**
     * Wraps a cached value with the time it was stored; setValue also resets that time, so
     * getCacheTimeMs reflects the last write rather than the first load.
     */
    protected class CacheValue<V> {
        V value;
        long cacheTimeMs;

        private CacheValue(V value) {
            this.value = value;
            this.cacheTimeMs = System.currentTimeMillis();
        }

        public V getValue() {
            return value;
        }

        public void setValue(V value) {
            this.value = value;
            this.cacheTimeMs = System.currentTimeMillis();
        }

        public long getCacheTimeMs() {
            return cacheTimeMs;
        }

        @Override
        public String toString() {
            return "CacheValue{"
                    + "value=" + value
                    + ", cacheTimeMs=" + cacheTimeMs
                    + '}';
        }
    }

    /**
     * Soft values let the garbage collector drop entries under memory pressure, after which the
     * next get reloads through loadByKey. Values are wrapped in Optional because a Guava
     * CacheLoader may not return null.
     */
    private final LoadingCache<K, Optional<CacheValue<V>>> objectCache = CacheBuilder.newBuilder()
            .softValues()
            .build(new CacheLoader<K, Optional<CacheValue<V>>>() {

                @Override
                public Optional<CacheValue<V>> load(K key)
                        throws Exception {

                    CacheValue<V> cacheValue = null;
                    V value = loadByKey(key);
                    if (value != null) {
                        cacheValue = new CacheValue<>(value);
                    }

                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Loaded cache value {} for key {}", cacheValue, key);
                    }

                    // A null from loadByKey becomes an empty Optional, which getCacheValue treats
                    // as a miss.
                    return Optional.ofNullable(cacheValue);
                }
            });

    /**
     * Retrieve a object identified by the given key.
     *
     * @param key ID of the value to retrieve (required)
     * @return The CacheValue for the object being requested, or null if there was a problem retrieving it.
     * @throws DataAccessException if there was a problem retrieving the object beyond a miss
     */
    protected final CacheValue<V> getCacheValue(K key)
            throws DataAccessException {
        try {
            // A null key is rejected here; this exception is not among those caught below, so it
            // reaches the caller.
            if (key == null) {
                throw new IllegalArgumentException("Cache key cannot be null");
            }

            if (getLog().isTraceEnabled()) {
                getLog().trace("Getting cache value for key: {}", key);
            }
            CacheValue<V> value = this.objectCache.get(key).orElse(null);
            if (value == null) {

                if (getLog().isTraceEnabled()) {
                    getLog().trace("No value found for key: {}", key);
                }
                // Invalidate current entry, force reload next time around.
                invalidateKey(key);
            }
            return value;

        } catch (CacheLoader.InvalidCacheLoadException e) {
            // Only logged; the method then falls through and returns null, the same as a miss.
            getLog().warn("Failed to load value for key: " + e, e);
        } catch (ExecutionException e) {
            throw new DataAccessResourceFailureException("Failed to load cache value for key: " + key, e);
        }

        return null;
    }

    /**
     * Returns a copy of the values cached right now without triggering any loads; empty entries
     * for missed keys are left out.
     */
    protected Map<K, V> getCacheValues() {
        Map<K, Optional<CacheValue<V>>> cacheMap = objectCache.asMap();
        Map<K, V> valueCache = new HashMap<>(cacheMap != null ? cacheMap.size() : 0);
        if (cacheMap != null) {
            Optional<CacheValue<V>> value = null;
            for (K mapKey : cacheMap.keySet()) {
                value = cacheMap.get(mapKey);
                if (value != null && value.isPresent()) {
                    valueCache.put(mapKey, value.get().getValue());
                }
            }
        }

        return valueCache;
    }

    protected final V getValue(K key)
            throws DataAccessException {
        CacheValue<V> cacheValue = getCacheValue(key);
        return cacheValue != null ? cacheValue.getValue() : null;
    }

    /**
     * Looks up the key first, which may call loadByKey for a key not yet cached and may throw
     * DataAccessException. An existing wrapper is updated in place with a new timestamp, otherwise
     * a new one is made; either way the entry is stored as present, replacing any empty entry.
     */
    protected final void putValue(K key, V value) {
        CacheValue<V> cacheValue = getCacheValue(key);
        if (cacheValue == null) {
            cacheValue = new CacheValue<>(value);
        } else {
            cacheValue.setValue(value);
        }

        objectCache.put(key, Optional.of(cacheValue));
    }

    /**
     * Runs after the parent has cleared its bundle cache, so every value is reloaded through
     * loadByKey after a bundle change.
     */
    @Override
    protected void resourceBundleUpdated() {
        super.resourceBundleUpdated();

        if (getLog().isTraceEnabled()) {
            getLog().trace("Resource bundle updated, clearing object cache");
        }

        invalidateCache();
    }

    /**
     * Return null when nothing exists for the key. A checked exception thrown here reaches callers
     * of getCacheValue as DataAccessResourceFailureException.
     */
    protected abstract V loadByKey(K id) throws Exception;

    protected void invalidateCache() {
        objectCache.invalidateAll();
    }

    protected void invalidateKey(K id) {
        objectCache.invalidate(id);
    }
}

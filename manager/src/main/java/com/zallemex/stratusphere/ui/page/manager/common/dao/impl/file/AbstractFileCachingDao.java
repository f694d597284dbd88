/*
 * Caches values read from a file store, which is either one file or a directory of files, and
 * remembers which file each cache key came from. init scans the store through the subclass's
 * readValues and getCacheKey, filling both the key-to-file map and the cache. It then posts a
 * MonitorFileEvent, so that later FileEvents aimed at this instance trigger a full rescan.
 * loadByKey goes back to the remembered file and rereads it whole to find one value. The store
 * location must be set before init, because both the scan and the watched path are derived from it
 * there.
 */
package com.zallemex.stratusphere.ui.page.manager.common.dao.impl.file;

import com.google.common.eventbus.Subscribe;
import com.zallemex.stratusphere.ui.page.manager.common.dao.impl.AbstractCachingDao;
import com.liquidwarelabs.common.fam.FileEvent;
import com.liquidwarelabs.common.fam.MonitorFileEvent;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFileCachingDao<K, V> extends AbstractCachingDao<K, V> {
    /**
     * Filled only by scans, which clear it first, and read by loadByKey. A key found in two files
     * maps to whichever file was scanned last.
     */
    private Map<K, File> keyFileMap = Collections.synchronizedMap(
        new HashMap<K, File>());

    private String daoStoreFilename;
    private String daoStoreDirectory;

    private long cacheRefreshGracePeriodMs = 5000;

    public long getCacheRefreshGracePeriodMs() {
        return cacheRefreshGracePeriodMs;
    }

    public void setCacheRefreshGracePeriodMs(long cacheRefreshGracePeriodMs) {
        this.cacheRefreshGracePeriodMs = cacheRefreshGracePeriodMs;
    }

    public String getDaoStoreFilename() {
        return daoStoreFilename;
    }

    public void setDaoStoreFilename(String daoStoreFilename) {
        this.daoStoreFilename = daoStoreFilename;
    }

    public String getDaoStoreDirectory() {
        return daoStoreDirectory;
    }

    public void setDaoStoreDirectory(String daoStoreDirectory) {
        this.daoStoreDirectory = daoStoreDirectory;
    }

    /**
     * The directory wins when both settings are present: directory "/data/store" with filename
     * "store.json" gives "/data/store". The result is null when neither is set.
     */
    protected String getDaoStoreLocation() {
        return getDaoStoreDirectory() != null ? getDaoStoreDirectory() : getDaoStoreFilename();
    }

    /**
     * Final, so every lookup goes through keyFileMap: a key the last scan never saw yields null
     * with a warning, without any file being read.
     */
    @Override
    protected final V loadByKey(K key) throws Exception {
        File file = keyFileMap.get(key);

        if (file == null) {
            getLog().warn("No file found for cache key {}", key);
        }

        return file != null ? loadByFile(key, file) : null;
    }

    protected abstract Collection<V> readValues(File sourceFile);

    /**
     * Rereads every value in the file and returns the first one whose getCacheKey equals the key.
     * It returns null when nothing matches or when the file is missing, not a regular file or
     * unreadable, so each call costs a full parse of that file.
     */
    protected V loadByFile(K key, File storeFileForKey) throws Exception {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Fetching file: {} for key {}", new Object[] {
                storeFileForKey, key});
        }

        V value = null;
        if ((storeFileForKey != null)
            && storeFileForKey.exists()
            && storeFileForKey.isFile()
            && storeFileForKey.canRead()) {

            Collection<V> values = readValues(storeFileForKey);

            if (getLog().isTraceEnabled()) {
                getLog().trace("Read values {}, looking for cache key {}", values, key);
            }

            for (V readValue : values) {
                if (getCacheKey(readValue).equals(key)) {
                    value = readValue;
                    break;
                }
            }

            if (getLog().isTraceEnabled()) {
                getLog().trace("Found value {} on cache-miss reload for key {}", values, key);
            }
        } else {
            getLog().warn("No file readable found for cache key {}, expect cache failure", key);
        }

        return value;
    }

    /**
     * Null means no filtering, so a directory store passes every child entry to readValues.
     */
    protected FileFilter getFileFilter() {
        return null;
    }

    /**
     * Puts every value of one file into both the cache and keyFileMap. A key already seen in an
     * earlier file is overwritten, so in a directory the winner depends on listFiles order, which
     * is unspecified.
     */
    private void initKeyFileMap(File sourceFile) throws IOException {
        Iterable<V> values = readValues(sourceFile);

        for (V value : values) {
            K cacheKey = getCacheKey(value);
            keyFileMap.put(cacheKey, sourceFile);
            putValue(cacheKey, value);
        }
    }

    /**
     * Repeated scans add and overwrite entries; keys whose files or values are gone are removed
     * from the map and the cache once the scan is done.
     */
    private void initKeyFileMap() throws IOException {
        File daoStoreFile = new File(getDaoStoreLocation());
        K cacheKey = null;
        keyFileMap.clear();

        if (daoStoreFile.isDirectory()) {
            FileFilter filter = getFileFilter();
            // listFiles returns null if the directory cannot be listed, which scans no file.
            File[] children = filter != null ? daoStoreFile.listFiles(filter) : daoStoreFile.listFiles();

            for (File child : children != null ? children : new File[0]) {
                initKeyFileMap(child);
            }
        } else if (daoStoreFile.isFile()) {
            initKeyFileMap(daoStoreFile);
        } else {
            // A location that does not exist lands here; the map stays empty, so the step below
            // invalidates every cached key.
            getLog().warn("Not sure what {} is", daoStoreFile);
        }
        // This runs only after every file has been read, so a key that merely moved to another
        // file keeps its cache entry.
        getCacheValues().keySet().stream().filter(key -> !keyFileMap.containsKey(key)).forEach(this::invalidateKey);
    }

    @Override
    public void init() {
        super.init();

        // Without an event bus nothing is scanned, so keyFileMap stays empty and loadByKey returns
        // null for every key.
        if (getEventBus() != null) {
            String dataStoreLocation = getDaoStoreLocation();

            File daoFile = dataStoreLocation != null ? new File(dataStoreLocation) : null;
            if ((daoFile != null) && daoFile.exists()) {
                try {
                    initKeyFileMap();
                } catch (IOException e) {
                    // The monitor is still registered after a failed scan, so a later change to
                    // the store can rebuild the map.
                    getLog().error("Failed to initialize file map, things likely won't work but maybe things will be corrected with file updates", e);
                }

                // A directory is watched with the pattern "*". A single file is watched through
                // its parent directory, with its own name as the pattern: /data/store.json becomes
                // directory /data and name store.json.
                getEventBus().post(daoFile.isDirectory() ?
                    new MonitorFileEvent(this, daoFile.getAbsolutePath(), "*") :

                    new MonitorFileEvent(this, daoFile.getAbsoluteFile().getParentFile().getAbsolutePath(), daoFile.getName())
                    );
            } else if (daoFile != null && getLog().isWarnEnabled()) {
                getLog().warn("DAO-filestore {} does not exist", dataStoreLocation);
            }
        } else if (getLog().isErrorEnabled()) {
            getLog().error("Cannot init, dependencies not met.  " +
                "eventBus set = {}, daoStoreFilename set = {}, daoStoreDirectory set = {}", new Object[] {getEventBus() != null, getDaoStoreFilename() != null, getDaoStoreDirectory() != null});
        }
    }

    protected abstract K getCacheKey(V value);

    /**
     * Other listeners' events on the shared bus are ignored; the event's target must be this exact
     * instance.
     */
    @Subscribe
    public void onFileStoreChange(FileEvent evt) {
        if (evt.getTarget() == this) {
            File daoStoreLocation = getDaoStoreLocation() != null ? new File(getDaoStoreLocation()) : null;
            String path = evt.getFile() != null ? evt.getFile().getAbsolutePath() : null;

            // Matches by substring of the absolute path: with the store at /data/store, a change
            // to /data/store/a.json passes.
            if ((daoStoreLocation != null) && (path != null) &&
                path.contains(daoStoreLocation.getAbsolutePath())) {

                // A single-file store drops the whole cache first; then the store is rescanned,
                // which reloads every file rather than just the changed one.
                if (daoStoreLocation.isFile()) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Invalidating cache on file {} update", path);
                    }
                    invalidateCache();
                }
                try {
                    initKeyFileMap();
                } catch (IOException e) {
                    getLog().error("Failed to init key file map for file: " + evt.getFile(), e);
                }
            }
        }
    }

    /**
     * The whole cache is dropped, but keyFileMap is kept, so loadByKey can still find each key's
     * file afterwards; the base class handling runs last.
     */
    @Override
    public void onResourceBundleChange(FileEvent evt) {
        String path = evt.getFile() != null ? evt.getFile().getAbsolutePath() : null;

        if ((path != null) && path.contains(getResourceBundleName())) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Invalidating cache on resource bundle {} change", evt.getFile());
            }
            invalidateCache();
        }

        super.onResourceBundleChange(evt);
    }
}

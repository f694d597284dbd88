/*
 * Specialises the file-caching DAO for JSON. A directory store is scanned only for .json files,
 * and each file is parsed by the subclass through one shared Gson instance. saveValue writes one
 * value per file, named after its id. Read failures surface as unchecked Spring data-access
 * exceptions instead of IOException.
 */
package com.zallemex.stratusphere.ui.page.manager.common.dao.impl.file.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallemex.stratusphere.ui.page.manager.common.dao.impl.file.AbstractFileCachingDao;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

public abstract class AbstractJsonDaoImpl<K, V> extends AbstractFileCachingDao<K, V> {
    /**
     * Case-sensitive suffix test: "a.json" passes, while "a.JSON" and "a.json.bak" do not.
     */
    private static final FileFilter JSON_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".json");
        }
    };

    private Gson gson = null;

    protected FileFilter getFileFilter() {
        return JSON_FILE_FILTER;
    }

    /**
     * Built lazily once; synchronized so that concurrent first calls share a single instance.
     */
    private synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }

        return gson;
    }

    protected abstract V prepareForSave(String id, V value);

    /**
     * A null value is returned unchanged without touching the disk; otherwise returns the prepared
     * value once it is written, and a failed write throws.
     */
    protected V saveValue(String id, V value) throws DataAccessException {
        V saveValue = value;

        if (value != null) {
            File daoStoreLocation = new File(getDaoStoreLocation());

            // Saving needs a writable directory store, so a single-file store always throws here.
            if (daoStoreLocation.isDirectory() && daoStoreLocation.canWrite()) {
                // prepareForSave runs before the write, and its result, not the caller's value, is
                // what gets serialised and returned.
                saveValue = prepareForSave(id, value);

                File storeFile = new File(daoStoreLocation, id + ".json");

                // File.canWrite is false for a file that does not exist yet. Only an existing
                // id.json can therefore be overwritten; a new id throws below.
                if (storeFile.canWrite()) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Saving {} to {}", value, storeFile);
                    }

                    OutputStream os = null;

                    try {
                        // FileOutputStream truncates the existing file, so the new JSON text fully
                        // replaces the old content.
                        os = new BufferedOutputStream(new FileOutputStream(storeFile));
                        os.write(getGson().toJson(saveValue).getBytes());
                        os.flush();
                    } catch (IOException e) {
                        getLog().warn("Failed to store " + storeFile.getAbsolutePath(), e);
                        throw new DataAccessResourceFailureException("Failed to store " + storeFile.getAbsolutePath(), e);
                    } finally {
                        if (os != null) {
                            IOUtils.closeQuietly(os);
                        }
                    }
                } else {
                    throw new IllegalStateException("File " + storeFile + " is not a directory or not writable, create not supported");
                }
            } else {
                throw new IllegalStateException("Store is not a directory or not writable, create not supported");
            }
        }

        return saveValue;
    }

    /**
     * Subclasses parse one file from the open reader with the given Gson; the caller owns the
     * reader and closes it.
     */
    protected abstract Collection<V> readValues(File file, Reader stringReader, Gson gson) throws IOException;

    @Override
    protected Collection<V> readValues(File file) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Reading values from {}", file);
        }

        Collection<V> values = null;

        Reader reader = null;
        Gson gson = getGson();
        // A file that cannot be opened and a read or parse error map to different Spring exception
        // types, and both are unchecked, so callers' IOException handlers do not see them.
        try {
            reader = new BufferedReader(new FileReader(file));
            values = readValues(file, reader, gson);
        } catch (FileNotFoundException e) {
            throw new DataAccessResourceFailureException("Failed to open JSON file", e);
        } catch (IOException e) {
            throw new DataRetrievalFailureException("Failed to read JSON file", e);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return values;
    }

}

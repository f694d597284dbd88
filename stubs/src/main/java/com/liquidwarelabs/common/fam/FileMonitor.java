/*
 * Stand-in for the com.liquidwarelabs file monitor: takes each MonitorFileEvent from the event bus,
 * watches that directory for the files that match its pattern, and posts a FileEvent for the
 * event's target on every file created, changed or deleted. commons-io polls the directories.
 */
package com.liquidwarelabs.common.fam;

import com.google.common.eventbus.Subscribe;
import com.liquidwarelabs.common.eventbus.AbstractEventBusUser;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class FileMonitor extends AbstractEventBusUser {
    private long pollingIntervalMs = 1000;
    private FileAlterationMonitor monitor;

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }

    public synchronized void init() throws Exception {
        monitor = new FileAlterationMonitor(pollingIntervalMs);
        monitor.start();
    }

    public synchronized void destroy() throws Exception {
        monitor.stop();
    }

    @Subscribe
    public synchronized void onMonitorFileEvent(MonitorFileEvent event) throws Exception {
        IOFileFilter filter = event.getPattern() != null
                ? WildcardFileFilter.builder().setWildcards(event.getPattern()).get() : TrueFileFilter.INSTANCE;
        FileAlterationObserver observer = new FileAlterationObserver(new File(event.getDirectory()), filter);
        observer.addListener(new FileAlterationListenerAdaptor() {
            @Override
            public void onFileCreate(File file) {
                post(file, FileEvent.Change.CREATED);
            }

            @Override
            public void onFileChange(File file) {
                post(file, FileEvent.Change.MODIFIED);
            }

            @Override
            public void onFileDelete(File file) {
                post(file, FileEvent.Change.DELETED);
            }

            private void post(File file, FileEvent.Change change) {
                getLog().debug("{} {} for {}", change, file, event.getTarget());
                getEventBus().post(new FileEvent(FileMonitor.this, file, change, event.getTarget()));
            }
        });
        observer.initialize();
        monitor.addObserver(observer);
    }
}

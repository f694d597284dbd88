/*
 * Stand-in for the com.liquidwarelabs file monitor: asks the monitor to watch a directory for the
 * files that match a glob pattern (null: every file), answering with FileEvents for the target.
 */
package com.liquidwarelabs.common.fam;

public class MonitorFileEvent {
    private final Object target;
    private final String directory;
    private final String pattern;

    public MonitorFileEvent(Object target, String directory, String pattern) {
        this.target = target;
        this.directory = directory;
        this.pattern = pattern;
    }

    public Object getTarget() {
        return target;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPattern() {
        return pattern;
    }
}

/*
 * Stand-in for the com.liquidwarelabs file monitor: a file was created, changed or deleted in a
 * watched directory; the target is the object that asked for the watch.
 */
package com.liquidwarelabs.common.fam;

import java.io.File;
import java.util.EventObject;

public class FileEvent extends EventObject {

    public enum Change {
        CREATED, MODIFIED, DELETED
    }

    private final File file;
    private final Change change;
    private final transient Object target;

    public FileEvent(Object source, File file, Change change, Object target) {
        super(source);
        this.file = file;
        this.change = change;
        this.target = target;
    }

    public File getFile() {
        return file;
    }

    public Object getTarget() {
        return target;
    }
}

/*
 * Tracks one shared record per codebase. It counts the viewers using that codebase's loader,
 * remembers which jars were added, and notes whether the local jars are loaded. Callers get the
 * record with find, call addReference once per viewer, and call removeReference when that viewer
 * is done. The last removal drops the record from the static table and flushes the codebase
 * through AppletPanel, so the next find starts a fresh record. lock and unlock give one thread at
 * a time exclusive use, separate from the monitor that guards the fields.
 */
package sun.plugin;

import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;

import sun.applet.AppletPanel;
import sun.plugin.usability.Trace;

/**
 * Book-keeping for the class loader that the applets of one codebase
 * share: how many viewers use it, which jars it has loaded, and whether
 * the local jars are on it. The last reference drops it.
 */
class ClassLoaderInfo {
    /**
     * Keyed by codebase.toString(), so two URL objects with the same text share one record.
     */
    private static Hashtable infos = new Hashtable();

    private URL codebase;
    private int references = 0;
    private HashSet jars = new HashSet();
    private boolean localJarsLoaded = false;
    /**
     * The thread holding lock, or null when the record is free.
     */
    private Thread locker = null;

    private ClassLoaderInfo(URL codebase) {
        this.codebase = codebase;
    }

    static synchronized ClassLoaderInfo find(AppletViewer viewer) {
        URL codebase = viewer.getCodeBase();
        ClassLoaderInfo info = (ClassLoaderInfo) infos.get(codebase.toString());
        if (info == null) {
            info = new ClassLoaderInfo(codebase);
            infos.put(codebase.toString(), info);
        }
        return info;
    }

    synchronized void addReference() {
        references++;
        Trace.println("ClassLoaderInfo " + codebase + " references: " + references);
    }

    void removeReference() {
        // Takes the class lock that find holds before the instance lock. Without it, find could
        // hand out this record between the count reaching zero and its removal from the table.
        synchronized (ClassLoaderInfo.class) {
            synchronized (this) {
                references--;
                Trace.println("ClassLoaderInfo " + codebase + " references: " + references);
                if (references > 0) {
                    return;
                }
                infos.remove(codebase.toString());
                AppletPanel.flushClassLoader(codebase);
            }
        }
    }

    synchronized void lock() throws InterruptedException {
        // Reentrant for the owning thread, but a single unlock frees it however many times lock
        // was called.
        while (locker != null && locker != Thread.currentThread()) {
            wait();
        }
        locker = Thread.currentThread();
    }

    synchronized void unlock() {
        locker = null;
        notifyAll();
    }

    synchronized boolean hasJar(String jar) {
        return jars.contains(jar);
    }

    synchronized void addJar(String jar) {
        jars.add(jar);
    }

    synchronized boolean getLocalJarsLoaded() {
        return localJarsLoaded;
    }

    synchronized void setLocalJarsLoaded(boolean loaded) {
        localJarsLoaded = loaded;
    }
}

/*
 * Stand-in for the JRE's sun.applet.AppletPanel, the applet runtime that JDK 11 dropped.
 * Only what the plug-in calls: a panel that is the applet's stub and runs its life cycle
 * on a handler thread, one event at a time.
 */
package sun.applet;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;

import sun.plugin.AppletObjectInputStream;
import sun.plugin.BeansApplet;

@SuppressWarnings({"deprecation", "removal"})
public abstract class AppletPanel extends Panel implements AppletStub, Runnable {
    // Only these eight events exist in this stub; the JRE class also defines resize and
    // loading-progress events.
    public static final int APPLET_DISPOSE = 0;
    public static final int APPLET_LOAD = 1;
    public static final int APPLET_INIT = 2;
    public static final int APPLET_START = 3;
    public static final int APPLET_STOP = 4;
    public static final int APPLET_DESTROY = 5;
    public static final int APPLET_QUIT = 6;
    public static final int APPLET_ERROR = 7;

    /** The shared class loaders, one per codebase. */
    private static final Hashtable classloaders = new Hashtable();

    protected int status = APPLET_DISPOSE;
    protected boolean doInit = true;
    protected Applet applet;

    private Thread handler;
    private AppletClassLoader loader;
    private final LinkedList queue = new LinkedList();

    public abstract String getCode();

    public abstract String getJarFiles();

    public abstract String getSerializedObject();

    /** Starts the handler thread that takes the events. */
    public void init() {
        setLayout(new BorderLayout());
        // The handler thread is made in the current thread group, unlike the JRE, which runs it in
        // a thread group taken from the applet's class loader.
        handler = new Thread(this, "applet-" + getCode());
        handler.start();
    }

    public void sendEvent(int id) {
        synchronized (queue) {
            queue.add(Integer.valueOf(id));
            queue.notifyAll();
        }
    }

    private int getNextEvent() throws InterruptedException {
        synchronized (queue) {
            while (queue.isEmpty()) {
                queue.wait();
            }
            return ((Integer) queue.removeFirst()).intValue();
        }
    }

    public void run() {
        while (true) {
            int evt;
            try {
                evt = getNextEvent();
            } catch (InterruptedException e) {
                if (status == APPLET_ERROR) {
                    return;
                }
                continue;
            }
            if (evt == APPLET_QUIT) {
                return;
            }
            try {
                handle(evt);
            } catch (Throwable t) {
                if (status == APPLET_ERROR) {
                    return; // closed while loading
                }
                status = APPLET_ERROR;
                add("Center", new Label(t.getClass().getSimpleName() + ": " + t.getMessage(), Label.CENTER));
                validate();
                showAppletStatus("error: " + t);
                showAppletLog("exception: " + t);
                t.printStackTrace();
                repaint();
            }
        }
    }

    private void handle(int evt) throws Exception {
        switch (evt) {
        case APPLET_LOAD:
            if (status != APPLET_DISPOSE) {
                return;
            }
            status = APPLET_LOAD;
            showAppletStatus("loading " + getName());
            loader = getClassLoader(getCodeBase());
            Thread.currentThread().setContextClassLoader(loader);
            loadJarFiles(loader);
            applet = createApplet(loader);
            if (applet == null || status != APPLET_LOAD) {
                applet = null;
                return;
            }
            applet.setStub(this);
            applet.setVisible(false);
            add("Center", applet);
            validate();
            showAppletStatus("loaded");
            break;
        case APPLET_INIT:
            if (status != APPLET_LOAD || applet == null) {
                return;
            }
            applet.resize(getWidth(), getHeight());
            if (doInit) {
                applet.init();
            }
            doInit = true;
            status = APPLET_INIT;
            showAppletStatus("initialized");
            break;
        case APPLET_START:
            if (status != APPLET_INIT && status != APPLET_STOP) {
                return;
            }
            applet.setVisible(true);
            applet.start();
            validate();
            status = APPLET_START;
            showAppletStatus("started");
            break;
        case APPLET_STOP:
            if (status != APPLET_START) {
                return;
            }
            applet.setVisible(false);
            applet.stop();
            status = APPLET_STOP;
            showAppletStatus("stopped");
            break;
        case APPLET_DESTROY:
            if (status != APPLET_STOP && status != APPLET_INIT) {
                return;
            }
            applet.destroy();
            status = APPLET_DESTROY;
            showAppletStatus("destroyed");
            break;
        case APPLET_DISPOSE:
            if (status != APPLET_DESTROY && status != APPLET_LOAD) {
                return;
            }
            if (applet != null) {
                remove(applet);
                applet = null;
            }
            status = APPLET_DISPOSE;
            showAppletStatus("disposed");
            break;
        }
    }

    /** Called while the applet loads, to give it up. */
    protected void stopLoading() {
        if (handler != null) {
            handler.interrupt();
        }
    }

    public Thread getAppletHandlerThread() {
        return handler;
    }

    protected void showAppletStatus(String msg) {
        if (getAppletContext() != null) {
            getAppletContext().showStatus(msg);
        }
    }

    protected void showAppletLog(String msg) {
        System.err.println(msg);
    }

    public Applet getApplet() {
        return applet;
    }

    protected Applet createApplet(AppletClassLoader loader)
    throws ClassNotFoundException, IllegalAccessException, IOException,
    InstantiationException, InterruptedException {
        String code = getCode();
        if (code == null) {
            // a serialized applet: in the applet's jars, else on its codebase
            String ser = getSerializedObject();
            InputStream in = loader.getResourceAsStream(ser);
            if (in == null) {
                in = new URL(getCodeBase(), ser).openStream();
            }
            try (AppletObjectInputStream s = new AppletObjectInputStream(in, loader)) {
                Object o = s.readObject();
                doInit = false;
                return o instanceof Applet ? (Applet) o : new BeansApplet(o);
            }
        }
        if (code.endsWith(".class")) {
            code = code.substring(0, code.length() - 6);
        }
        return (Applet) loader.loadClass(code.replace('/', '.')).newInstance();
    }

    protected void loadJarFiles(AppletClassLoader loader) throws IOException, InterruptedException {
        String jars = getJarFiles();
        if (jars == null) {
            return;
        }
        String[] names = jars.split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().length() > 0) {
                loader.addJar(names[i].trim());
            }
        }
    }

    protected AppletClassLoader createClassLoader(URL codebase) {
        return new AppletClassLoader(codebase);
    }

    private synchronized AppletClassLoader getClassLoader(URL codebase) {
        synchronized (classloaders) {
            AppletClassLoader c = (AppletClassLoader) classloaders.get(codebase.toString());
            if (c == null) {
                c = createClassLoader(codebase);
                classloaders.put(codebase.toString(), c);
            }
            return c;
        }
    }

    /** Drops the shared class loader of a codebase: its next applet loads fresh classes. */
    public static void flushClassLoader(URL codebase) {
        classloaders.remove(codebase.toString());
    }

    public boolean isActive() {
        return status == APPLET_START;
    }

    public void appletResize(int width, int height) {
        setSize(width, height);
        if (applet != null) {
            applet.setSize(width, height);
        }
        validate();
    }
}

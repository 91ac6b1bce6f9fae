/*
 * Keeps the viewers registered with one page context and answers applet-side queries over them.
 * getApplet scans them for a matching name, and getApplets collects each viewer's non-null applet.
 * Images come straight from the AWT toolkit and sounds from Applet.newAudioClip. A viewer must be
 * added with addAppletInContext before other applets can find it, and removed when it closes.
 * Streams sit in a string-keyed map shared by every caller of this context.
 */
package sun.plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The AppletContext of every viewer on a page: it finds the page's
 * applets by name and loads images and sounds. Showing a document or a
 * status is the browser's.
 */
@SuppressWarnings("deprecation")
public abstract class ActivatorAppletContext implements AppletContext {
    /**
     * Viewers are kept in the order they were added, so with duplicate names getApplet returns the
     * earliest one still registered.
     */
    private Vector viewers = new Vector();
    /**
     * setStream with a key already present replaces the earlier stream.
     */
    private HashMap streams = new HashMap();

    public void addAppletInContext(AppletViewer viewer) {
        viewers.addElement(viewer);
    }

    public void removeAppletFromContext(AppletViewer viewer) {
        viewers.removeElement(viewer);
    }

    public Applet getApplet(String name) {
        Enumeration e = viewers.elements();
        while (e.hasMoreElements()) {
            AppletViewer viewer = (AppletViewer) e.nextElement();
            // A null name matches nothing, so getApplet(null) returns null even if a viewer's name
            // is null.
            if (name != null && name.equals(viewer.getName())) {
                return viewer.getApplet();
            }
        }
        return null;
    }

    public Enumeration getApplets() {
        Vector applets = new Vector();
        Enumeration e = viewers.elements();
        while (e.hasMoreElements()) {
            Applet applet = ((AppletViewer) e.nextElement()).getApplet();
            // Viewers that hold no applet are skipped, so the count can be lower than the number
            // of registered viewers.
            if (applet != null) {
                applets.addElement(applet);
            }
        }
        // The enumeration is over a new Vector, so viewers added or removed later do not change
        // what the caller sees.
        return applets.elements();
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        // An unknown key gives null.
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }

    public abstract void showDocument(URL url);

    public abstract void showDocument(URL url, String target);

    public abstract void showStatus(String status);
}

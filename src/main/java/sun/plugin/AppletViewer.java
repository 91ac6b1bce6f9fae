package sun.plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.server.RMISocketFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.applet.AppletClassLoader;
import sun.applet.AppletPanel;
import sun.net.www.MimeTable;
import sun.plugin.cachescheme.AppletInstallationException;
import sun.plugin.cachescheme.CacheInterface;
import sun.plugin.cachescheme.EntryNotFoundException;
import sun.plugin.cachescheme.HTMLInstaller;
import sun.plugin.protocol.PluginProxyHandler;
import sun.plugin.protocol.ProxyHandler;
import sun.plugin.protocol.ProxyType;
import sun.plugin.protocol.jdk12.http.HttpURLConnection;
import sun.plugin.security.PluginClassLoader;
import sun.plugin.usability.Trace;

@SuppressWarnings("removal")
public abstract class AppletViewer extends AppletPanel implements ProxyType {
    public final static int NETWORK_ACCESS_NONE = 0;
    public final static int NETWORK_ACCESS_HOST = 1;
    public final static int NETWORK_ACCESS_UNRESTRICTED = 2;

    private static boolean initialized = false;
    public static boolean javaEnabled = true;
    public static String theVersion = "1.1";

    // Serialization support
    private static String defaultSaveFile = "Applet.ser";

    private static String propertiesFileName = "properties";

    public static File theUserPropertiesFile;
    public static File theAppletViewerPropsFile;

    URL documentURL = null;
    URL baseURL = null;

    private static AppletMessageHandler amh = new AppletMessageHandler("appletpanel");
    /**
     * Table of all key/value pairs
     */
    protected Hashtable atts = new Hashtable();

    private static ResourceBundle rb = null;
    private String cookedJars;
    private ActivatorAppletContext appletContext = null;

    // Used for serialized object support
    private InputStream is;

    // Lazily resolved class object used as the lock around super.init()
    static Class appletViewerClass = null;

    public static void loadPropertiesFiles() {

        // Private properties
        String sep = File.separator;
        theUserPropertiesFile = new File(System.getProperty("user.home")
                + sep + ".java" + sep + propertiesFileName);
        new File(theUserPropertiesFile.getParent()).mkdirs();

        // Global properties
        theAppletViewerPropsFile = new File(System.getProperty("java.home")
                + sep + "lib" + sep + "appletviewer.properties");
    }

    @SuppressWarnings("deprecation")
    public static void initEnvironment(int ptype, String phost, String pURLs) {
        if (initialized) {
            return;
        }
        initialized = true;

        rb = ResourceBundle.getBundle("sun.plugin.resources.Activator");

        Properties props = new Properties(System.getProperties());
        props.put("acl.read", "+");
        props.put("acl.read.default", "");
        props.put("acl.write", "+");
        props.put("acl.write.default", "");
        props.put("browser", "sun.plugin");
        props.put("browser.version", theVersion);
        props.put("browser.vendor", "Sun Microsystems Inc.");
        props.put("http.agent", "Activator/" + theVersion);

        props.put("package.restrict.access.sun", "true");
        props.put("package.restrict.access.netscape", "false");
        props.put("package.restrict.definition.java", "true");
        props.put("package.restrict.definition.sun", "true");
        props.put("package.restrict.definition.netscape", "true");

        // System properties that applets are allowed to read
        props.put("java.version.applet", "true");
        props.put("java.vendor.applet", "true");
        props.put("java.vendor.url.applet", "true");
        props.put("java.class.version.applet", "true");
        props.put("os.name.applet", "true");
        props.put("os.version.applet", "true");
        props.put("os.arch.applet", "true");
        props.put("file.separator.applet", "true");
        props.put("path.separator.applet", "true");
        props.put("line.separator.applet", "true");

        String extprocols = props.getProperty("java.protocol.handler.pkgs");
        if (extprocols != null)
          props.put("java.protocol.handler.pkgs", extprocols +
                "|sun.plugin.protocol.jdk12");
        else
          props.put("java.protocol.handler.pkgs",
                "sun.plugin.protocol.jdk12");

        // Install the CookieHandler implementation for HTTP URLConnection

        HttpURLConnection.setCookieHandler(new ActivatorCookieHandler());

        // By default, we allow user interaction
        URLConnection.setDefaultAllowUserInteraction(true);

        // Check if there is a user properties, if so,
        // override any properties set as activator configuration file
        try (FileInputStream ufis = new FileInputStream(theUserPropertiesFile)) {
            props.load(new BufferedInputStream(ufis));
        } catch (Exception e) {
            // ignore a missing or unreadable user file
        }

        String proxyAuthFlag = props.getProperty("javaplugin.proxy.authentication", "true");
        String showConsole = props.getProperty("javaplugin.console", "false");
        String enableApplet = props.getProperty("javaplugin.enabled", "true");

        // Set the java.enabled flag
        if ("false".equalsIgnoreCase(enableApplet)) {
            javaEnabled = false;
            System.err.println(getMessage("java_not_enabled"));
            System.setProperties(props);
            return;
        }

        // Show the java console if requested. This has to be enabled before
        // the first output to system.out or system.err happens
        if ("true".equalsIgnoreCase(showConsole)) {
            JavaRunTime.showJavaConsole(true);

            // display some extra information if running with Java Console
            System.out.print(getMessage("product_name"));
            String str = System.getProperty("javaplugin.version");
            if (str != null)
               System.out.print(": " + getMessage("version") + " " + str);
            System.out.println("");
            System.out.println(getMessage("using_jre_version") + " " +
                     System.getProperty("java.version") + " " +
                     System.getProperty("java.vm.name"));
            System.out.println(getMessage("user_home_dir")+" = "+System.getProperty("user.home"));
        }

        // Let the user override the browser proxy settings
        String overProxyFlag = props.getProperty("javaplugin.proxy.usebrowsersettings", "true");
        if ("false".equalsIgnoreCase(overProxyFlag)) {
            // If overriden, pickup javaplugin.proxy.settings
            System.out.println(getMessage("user_overriden_browser"));
            ptype = PROXY_TYPE_MANUAL;
            phost = props.getProperty("javaplugin.proxy.settings","");
            if (phost.length() == 0)
              ptype = PROXY_TYPE_NO_PROXY;
            pURLs = "";
        }

        System.out.print(getMessage("proxy_configuration"));
        // Display proxy information
        switch (ptype) {
        case PROXY_TYPE_MANUAL:
            System.out.println(getMessage("manual_config"));
            System.out.println("     "+getMessage("proxy_is")+phost);
            System.out.println("     "+getMessage("proxy_override_is")+pURLs);
            break;
        case PROXY_TYPE_AUTOCONFIG:
            System.out.println(getMessage("auto_config"));
            break;
        case PROXY_TYPE_BROWSER:
            System.out.println(getMessage("browser_config"));
            System.setProperty("mozilla.workaround", "true");
            break;
        default:
            System.out.println(getMessage("no_proxy"));
            ptype = PROXY_TYPE_NO_PROXY;
        }
        System.out.println("");

        try {
            Class c = Class.forName("sun.misc.ExtensionDependency");
            if (c != null) {
              Class cls[] = new Class[1];
              cls[0] = Class.forName("sun.misc.ExtensionInstallationProvider");
              Method m = c.getMethod("addExtensionInstallationProvider", cls);
              if (m != null) {
                  Object objs[] = new Object[1];
                  objs[0] = new ExtensionInstallationImpl();
                  m.invoke(null, objs);
              } else {
                Trace.println(
                    "Dependent Extension Provider not installed : Cannot get the  addExtensionInstallationProvider method");
              }
            }
            else {
                Trace.println(
                "Dependent Extension Provider not installed : Cannot get the Sun.misc.ExtensionDependency class");
            }
        } catch (Throwable ex) {
            Trace.println(ex);
        }

        // Show system properties if requested
        if (Trace.isEnabled()) {
          Enumeration pnames = System.getProperties().propertyNames();
          while (pnames.hasMoreElements()) {
              String pname = (String)pnames.nextElement();
              Trace.println(pname + " = " + System.getProperty(pname));
          }
        }

        // Remove all of the HTTP, FTP, Gopher, Socks, ... proxy related stuff
        props.remove("proxyHost");
        props.remove("proxyPort");
        props.remove("http.proxyHost");
        props.remove("http.proxyPort");
        props.remove("https.proxyHost");
        props.remove("https.proxyPort");
        props.remove("ftpProxyHost");
        props.remove("ftpProxyPort");
        props.remove("ftpProxySet");
        props.remove("gopherProxyHost");
        props.remove("gopherProxyPort");
        props.remove("gopherProxySet");
        props.remove("socksProxyHost");
        props.remove("socksProxyPort");

        if (ptype != PROXY_TYPE_NO_PROXY) { // If proxy needed, setup Proxy Handler
            ProxyHandler ph = getDefaultProxyHandler(ptype, phost, pURLs);

            // Set up a Proxy Handler
            try {
                PluginProxyHandler.setDefaultProxyHandler(ph);
            } catch (Throwable e) {
                e.printStackTrace();
                System.out.println(getMessage("protocol_handler_error"));
            }

            // setup RMI
            try {
                RMISocketFactory.setSocketFactory(new RMIPluginSocketFactory());
            } catch (java.io.IOException e) {
                // only set this property once
            }
        }

        // Set up the Authenticator Class for password protected proxies
        // Use the flag read from properties file
        if ("true".equalsIgnoreCase(proxyAuthFlag)) {
            Authenticator.setDefault(new PluginAuthenticator());
        }

        // Show the Java Console Help menu if requested
        if ("true".equalsIgnoreCase(showConsole)) {
            JavaRunTime.getJavaConsole().displayHelp();
        }

        System.setProperties(props);

        try {
            // initialize the MIME type and file association
            MimeTable.getDefaultTable();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        System.setSecurityManager(new ActivatorSecurityManager());
    }

    /* Create an applet viewer.
     * @param ac the applet context this viewer is added to.
     * @exception IllegalArgumentException if the context is null
     */
    protected AppletViewer(ActivatorAppletContext ac) {
        super();
        if (ac == null) {
            throw new IllegalArgumentException("AppletContext");
        }
        this.appletContext = ac;
        ac.addAppletInContext(this);
    }

    public void init() {
        ClassLoaderInfo info = ClassLoaderInfo.find(this);
        info.addReference();

        synchronized ((appletViewerClass == null) ?
                      (appletViewerClass = classForName("sun.plugin.AppletViewer")) :
                      appletViewerClass) {
            super.init();
        }

        Runnable install = new Runnable() {
            public void run() {
                HTMLInstaller hi = new HTMLInstaller();
                Hashtable ats = (Hashtable)atts.clone();
                try {
                    hi.install(ats, getCodeBase());
                } catch (AppletInstallationException e) {
                    e.printStackTrace();
                } catch (EntryNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        Thread fork = new Thread(install);
        Trace.println("Spawning a thread for HTML Installation");
        fork.start();

        sendEvent(AppletPanel.APPLET_LOAD);
        sendEvent(AppletPanel.APPLET_INIT);
    }


    /**
     *  callBacks to applet
     */
    public void appletStart() {
        sendEvent(AppletPanel.APPLET_START);
    }

    public void appletStop() {
        sendEvent(AppletPanel.APPLET_STOP);
    }

    public void onClose(final int timeOut) {
        Runnable onprivateclose = new Runnable() {
            public void run() {
                onPrivateClose(timeOut);
            }
        };

        Thread destructorThread = new Thread(onprivateclose);
        Trace.println("Spawning a thread ");
        destructorThread.start();
    }

    protected void onPrivateClose(int timeOut) {
        appletContext.removeAppletFromContext(this);
        if (super.status == APPLET_LOAD) {
            Trace.println("Loading applet..");
            Trace.println("Stopped loading...");
            stopLoading();
        }

        Trace.println("Sending events to applet. STOP");
        sendEvent(AppletPanel.APPLET_STOP);

        Trace.println("Sending events to applet. DESTROY");
        sendEvent(AppletPanel.APPLET_DESTROY);
        Trace.println("Sending events to applet. DISPOSE ");
        sendEvent(AppletPanel.APPLET_DISPOSE);
        Trace.println("Sending events to applet. QUIT");
        sendEvent(AppletPanel.APPLET_QUIT);

        Trace.println("Done sending events...");

        Trace.println("Finding information...");
        ClassLoaderInfo info = ClassLoaderInfo.find(this);

        info.removeReference();
        Trace.println("Done...");
    }

    public void onCloseTemp(int timeOut) {
        appletContext.removeAppletFromContext(this);
        if (super.status == APPLET_LOAD) {
            Trace.println("Loading applet..");
            super.status = APPLET_ERROR;
            stopLoading();
            Trace.println("Stopped loading...");
            getAppletHandlerThread().interrupt();
            Trace.println("interrrupted thread...");
            return;
        }

        Trace.println("Sending events to applet. STOP");
        sendEvent(AppletPanel.APPLET_STOP);
        Trace.println("Sending events to applet. DESTROY");
        sendEvent(AppletPanel.APPLET_DESTROY);
        Trace.println("Sending events to applet. DISPOSE ");
        sendEvent(AppletPanel.APPLET_DISPOSE);
        Trace.println("Sending events to applet. QUIT");
        sendEvent(AppletPanel.APPLET_QUIT);

        Trace.println("Done sending events...");

        try {
            Trace.println("Waiting for timeout...");
            if (timeOut >= 0) {
                Trace.println("Doing a join...");
                getAppletHandlerThread().join(timeOut);
                Trace.println("Done with join ...");
            }
        } catch (InterruptedException e) {
        }

        Trace.println("Finding information...");
        ClassLoaderInfo info = ClassLoaderInfo.find(this);
        info.removeReference();
        Trace.println("Done...");
    }

    protected void initProperties() {
        String at = getParameter("java_codebase");
        if (at == null) {
            at = getParameter("codebase");
        }
        if (at != null) {
            String at1 = (at.endsWith("/")) ? at : at + "/";
            try {
                baseURL = new URL(documentURL, at1);
            } catch (MalformedURLException e) {
            }
        }
        if (baseURL == null) {
            String file = documentURL.getFile();
            int lastSlash = file.lastIndexOf('/');
            if (lastSlash > 0 && lastSlash < file.length() - 1) {
                try {
                    baseURL = new URL(documentURL, file.substring(0, lastSlash + 1));
                } catch (MalformedURLException e) {
                }
            }
        }
        if (baseURL == null) {
            baseURL = documentURL;
        }
    }

    /**
     * Get a parameter value.
     */
    public String getParameter(String name) {
        name = name.toLowerCase(); // case insensitive matches
        if (atts.get(name) != null) {
            return (String)atts.get(name);
        }
        String retVal = null;
        try {
            retVal = getParameterFromHTML(name);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (retVal != null) {
            atts.put(name.toLowerCase(), retVal);
        }
        return retVal;
    }

    /**
     * Get a copy of the parameters.
     */
    public Hashtable getParameters() {
        return (Hashtable)atts.clone();
    }

    /**
     * Get a parameter value.
     */
    protected abstract String getParameterFromHTML(String name);

    /**
     * Set a parameter value.
    */
    public void setParameter(String name, Object value) {
        name = name.toLowerCase(); // case insensitive matches
        atts.put(name, value.toString());
    }

    /**
     * Get the document base. Use this as the base for loading
     * images and sounds.
    */
    public URL getDocumentBase() {
        return documentURL;
    }

    public void setDocumentBase(URL documentBase) {
        this.documentURL = documentBase;
    }

    /**
     * Return the URL that locates the CODE HTML attribute
     */
    public URL getCodeBase() {
        return baseURL;
    }

    /**
     * Return the desired width.
     */
    public int getWidth() {
        String s = getParameter("width");
        // a percentage is the browser's to resolve
        return ((s != null && !s.endsWith("%")) ? Integer.valueOf(s) : 0);
    }

    /**
     * Return the desired height.
     */
    public int getHeight() {
        String s = getParameter("height");
        return ((s != null && !s.endsWith("%")) ? Integer.valueOf(s) : 0);
    }

    /**
     * Return the code attribute.
     */
    public String getCode() {
        String clsid = getParameter("classid");
        String code = null;

        if (clsid != null) {
            int javaIndex = clsid.indexOf("java:");
            if (javaIndex > -1) {
                code = clsid.substring(javaIndex + 5);
                if (code != null && !code.equals(""))
                    return code;
            }
        }

        code = getParameter("java_code");
        if (code == null) {
            code = getParameter("code");
        }
        return code;
    }

    /**
     * Return the jar files.
     */
    public String getJarFiles() {
        return cookedJars;
    }

    protected Vector getLocalJarFiles() {
        String sep = File.separator;
        String libDir = System.getProperty("java.home") + sep + "lib";
        String appLetExtDir = libDir + sep + "applet";
        return getJarFilesFromPath(appLetExtDir);
    }

    private Vector getJarFilesFromPath(String path) {
        File dir = new File(path);

        if (!dir.exists()) {
            return null;
        }

        String list[];
        list = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });

        Vector jarFiles = new Vector();
        String sep = File.separator;
        for (int i = 0; i < list.length; i++) {
          String path1 = path + sep + list[i];
          jarFiles.add(new File(path1));
        }
        return jarFiles;
    }

    /**
     * Load the jar files of the applet, including any cache jars.
     */
    protected void loadJarFiles(AppletClassLoader loader) throws IOException, InterruptedException {
        Vector CacheArchiveTag = new Vector();
        Vector CacheVersionTag = new Vector();

        String jars = getParameter("java_archive");
        if (jars == null) {
            jars = getParameter("archive");
        }

        //load any cache jars here..
        if (getCodeBase().getProtocol().equalsIgnoreCase("http") || getCodeBase().getProtocol().equalsIgnoreCase("https")) {
            //Check if any cache related parameters have been set
            //If so, then load the cache jar files first
            //then ask normal browser to get the archive files

            //Get the cache related tag titles..

            String CacheOptionTag = getParameter("cache_option");
            Trace.println("Read the Cache option Tag...:" + CacheOptionTag);
            if (CacheOptionTag == null) {
              Trace.println("Cache Option NOT specified.");
              Trace.println("Reverting to default Browser Cache..");
            }

            String ArchiveTag = getParameter("cache_archive");
            Trace.println("Read the Cache Archive tag ...:" + ArchiveTag);

            if (ArchiveTag != null) {
              StringTokenizer arch = new StringTokenizer(ArchiveTag, ",",false);
              while (arch.hasMoreTokens()) {
                CacheArchiveTag.addElement(arch.nextToken().trim());
              }
            }
            else {
              Trace.println("Cache Archive Tag Not specified.");
              Trace.println("Ignore the Cache option if specified..");
              CacheOptionTag = null;
            }

            if (Trace.isEnabled()) {
                Enumeration eCacheArchiveTag = CacheArchiveTag.elements();
                while (eCacheArchiveTag.hasMoreElements()) {
                    Trace.println(eCacheArchiveTag.nextElement().toString());
                }
            }

            String VersionTag = getParameter("cache_version");
            Trace.println("Read the Cache Version tag ...:" + VersionTag);

            if (VersionTag == null) {
              Trace.println("Cache Version Tag Not specified.");
              Trace.println("Ignore the Cache version if specified..");
              Enumeration eCacheArchiveTag = CacheArchiveTag.elements();
              while (eCacheArchiveTag.hasMoreElements()) {
                CacheVersionTag.addElement(new Integer(-1));
                eCacheArchiveTag.nextElement();
              }
            }
            else {
              StringTokenizer ver = new StringTokenizer(VersionTag, ",",
                  false);
              Enumeration eCacheArchiveTag = CacheArchiveTag.elements();
              while (eCacheArchiveTag.hasMoreElements()) {
                Integer tmp = new Integer( -1);
                if (ver.hasMoreTokens()) {
                  String VersionTmp = ver.nextToken().trim();

                  // A version of the form A.B.C.D is folded into one
                  // number, each part read as hexadecimal, a byte each

                  StringTokenizer versionParts = new StringTokenizer(VersionTmp, ".",
                      false);
                  if (versionParts.countTokens() == 4) {
                    int Ver = 0;
                    while (versionParts.hasMoreTokens()) {
                      String jarVer = versionParts.nextToken().trim();
                      Ver = (Ver * 256) + Integer.parseInt(jarVer, 16);
                    }
                    tmp = new Integer(Ver);
                  } else {
                    Trace.println(
                        "Cache Version Tag is not valid.");
                    Trace.println("Ignore the Cache option if specified..");
                  }
                }

                CacheVersionTag.addElement(tmp);
                eCacheArchiveTag.nextElement();
              }
            }

            if (Trace.isEnabled()) {
                Enumeration eCacheVersionTag = CacheVersionTag.elements();
                while (eCacheVersionTag.hasMoreElements()) {
                    Trace.println(eCacheVersionTag.nextElement().toString());
                }
            }

            //Now create the appropriate instance of a Class to retrieve jars from cache

            Class cacheClass = cacheHandlerFactory(CacheOptionTag);

            Vector returnCacheJars = new Vector();
            if (cacheClass != null) {
                try {
                  Class params[] = {};
                  Method method = cacheClass.getMethod("getCacheURLConnection",
                                                       params);
                  CacheInterface cacheInstance = (CacheInterface) (method.
                      invoke(cacheClass, null));

                  returnCacheJars = cacheInstance.returnJarFilesLocation(
                      CacheArchiveTag, CacheOptionTag, CacheVersionTag,
                      this.getCodeBase());
                }
                catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                }
                catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
                catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                }
            } //end-if

            //We need to set the correct jar parameter for the parent thread to load..

            // If cache_option = browser or cache_option is not specified then
            // the ordinary java_archive or archive tags are used together
            // with the cache_archive values.
            if (CacheOptionTag == null ||
                CacheOptionTag.equalsIgnoreCase("browser")) {
              if (jars == null) {
                jars = ArchiveTag;
              } else if (ArchiveTag != null) {
                jars = jars + "," + ArchiveTag;
              }
            }

            if (returnCacheJars.size() > 0) {
              ((PluginClassLoader) loader).addCacheJar(returnCacheJars);
            }
        }

        /*
         * Determine the jar files that we would like
         * to load. Since they are separated by commas
         * ',', we then used tokenizer to extract each
         * individual one out.
         */
        ClassLoaderInfo info = ClassLoaderInfo.find(this);
        try {
            info.lock();

            /*
             * Let's check whether this class loader has
             * been used to load local jar yet.  If not,
             * we will load them first.
             */
            if (!info.getLocalJarsLoaded() && (loader instanceof PluginClassLoader)) {
                PluginClassLoader pcl = (PluginClassLoader)loader;
                Vector jarf = getLocalJarFiles();
                pcl.addCacheJar(jarf);
                info.setLocalJarsLoaded(true);
            }

            if (jars == null) {
                return; // no more jars specified for this instance
            }

            /*
            * Here we go through the jar names specified by the
            * archive attribute.  We will strip out those that
            * have been loaded by the current instance's class
            * loader.
            */

            // rebuild jar list such that any jars which have been previously
            // loaded are not reloaded
            String nowJars = "";
            StringTokenizer jartok = new StringTokenizer(jars, ",", false);
            while (jartok.hasMoreTokens()) {
                String jarurl = jartok.nextToken().trim();

                if (info.hasJar(jarurl)) {
                  continue; // this applet has already loaded this jar
                }
                info.addJar(jarurl);

                if (nowJars.equals("")) {
                  nowJars = jarurl;
                } else {
                  nowJars = nowJars + "," + jarurl;
                }
            }

            cookedJars = nowJars;

            // At this point, the list of jar files that we would
            // like to load is in <nowJars>, which is pointed to
            // by <cookedJars>, therefore we are now ready to go.
            // Just call the super loadJarFiles() method, and it
            // will do the trick.
            super.loadJarFiles(loader);
        } finally {
            info.unlock();
        }
    }


    /*
     * The following methods are used to provide support for Java Beans.
     */

    /**
     * Get the html attribute "java_object".
     * If this is null, then just try "object", the OBJECT tag attribute.
     */
    public String getSerializedObject() {
        String serObjName = getParameter("java_object");
        if (serObjName == null)
            serObjName = getParameter("object");

        return serObjName;
    }

    /**
     * Return the current applet, or null if there is none or if it
     * only wraps a bean.
    */
    public Applet getApplet() {
        Applet app = super.getApplet();
        if (app != null) {
            if (app instanceof BeansApplet)
                return null;
            else
                return app;
        }
        return null;
    }

    /**
     * Return the Applet or bean instance that is embedded inside this
     * viewer.
     */
    public Object getViewedObject(){
        Applet app = super.getApplet();
        if( app instanceof BeansApplet ){
            BeansApplet bApp = (BeansApplet)app;
            return bApp.bean;
        }
        else
            return app;
    }

    public AppletContext getAppletContext() {
        return appletContext;
    }

    public void paint(Graphics g) {
        Object app = getViewedObject();
        if (app == null && g != null) {
          setBackground(java.awt.Color.lightGray);
          g.setColor(java.awt.Color.black);
          Dimension d = getSize();
          Font f = g.getFont();
          FontMetrics fm = (f != null) ? g.getFontMetrics(f) : null;
          String msg = getWaitingMessage();
          if (d != null && fm != null) {
              g.drawString(msg,
                           (d.width - fm.stringWidth(msg))/2,
                           (d.height + fm.getAscent()) / 2);
          }
        }
    }

    public String getWaitingMessage() {
         return getMessage("loading") + getHandledType() + " ...";
    }

    /**
     *  Load the applet/bean from the input stream. We intentionally arrange
     * no to close the input stream. It is the respousibility of the caller
     * to close it.
    */
    protected void load(InputStream is) {
        this.is = is;
    }


    /** Create the applet, either through the super class or by
     * deserializing it from the stream given to load().
     */
    protected Applet createApplet(final AppletClassLoader loader)
    throws ClassNotFoundException, IllegalAccessException,
    IOException, InstantiationException, InterruptedException {

        // If is == null, call the super class to see if serObjName exists
        if (is == null)
            return super.createApplet(loader);

        // There is no need to close the stream.
        Applet serApplet = null;
        AppletObjectInputStream s = new AppletObjectInputStream(is, loader);
        Object serObject = s.readObject();
        serApplet = (serObject instanceof Applet) ? (Applet) serObject : new BeansApplet(serObject);
        // Let AppletPanel know this has been "be-serialized".
        super.doInit = false;

        if (Thread.interrupted()) {
            try {
                super.status = APPLET_DISPOSE;
                serApplet = null;
                showAppletStatus("death");
            } catch (Throwable e) {
                Thread.currentThread().interrupt();
                return null;
            }
            Thread.currentThread().interrupt();
            return null;
        }
        // Read a de-serialized object into memory and return it...
        is = null;

        return serApplet;
    }

    public String getName() {
      String res = getParameter("name");

      if (res != null)
        return res;

      res = getCode();
      if (res != null) {
          int idx = res.lastIndexOf(".class");
          if (idx != -1)
            res = res.substring(0, idx);

      } else {
          // possibly this is an serialized object
          res = getSerializedObject();
          if (res != null) {
              int idx = res.lastIndexOf(".ser");
              if (idx != -1)
                res = res.substring(0, idx);
          }
      }

      return res;
    }

    protected String getHandledType() {
        return getMessage("java_applet");
    }


    public void setStatus(int status) {
        super.status = status;
    }

    public void showActivatorAppletStatus(String s) {
        showAppletStatus(s);
    }

    public void showActivatorAppletLog(String s) {
        showAppletLog(s);
    }

    public void setDoInit(boolean doIntial) {
        super.doInit = doIntial;
    }

    public static String getMessage(String key) {
        try {
             return rb.getString(key);
        }
        catch (MissingResourceException e) {
             return key;
        }
    }

    public static String[] getMessageArray(String key)
    {
        try {
             return rb.getStringArray(key);
        }
        catch (MissingResourceException e) {
             return new String[] { key };
        }
    }

    protected AppletClassLoader createClassLoader(URL codeBase) {
        return new PluginClassLoader(codeBase);
    }

    /**
    * Gets the default proxy type to be used.
    * This method will design and create an appropriate
    * proxy handler.
    */

    protected static ProxyHandler getDefaultProxyHandler(int ptype, String phost, String pURLs)
    {
       return new ActivatorProxyHandler(ptype, phost, pURLs);
    }

    protected Class cacheHandlerFactory(String type) {
      /**
       * Given the tag value that is 'legally' acceptable,
       * return the correct Cache Protocol Handler class
       */
      String suffix = "CacheURLConnection";

      String teststr = convertToRightForm(type);

      if (teststr == null)teststr = "Browser";

      String cacheDynamicClass = teststr + suffix;

      Class cacheClass = null;

      try {
          String p = "sun.plugin.cachescheme.";

          cacheDynamicClass = p + cacheDynamicClass;

          Trace.println(
                              "Trying to get an instance of Class : " +
                              cacheDynamicClass);

          cacheClass = Class.forName(cacheDynamicClass);

        }

      catch (ClassNotFoundException cfnf) {
       // Warn the user that the cache scheme cannot be used
       System.err.println("Invalid Cache_Option : " + type);
      }

      return cacheClass;

    } //end-cacheHandlerFactory..

    private String convertToRightForm(String orig) {
        String result = null;

        if (orig != null && orig.length() >= 2) {

            Trace.println("Original String before conversion to right form ..:" + orig);

            String tmp = orig.toLowerCase().trim();

            int i = tmp.length();

            int delta = i - 1;

            String t1 = tmp.substring(0, i - delta);

            String t2 = tmp.substring(i - delta);
            result = t1.toUpperCase() +t2;

        }
        return result;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

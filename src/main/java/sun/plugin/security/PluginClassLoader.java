package sun.plugin.security;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import sun.applet.AppletClassLoader;
import jdk.internal.loader.Resource;
import jdk.internal.loader.URLClassPath;

/**
 * A class loader class that knows how to load classes from the codebase
 * and from any cached jar files.
 *
 */

public class PluginClassLoader extends AppletClassLoader {
    /**
     * Created lazily and shared by all instances.
     */
    private static RuntimePermission usePolicyPermission;
    private URL base;
    private URLClassPath cachedUCP;
    private Hashtable<CodeSource, ProtectionDomain> pdm = new Hashtable<>();
    private Vector cachedJarFiles;
    private String className;

    /**
     * Constructor
     */
    public PluginClassLoader(URL codeBase) {
        super(codeBase);
        this.base = codeBase;
    }

    /**
     * Get the permissions of the class
     *
     * @param codesource The codesource of the class
     * @return Permission to be granted to the class
     */
    protected PermissionCollection  getPermissions(CodeSource codesource){
        PermissionCollection pc=super.getPermissions(codesource);
        if(usePolicyPermission==null){
            usePolicyPermission =
                new RuntimePermission("usePolicy");
        }
        // AllPermission is added only for signed code when the policy does not already grant
        // usePolicy and TrustDecider approves the code source. A usePolicy grant leaves the policy
        // in charge.
        if(!pc.implies(usePolicyPermission) && codesource.getCertificates()!=null && TrustDecider.isAllPermissionGranted(codesource)){
            pc.add(new AllPermission());
        }

        //Now check the Cached jar files domain
        if(cachedUCP != null) {
            // Grants read access to each cached jar, so the code can open its own cached files.
            URL[] jars = cachedUCP.getURLs();
            for (int i = 0; i < jars.length; i ++) {
                pc.add ( new FilePermission( jars[i].getFile(), "read" ));
            }
            return pc;
        }
        else {
            return pc;
        }
    }

    /**
     * Get the ProtectionDomain to be granted to the class
     *
     * @param codesource The codesource of the resource whose
     *                   classes would be assigned to the domain
     * @return ProtectionDomain to be granted to the class
     */
    private ProtectionDomain getProtectionDomain(CodeSource codesource) {
        if (codesource == null) {
            return null;
        }
        // One domain is cached for each code source (codebase and signers) this loader defines
        // classes for. addCacheJar clears them so that the permissions are recomputed with the new
        // jar reads.
        ProtectionDomain pd = pdm.get(codesource);
        if (pd == null) {
            pd = new ProtectionDomain(codesource, getPermissions(codesource));
            pdm.put(codesource, pd);
        }
        return pd;
    }

    /**
     * Adds a JAR file, resolved against the given URL, to the search path.
     *
     * @param urlparent The URL for the resource, it is basically the appletviewer's codebase
     * @param jar The JAR file to be added / loaded
     */
    public void addMyJar(URL urlparent, String jar) {
        URL url;
        try {
            // Relative jar names resolve against urlparent, normally the codebase.
            url = new URL(urlparent, jar);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("name");
        }
        addURL(url);
    }

    /**
     * Add the cached jar files
     *
     * @param vJars Vector containing the cached jar files
     */
    public synchronized void addCacheJar(Vector vJars) {

        // A null or empty vector changes nothing.
        if (vJars == null) {
            return;
        }
        if (vJars.isEmpty()) {
            return;
        }
        // Created lazily. A null cachedUCP means no cached jar was ever added, and the find
        // methods then use only the codebase.
        if (null == cachedUCP) {
            cachedUCP = new URLClassPath(new URL[0], null);
        }

        boolean exists = false;
        URL[] urlsCached;
        URL urlnew;
        Enumeration cacheJarsEnum = vJars.elements();
        while (cacheJarsEnum.hasMoreElements()) {
            int i = 0;
            try {
                urlsCached = cachedUCP.getURLs();
                // Elements must be File objects; anything else throws ClassCastException.
                urlnew = ((File)cacheJarsEnum.nextElement()).toURL();
                exists = false;
                // A linear scan against the current URLs skips jars already on the cached path.
                while ((i < urlsCached.length) && exists == false) {

                    if (urlsCached[i].equals(urlnew)) {
                        exists = true;
                    }
                    i++;
                }
                if (!exists) {
                    cachedUCP.addURL(urlnew);
                    // Forces getProtectionDomain to rebuild, so the new jar's read permission is
                    // included.
                    pdm.clear();
                }
            } catch (MalformedURLException ex) {
                //Stop adding cached jars; the remote copy is used instead
                System.err.println("Plugin cache corrupted, using remote copy");
                // Jars added before the failing one stay on the cached path; the rest are skipped.
                return;
            }
        }
    }

    /**
     * Finds the class with the specified binary name, looking in the
     * cached jar files first.
     *
     * @param  name
     *         The binary name of the class
     *
     * @return  The resulting <tt>Class</tt> object
     *
     * @throws  ClassNotFoundException
     *          If the class could not be found
     */
    protected Class findClass(final String name)
        throws ClassNotFoundException
    {

        //
        // First try loading from our cached jar files, then try from the
        // remote host
        //
        if (null == cachedUCP) {
           return super.findClass(name);
        }
        // Runs privileged, so reading cached jar files does not depend on the caller's
        // permissions.
        try {
            return (Class)
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws ClassNotFoundException
                    {
                        // For example, "a.b.C" becomes "a/b/C.class".
                        String path = name.replace('.', '/').concat(".class");
                        Resource res = cachedUCP.getResource(path, false);
                    if (res != null) {
                            try {
                                return defineClass(name, res);
                            } catch (IOException e) {
                                throw new ClassNotFoundException(name, e);
                            }
                    } else {
                            // Not in the cache, so the class is loaded from the codebase.
                            return PluginClassLoader.super.findClass(name);
                    }
                }
            });
        } catch (java.security.PrivilegedActionException pae) {
            // run declares only ClassNotFoundException, so the cast holds.
            throw (ClassNotFoundException)pae.getException();
        }
    }

    /*
     * Defines a Class using the class bytes obtained from the specified
     * Resource. The resulting Class must be resolved before it can be
     * used.
     */
    private Class defineClass(String name, Resource res) throws IOException {
        int i = name.lastIndexOf('.');
        URL url = res.getCodeSourceURL();
        if (i != -1) {
            String pkgname = name.substring(0, i);
            // Check if package already loaded.
            Package pkg = getPackage(pkgname);
            Manifest man = res.getManifest();
            if (pkg != null) {
                // Package found, so check package sealing.
                boolean notsealed;
                // A sealed package only accepts classes from the URL it was sealed at. A package
                // that is not sealed must not become sealed by this class's manifest.
                if (pkg.isSealed()) {
                    // Verify that code source URL is the same.
                    notsealed = pkg.isSealed(url);
                } else {
                    // Make sure we are not attempting to seal the package
                    // at this code source URL.
                    notsealed = (man == null) || !isSealed(pkgname, man);
                }
                if (!notsealed) {
                    throw new SecurityException("sealing violation");
                }
            } else {
                if (man != null) {
                    definePackage(pkgname, man, url);
                } else {
                    // Without a manifest, the package is defined with no attributes and is not
                    // sealed.
                    definePackage(pkgname, null, null, null, null, null, null, null);
                }
            }
        }
        // Now read the class bytes and define the class
        byte[] b = res.getBytes();
        Certificate[] certs = res.getCertificates();
        // The code source is the codebase URL, not the cached jar's URL, so cached classes get the
        // codebase's permissions. The signers come from the jar entry.
        CodeSource cs = new CodeSource(this.base, certs);
        return defineClass(name, b, 0, b.length, getProtectionDomain(cs));
    }

    /*
     * Returns true if the specified package name is sealed according to the
     * given manifest.
     */
    private boolean isSealed(String name, Manifest man) {
        // A per-package entry, for example "a/b/", overrides the main attributes. Only a
        // case-insensitive "true" counts as sealed.
        Attributes attr = man.getAttributes(name.replace('.', '/').concat("/"));
        String sealed = null;
        if (attr != null) {
            sealed = attr.getValue(Attributes.Name.SEALED);
        }
        if (sealed == null) {
            if ((attr = man.getMainAttributes()) != null) {
                sealed = attr.getValue(Attributes.Name.SEALED);
            }
        }
        return "true".equalsIgnoreCase(sealed);
    }

    /**
     * Finds the resource with the specified name on the URL search path.
     *
     * @param name the name of the resource
     * @return a <code>URL</code> for the resource, or <code>null</code>
     * if the resource could not be found.
     */
    public URL findResource(String name)
    {
        Resource res = null;
        if (null != cachedUCP) {
            res = cachedUCP.getResource(name, false);
        }
      // Cached jars are searched first, then the codebase.
      return res != null ? res.getURL() : super.findResource(name);
    }

    /**
     * Returns an Enumeration of URLs representing all of the resources
     * on the URL search path having the specified name.
     *
     * @param name the resource name
     * @exception IOException if an I/O exception occurs
     */
    public Enumeration findResources(String name) throws IOException
    {
        if (null != cachedUCP) {
            // When the cache gives an enumeration, only cached matches are returned and the
            // codebase is not consulted.
            final Enumeration e = cachedUCP.getResources(name, true);
            if (null == e) {
                return super.findResources(name);
            } else {
                return new Enumeration() {
                    public Object nextElement() {
                        return ((Resource)e.nextElement()).getURL();
                    }
                    public boolean hasMoreElements() {
                        return e.hasMoreElements();
                    }
                };
            }
        }
        return super.findResources(name);
    }
}

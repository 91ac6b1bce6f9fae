/*
 * Stand-in for the JRE's sun.applet.AppletClassLoader, gone with the applet runtime in JDK 11.
 * A URLClassLoader over the applet's jars, then the codebase itself. Package access and
 * definition go through the SecurityManager; each applet jar gets its optional packages
 * checked (and installed) as it is opened.
 */
package sun.applet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLPermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;

import sun.misc.ExtensionDependency;

@SuppressWarnings("removal")
public class AppletClassLoader extends URLClassLoader {
    private final URL base;
    private final CodeSource codesource;

    protected AppletClassLoader(URL base) {
        super(new URL[0]);
        this.base = base;
        this.codesource = new CodeSource(base, (Certificate[]) null);
    }

    public URL getBaseURL() {
        return base;
    }

    /** Adds an applet jar, resolved against the codebase, with the optional packages it lists. */
    public void addJar(String name) throws IOException {
        URL url = new URL(base, name);
        URL jarUrl = new URL("jar:" + url + "!/");
        File[] installed = ExtensionDependency.checkExtensionsDependencies(
            ((JarURLConnection) jarUrl.openConnection()).getJarFile());
        addURL(url);
        for (int i = 0; i < installed.length; i++) {
            addURL(installed[i].toURI().toURL());
        }
    }

    /**
     * What the policy grants the code source (e.g. an installed optional package), and an
     * applet may connect back to its codebase host, also where JDK 17 asks for a URLPermission.
     */
    protected PermissionCollection getPermissions(CodeSource cs) {
        PermissionCollection pc = super.getPermissions(cs);
        PermissionCollection granted = (PermissionCollection) AccessController.doPrivileged(
            (PrivilegedAction) () -> Policy.getPolicy().getPermissions(cs));
        for (Enumeration e = granted.elements(); e.hasMoreElements();) {
            pc.add((Permission) e.nextElement());
        }
        if (base.getProtocol().startsWith("http")) {
            pc.add(new URLPermission(base.getProtocol() + "://" + base.getAuthority() + "/-"));
        }
        return pc;
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        int i = name.lastIndexOf('.');
        SecurityManager sm = System.getSecurityManager();
        if (i != -1 && sm != null) {
            sm.checkPackageAccess(name.substring(0, i));
        }
        return super.loadClass(name, resolve);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        final int i = name.lastIndexOf('.');
        final SecurityManager sm = System.getSecurityManager();
        if (i != -1 && sm != null) {
            // checked with the applet's own permissions, whoever asks for the class
            final String pkg = name.substring(0, i);
            ProtectionDomain pd = new ProtectionDomain(codesource, getPermissions(codesource));
            // lambdas, not inner classes: an inner class first loaded with an applet on the
            // stack would need accessClassInPackage.sun.applet
            AccessController.doPrivileged((PrivilegedAction) () -> {
                sm.checkPackageDefinition(pkg);
                return null;
            }, new AccessControlContext(new ProtectionDomain[] { pd }));
        }
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            // not in the jars: the codebase itself
        }
        final String path = name.replace('.', '/') + ".class";
        byte[] b = (byte[]) AccessController.doPrivileged((PrivilegedAction) () -> {
            try (InputStream in = new URL(base, path).openStream()) {
                return in.readAllBytes();
            } catch (IOException e) {
                return null;
            }
        });
        if (b == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, b, 0, b.length, codesource);
    }
}

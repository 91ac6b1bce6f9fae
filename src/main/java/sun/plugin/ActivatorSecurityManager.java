package sun.plugin;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

/**
 * The plug-in's SecurityManager. Besides the JDK's checks it honours the properties that
 * initEnvironment sets: with {@code package.restrict.access.<top>} or
 * {@code package.restrict.definition.<top>} "true", a package under {@code <top>} needs the
 * accessClassInPackage or defineClassInPackage permission; and a system property
 * {@code <name>} marked {@code <name>.applet} "true" may be read by any code.
 */
@SuppressWarnings("removal")
public class ActivatorSecurityManager extends SecurityManager {

    public void checkPackageAccess(String pkg) {
        super.checkPackageAccess(pkg);
        if (isRestricted("package.restrict.access.", pkg)) {
            checkPermission(new RuntimePermission("accessClassInPackage." + pkg));
        }
    }

    public void checkPackageDefinition(String pkg) {
        super.checkPackageDefinition(pkg);
        if (isRestricted("package.restrict.definition.", pkg)) {
            checkPermission(new RuntimePermission("defineClassInPackage." + pkg));
        }
    }

    public void checkPropertyAccess(String key) {
        try {
            super.checkPropertyAccess(key);
        } catch (SecurityException e) {
            if (!"true".equalsIgnoreCase(getProperty(key + ".applet"))) {
                throw e;
            }
        }
    }

    private static boolean isRestricted(String prefix, String pkg) {
        int i = pkg.indexOf('.');
        return "true".equalsIgnoreCase(getProperty(prefix + (i == -1 ? pkg : pkg.substring(0, i))));
    }

    private static String getProperty(String name) {
        return AccessController.doPrivileged(new GetPropertyAction(name));
    }
}

/*
 * Stand-in for the JRE's sun.misc.ExtensionDependency (optional-package mechanism, gone since JDK 9).
 * Checks the optional packages an applet jar lists (Extension-List) against the jars installed in
 * the java.ext.dirs folders, and asks the registered providers to install what is missing.
 * JDK 17 takes no java.ext.dirs: when unset, it is set here to user.home/.java/ext (created).
 */
package sun.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ExtensionDependency {
    private static final Vector<ExtensionInstallationProvider> providers = new Vector<>();

    static {
        if (System.getProperty("java.ext.dirs") == null) {
            File dir = new File(System.getProperty("user.home"), ".java" + File.separator + "ext");
            dir.mkdirs();
            System.setProperty("java.ext.dirs", dir.getPath());
        }
    }

    public static void addExtensionInstallationProvider(ExtensionInstallationProvider eip) {
        providers.add(eip);
    }

    /** Returns the installed jars that satisfy the jar's Extension-List; fails when one is missing. */
    public static File[] checkExtensionsDependencies(JarFile jar) throws IOException {
        Manifest manifest = jar.getManifest();
        String list = manifest == null ? null
            : manifest.getMainAttributes().getValue(Attributes.Name.EXTENSION_LIST);
        List<File> found = new ArrayList<>();
        for (StringTokenizer st = new StringTokenizer(list == null ? "" : list); st.hasMoreTokens();) {
            ExtensionInfo requested = info(manifest.getMainAttributes(), st.nextToken() + "-");
            ExtensionInfo[] installed = new ExtensionInfo[1];
            File file = find(requested, installed);
            for (int i = 0; file == null && i < providers.size(); i++) {
                try {
                    if (providers.get(i).installExtension(requested, installed[0])) {
                        file = find(requested, installed);
                    }
                } catch (ExtensionInstallationException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
            if (file == null) {
                throw new IOException("Optional package " + requested.name + " not installed from " + requested.url);
            }
            found.add(file);
        }
        return found.toArray(new File[0]);
    }

    /** The installed jar compatible with requested, or null; installed[0] gets an incompatible one of its name. */
    private static File find(ExtensionInfo requested, ExtensionInfo[] installed) throws IOException {
        StringTokenizer dirs = new StringTokenizer(System.getProperty("java.ext.dirs"), File.pathSeparator);
        while (dirs.hasMoreTokens()) {
            File[] files = new File(dirs.nextToken()).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (!files[i].getName().endsWith(".jar")) {
                    continue;
                }
                Manifest manifest;
                try (JarFile jar = new JarFile(files[i])) {
                    manifest = jar.getManifest();
                }
                ExtensionInfo info = manifest == null ? null : info(manifest.getMainAttributes(), "");
                if (info != null && requested.name.equals(info.name)) {
                    if (info.isCompatibleWith(requested) == ExtensionInfo.COMPATIBLE) {
                        return files[i];
                    }
                    installed[0] = info;
                }
            }
        }
        return null;
    }

    /** The package the attributes describe, each name with the prefix ("" for a package's own manifest). */
    private static ExtensionInfo info(Attributes attributes, String prefix) {
        ExtensionInfo info = new ExtensionInfo();
        info.name = attributes.getValue(prefix + "Extension-Name");
        info.title = attributes.getValue(prefix + "Specification-Title");
        if (info.title == null) {
            info.title = info.name;
        }
        info.specVersion = attributes.getValue(prefix + "Specification-Version");
        info.implementationVersion = attributes.getValue(prefix + "Implementation-Version");
        info.vendor = attributes.getValue(prefix + "Implementation-Vendor");
        info.vendorId = attributes.getValue(prefix + "Implementation-Vendor-Id");
        info.url = attributes.getValue(prefix + "Implementation-URL");
        return info;
    }
}

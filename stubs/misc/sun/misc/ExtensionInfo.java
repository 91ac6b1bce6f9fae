/*
 * Stand-in for the JRE's sun.misc.ExtensionInfo (optional-package mechanism, gone since JDK 9).
 * Describes an optional package: one an applet jar asks for, or one installed in java.ext.dirs.
 */
package sun.misc;

public class ExtensionInfo {
    public static final int COMPATIBLE = 0;
    public static final int REQUIRE_SPECIFICATION_UPGRADE = 1;
    public static final int REQUIRE_IMPLEMENTATION_UPGRADE = 2;
    public static final int REQUIRE_VENDOR_SWITCH = 3;
    public static final int INCOMPATIBLE = 4;

    public String title;
    public String name;
    public String specVersion;
    public String implementationVersion;
    public String vendor;
    public String vendorId;
    public String url;

    /** How this (installed) package serves the requested one: one of the constants above. */
    public int isCompatibleWith(ExtensionInfo requested) {
        if (!name.equals(requested.name)) {
            return INCOMPATIBLE;
        }
        if (requested.specVersion != null
            && (specVersion == null || compare(specVersion, requested.specVersion) < 0)) {
            return REQUIRE_SPECIFICATION_UPGRADE;
        }
        if (requested.vendorId != null && !requested.vendorId.equals(vendorId)) {
            return REQUIRE_VENDOR_SWITCH;
        }
        if (requested.implementationVersion != null && (implementationVersion == null
            || compare(implementationVersion, requested.implementationVersion) < 0)) {
            return REQUIRE_IMPLEMENTATION_UPGRADE;
        }
        return COMPATIBLE;
    }

    /** Compares two dotted versions part by part as numbers; a missing part is 0. */
    private static int compare(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    public String toString() {
        return name + " " + specVersion + " " + implementationVersion + " " + vendorId + " " + url;
    }
}

/*
 * Stand-in for the JRE's sun.misc.ExtensionInfo (optional-package mechanism, gone since JDK 9).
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

    public int isCompatibleWith(ExtensionInfo requested) {
        return INCOMPATIBLE; // TODO
    }
}

/*
 * Supplies the plug-in's user-facing strings as a key-to-value table that ListResourceBundle looks
 * up. getContents hands back the shared static array. The keys match those passed to
 * AppletViewer.getMessage elsewhere, such as console_caption and the password_dialog entries.
 */
package sun.plugin.resources;

import java.util.ListResourceBundle;

/**
 * The plug-in's messages.
 */
public class Activator extends ListResourceBundle {

    /**
     * ListResourceBundle reads this array into its own lookup table on first use, and a null key
     * or value here would make that step throw NullPointerException.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Most values are Strings, but console_help is a String array that JavaRunTime.displayHelp
     * prints one element per line, so its final empty element adds a blank line.
     * security_dialog.text0 to text4 carry no names, so whoever builds the warning must place the
     * publisher and verifier names between them in order. The cert_dialog.field entries are column
     * labels for certificate properties.
     */
    static final Object[][] contents = {
        { "product_name", "Applet Plug-in" },
        { "version", "Version" },
        { "using_jre_version", "Using JRE version" },
        { "user_home_dir", "User home directory" },
        { "java_not_enabled", "Java is not enabled in the plug-in settings" },
        { "user_overriden_browser", "User has overridden the browser's proxy settings." },
        { "proxy_configuration", "Proxy Configuration: " },
        { "manual_config", "Manual Configuration" },
        { "proxy_is", "Proxy: " },
        { "proxy_override_is", "Proxy Overrides: " },
        { "auto_config", "Automatic Proxy Configuration" },
        { "browser_config", "Browser Proxy Configuration" },
        { "no_proxy", "No proxy" },
        { "protocol_handler_error", "Error while setting up the proxy handler" },
        { "password_dialog.caption", "Password Needed" },
        { "password_dialog.name", "User name:" },
        { "password_dialog.password", "Password:" },
        { "loading", "Loading " },
        { "java_applet", "Java Applet" },
        { "console_caption", "Java Console" },
        { "console_help", new String[] {
            "This window shows what the plug-in and its applets print",
            "to System.out and System.err.",
            "Closing it hides it; it opens again with the next run.",
            "" } },
        { "security_dialog.caption", "Security Warning" },
        { "security_dialog.text0", "Do you want to install and run signed applet distributed by " },
        { "security_dialog.text1", "?\n\nPublisher authenticity verified by " },
        { "security_dialog.text2", ".\n\nCaution: " },
        { "security_dialog.text3", " asserts that this content is safe. You should only install or view this content if you trust " },
        { "security_dialog.text4", " to make that assertion." },
        { "security_dialog.buttonYes", "Grant this session" },
        { "security_dialog.buttonNo", "Deny" },
        { "security_dialog.buttonAlways", "Grant always" },
        { "security_dialog.buttonInfo", "More Info" },
        { "cert_dialog.caption", "Certificate Properties" },
        { "cert_dialog.field", "Field" },
        { "cert_dialog.value", "Value" },
        { "cert_dialog.field.Version", "Version" },
        { "cert_dialog.field.SerialNumber", "Serial Number" },
        { "cert_dialog.field.SignatureAlg", "Signature Algorithm" },
        { "cert_dialog.field.Issuer", "Issuer" },
        { "cert_dialog.field.EffectiveDate", "Valid From" },
        { "cert_dialog.field.ExpirationDate", "Valid To" },
        { "cert_dialog.field.Subject", "Subject" },
        { "cert_dialog.field.Signature", "Signature" },
        { "cert_dialog.okButton", "OK" },
        { "cert_dialog.issuerButton", "Issuer" },
    };
}

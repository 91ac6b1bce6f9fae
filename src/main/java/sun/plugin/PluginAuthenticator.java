/*
 * Answers each authentication request with a modal OK/Cancel dialog that shows the requesting host
 * and prompt above name and password fields.
 */
package sun.plugin;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the user, in a dialog, for the name and password a password protected proxy wants;
 * Cancel gives up.
 */
public class PluginAuthenticator extends Authenticator {
    protected PasswordAuthentication getPasswordAuthentication() {
        JTextField name = new JTextField(20);
        JPasswordField password = new JPasswordField(20);
        Object[] fields = {
            getRequestingHost() + ": " + getRequestingPrompt(),
            AppletViewer.getMessage("password_dialog.name"), name,
            AppletViewer.getMessage("password_dialog.password"), password
        };
        int rc = JOptionPane.showConfirmDialog(null, fields,
                                               AppletViewer.getMessage("password_dialog.caption"),
                                               JOptionPane.OK_CANCEL_OPTION);
        // Cancel, closing the dialog, or any other result returns null, which tells java.net that
        // no credentials are available.
        if (rc != JOptionPane.OK_OPTION) {
            return null;
        }
        // The name and password are whatever was typed, and may be empty.
        return new PasswordAuthentication(name.getText(), password.getPassword());
    }
}

/*
 * Shows a modal dialog with the fields of one X.509 certificate from a chain, chosen by `index`.
 * Selecting an entry in the field list calls `valueChanged`, which writes that field of
 * `certs[index]` into the shared `textArea`. The second button opens a new dialog on the same
 * array at `index+1`, owned by this one. `DoModal` must be called to build and show the dialog,
 * and it blocks until OK disposes it.
 */
package sun.plugin.security;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import sun.plugin.AppletViewer;
import sun.security.util.HexDumpEncoder;
import sun.security.x509.SerialNumber;

class CertificateDialog extends JDialog implements ListSelectionListener,
                                            ActionListener
{
    private Certificate[] certs = null;
    private int index = 0;
    JTextArea textArea = new JTextArea();

    CertificateDialog(JDialog parent, Certificate[] certs, int index) {
        // The superclass call must come first, so a null parent is replaced inline with a new,
        // never-shown `JDialog` as owner.
        super((parent != null) ? parent : new JDialog(),
              getMessage("cert_dialog.caption"), true);
        this.certs = certs;
        this.index = index;
    }

    void DoModal() {
        // Returns without showing anything if `index` is past the end or the entry is not X.509.
        // This guards the cast in `valueChanged`.
        if (certs.length <= index) {
            return;
        }
        else {
            if (!(certs[index] instanceof X509Certificate))
                return;
        }

        this.setBackground(SystemColor.control);
        Border etch = BorderFactory.createEtchedBorder();
        TitledBorder fieldBorder = BorderFactory.createTitledBorder(etch,
                                                getMessage("cert_dialog.field"));
        TitledBorder valueBorder = BorderFactory.createTitledBorder(etch,
                                                getMessage("cert_dialog.value"));

        Object[] fieldNames = {getMessage("cert_dialog.field.Version"),
                        getMessage("cert_dialog.field.SerialNumber"),
                        getMessage("cert_dialog.field.SignatureAlg"),
                        getMessage("cert_dialog.field.Issuer"),
                        getMessage("cert_dialog.field.EffectiveDate"),
                        getMessage("cert_dialog.field.ExpirationDate"),
                        getMessage("cert_dialog.field.Subject"),
                        getMessage("cert_dialog.field.Signature")
        };

        // The list order sets the case numbers in `valueChanged`: 0 is Version and 7 is Signature.
        JList l = new JList(fieldNames);
        l.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        l.addListSelectionListener(this);
        // Selecting row 0 after the listener is attached fires `valueChanged`, so the version is
        // already shown when the dialog opens.
        l.setSelectedIndex(0);
        JPanel     pl = new JPanel();
        pl.setLayout(new BorderLayout());
        pl.setBorder(fieldBorder);
        pl.add(new JScrollPane(l), "Center");

        textArea.setEditable(false);
        JPanel     pt = new JPanel();
        pt.setLayout(new BorderLayout());
        pt.setBorder(valueBorder);
        pt.add(new JScrollPane(textArea), "Center");

        JPanel     p = new JPanel();
        p.setLayout(new GridLayout(1, 2));
        p.add(pl);
        p.add(pt);

        JPanel     p0 = new JPanel();
        JButton b = new JButton(getMessage("cert_dialog.okButton"));
        p0.add(b);
        b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    dispose();
                }
            });
        JButton c = new JButton(getMessage("cert_dialog.issuerButton"));

        // The next-certificate button is active only if an entry exists after this one. With 3
        // certs, index 0 enables it, while index 2 gives 3 == 3 and disables it.
        if (certs.length != index+1)
            c.addActionListener(this);
        else
            c.setEnabled(false);
        p0.add(c);

        // Set up the dialog contents
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(p, "Center");
        getContentPane().add(p0, "South");
        // The size must be set before `setVisible`, because the override below centers the dialog
        // using `getSize`.
        setSize(500, 300);
        setResizable(false);
        // For this modal dialog, this call blocks until the dialog is disposed.
        setVisible(true);
    }

    public void actionPerformed( ActionEvent ae ) {
        // Passing `this` as parent stacks the new modal dialog over this one. Closing it returns
        // to this dialog.
        CertificateDialog cd = new CertificateDialog(this, certs, index+1);
        cd.DoModal();
    }

    public void valueChanged(ListSelectionEvent e) {
        int lindex = ((JList)e.getSource()).getSelectedIndex();
        X509Certificate x509cert = (X509Certificate)certs[index];

        // A selection index of -1 (nothing selected) matches no case and leaves the text
        // unchanged. Case 0 does not reset line wrap, so it keeps the setting from the previous
        // selection.
        switch(lindex) {
        case 0:
            textArea.setText(x509cert.getVersion() + "");
            break;
        case 1:
            textArea.setLineWrap(false);
            SerialNumber sn = new SerialNumber(x509cert.getSerialNumber());
            textArea.setText(sn.getNumber().toString());
            textArea.repaint();
            break;
        case 2:
            textArea.setLineWrap(false);
            textArea.setText(x509cert.getSigAlgName());
            textArea.repaint();
            break;
        case 3:
            // Wrapping is turned on only for the issuer and subject names, which can be long
            // single lines.
            textArea.setLineWrap(true);
            textArea.setText(x509cert.getIssuerDN().toString());
            textArea.repaint();
            break;
        case 4:
            textArea.setLineWrap(false);
            textArea.setText(x509cert.getNotBefore().toString());
            textArea.repaint();
            break;
        case 5:
            textArea.setLineWrap(false);
            textArea.setText(x509cert.getNotAfter().toString());
            textArea.repaint();
            break;
        case 6:
            textArea.setLineWrap(true);
            textArea.setText(x509cert.getSubjectDN().toString());
            textArea.repaint();
            break;
        case 7:
            textArea.setLineWrap(false);
            HexDumpEncoder encoder = new HexDumpEncoder();
            // The hex dump spans several lines, so wrap stays off to keep its columns aligned.
            textArea.setText(encoder.encodeBuffer (x509cert.getSignature()));
            textArea.repaint();
            break;
        }
    }

    public void setVisible(boolean b) {
        if (b) {
            // Centers the dialog on the screen. For example, a 1280x1024 screen and a 500x300
            // dialog give the location (390, 362).
            Dimension dim = getToolkit().getScreenSize();
            setLocation((dim.width - getSize().width) / 2,
                        (dim.height - getSize().height) / 2);
        }
        super.setVisible(b);
    }

    private static String getMessage(String key) {
        return AppletViewer.getMessage(key);
    }

}

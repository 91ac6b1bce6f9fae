/*
 * Shows the modal warning that asks whether to trust signed code and returns the index of the
 * chosen button. DoModal takes the common name from the first certificate's subject and the
 * organization from the last certificate's issuer, quotes them and splices them into localized
 * message text. The pane offers Yes, No, Always and an info button whose action opens
 * CertificateDialog on the same certificates.
 */
package sun.plugin.security;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import sun.plugin.AppletViewer;

class TrustDeciderDialog implements ActionListener {

    /**
     * These values equal the indexes of the first three buttons in DoModal's option array, so the
     * pane's return value maps onto them directly.
     */
    public static final int TrustOption_GrantThisSession = 0;
    public static final int TrustOption_Deny = 1;
    public static final int TrustOption_GrantAlways = 2;

    private Certificate[] certs = null;

    TrustDeciderDialog(Certificate[] certs) {
	this.certs = certs;
    }

    int DoModal() {
	// -1 is returned when either end certificate is not X.509; JOptionPane also returns -1 when
	// the dialog is closed without a choice.
	int rc = -1;
	if (!(certs[0] instanceof X509Certificate))
	    return rc;
	if (!(certs[certs.length -1] instanceof X509Certificate))
	    return rc;
	X509Certificate x509NetCert = (X509Certificate) certs[0];
	X509Certificate x509RootCert = (X509Certificate)certs[certs.length-1];
	Principal subject = x509NetCert.getSubjectDN();
	Principal issuer = x509RootCert.getIssuerDN();
	String subjectLongDescription = subject.getName();
	String subjectDescription = null;
	int pos = 0; 
	int endpos = 0;
	// Takes the value after the first "CN=" up to the next comma, or between double quotes when it
	// starts with one; e.g. "CN=Foo Corp, O=Bar" gives pos 3, endpos 11 and "Foo Corp".
	pos = subjectLongDescription.indexOf("CN=");
	if(pos<0) {
	    subjectDescription = "\"Unknown subject\"";
	}
	else {
	    try {
		pos+=3;
		char ch = subjectLongDescription.charAt(pos);
		if(ch=='"') {
		    pos++;
		    endpos = subjectLongDescription.indexOf('"',pos);
		}
		else {
		    endpos = subjectLongDescription.indexOf(',',pos);
		}
		// With no closing delimiter the value runs to the end of the name.
		if(endpos<0)
		   subjectDescription = subjectLongDescription.substring(pos);
		else
		   subjectDescription = subjectLongDescription.substring(pos,endpos);
	 
		subjectDescription = "\""+subjectDescription+"\"";
	    } catch (Throwable t) {
		subjectDescription = "\"Unknown subject\"";
	    }
	}


	String issuerLongDescription = issuer.getName();
	String issuerDescription = null;  
	endpos = 0;
	// Same parsing as the subject, keyed on "O=" with an offset of 2.
	pos = issuerLongDescription.indexOf("O=");
	if(pos<0) {
	    issuerDescription = "\"Unknown issuer\"";
	}
	else {
	    try {
		pos+=2;
		char ch = issuerLongDescription.charAt(pos);
		if(ch=='"') {
		    pos++;
		    endpos = issuerLongDescription.indexOf('"',pos);
		}
		else {
		    endpos = issuerLongDescription.indexOf(',',pos);
		}
		if(endpos<0)
		   issuerDescription = issuerLongDescription.substring(pos);
		else
		   issuerDescription = issuerLongDescription.substring(pos,endpos);

		issuerDescription = "\""+issuerDescription+"\"";
	    } catch (Throwable t) {
		issuerDescription = "\"Unknown issuer\"";
	    }
	}	
	// The subject name appears three times in the message.
	String s = getMessage("security_dialog.text0") +
	    subjectDescription +
	    getMessage("security_dialog.text1") +
	    issuerDescription +
	    getMessage("security_dialog.text2") +
	    subjectDescription +
	    getMessage("security_dialog.text3") +
	    subjectDescription +
	    getMessage("security_dialog.text4");
	JButton b = new JButton(getMessage("security_dialog.buttonInfo"));
	// The info button is passed as a component among the options, so pressing it runs
	// actionPerformed.
	b.addActionListener(this);
	Object btns[] = {
	    getMessage("security_dialog.buttonYes"),
	    getMessage("security_dialog.buttonNo"),
	    getMessage("security_dialog.buttonAlways"),
	    b
	};
	// The default button is Yes, which grants for this session only.
	rc = JOptionPane.showOptionDialog(null,
					  s,
					  getMessage("security_dialog.caption"),
					  JOptionPane.DEFAULT_OPTION,
					  JOptionPane.WARNING_MESSAGE,
			                  null,     //don't use a custom Icon
			                  btns,  //the buttons
			                  btns[0]); //default button
	return rc;
    }
    public void actionPerformed(ActionEvent e) {
	CertificateDialog d = new CertificateDialog((JDialog) null,certs, 0);
	d.DoModal();
    }    

    /**
     * Message text comes from AppletViewer's localized resources.
     */
    private static String getMessage(String key) {
	return AppletViewer.getMessage(key);
    }
}

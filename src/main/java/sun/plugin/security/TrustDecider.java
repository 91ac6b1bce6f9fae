/*
 * Decides whether code signed by a CodeSource's certificates gets all permissions.
 * isAllPermissionGranted splits the certificate array into runs linked by issuer name, and checks
 * dates, signatures and CA constraints along each run. It then either consults the root, permanent
 * and session stores and asks the user through showSecurityDialog, or, when the native check
 * reports Mozilla, passes the DER-encoded chain to the native overload. The three stores are
 * static, created once in the static initializer and reloaded on each non-Mozilla decision.
 */
package sun.plugin.security;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

class TrustDecider
{
    private static CertificateStore rootStore;
    private static CertificateStore permanentStore;
    private static CertificateStore sessionStore;

    public static boolean isAllPermissionGranted(CodeSource cs)
    {
	Certificate[] cert = cs.getCertificates();
	String url = cs.getLocation().toString();
	// Unsigned code can only be granted by the native Mozilla path, which gets a null chain and a
	// length of 0.
	if (cert == null) {
	    if(isBrowserMozilla())
		return isAllPermissionGranted(cs, url, null, null, 0);
	    return false;
	}
	int begin = 0;
	int end = 0;
	while(end < cert.length) {
	    // The loop body is the try block, run once per linked pair; e.g. [leaf, intermediate,
	    // root, leaf2] checks pairs (0,1) and (1,2) and stops with end at 2.
	    for (end = begin; end + 1 < cert.length && cert[end] instanceof X509Certificate
		     && cert[end + 1] instanceof X509Certificate
		     && isIssuerOf((X509Certificate)cert[end], 
				     (X509Certificate)cert[end + 1]); end++)
	    try {
		((X509Certificate)cert[end]).checkValidity();
		((X509Certificate)cert[end + 1]).checkValidity();
		// Each certificate must be signed by the key of the certificate after it.
		cert[end].verify(cert[end + 1].getPublicKey());
		// an issuer below the root must be a CA
		if (!isIssuerOf((X509Certificate)cert[end + 1], (X509Certificate)cert[end + 1])
		    && ((X509Certificate)cert[end + 1]).getBasicConstraints() < 0)
		    throw new CertificateException("Not a CA: " + ((X509Certificate)cert[end + 1]).getSubjectDN());
	    }
	    catch(Exception exception) {
		// A broken link rejects the whole array, not just this run.
		exception.printStackTrace();
		return false;
	    }

	    // end becomes exclusive, so cert[begin..end-1] is one chain ending at its top certificate;
	    // in the example end becomes 3, and the next pass makes [3,4) a single-certificate chain.
	    end++;
	    try {
		// the loop above checks no dates when the chain has one certificate
		((X509Certificate)cert[end - 1]).checkValidity();
		if(!isBrowserMozilla()) {
		    boolean granted = false;
		    //Load the trusted root CA, permanent and session stores from disk
		    rootStore.load();
		    permanentStore.load();
		    sessionStore.load();
		    //Find root CA certificate
		    if (!rootStore.verify(cert[end - 1])) {
			// A top certificate rejected by the root store ends the whole decision, without trying
			// later chains.
			return false;
		    }
		    // Only the leaf cert[begin] is stored as a grant, so a leaf granted earlier skips the
		    // dialog.
		    if (permanentStore.contains(cert[begin])) 
			return true;
		    if (sessionStore.contains(cert[begin])) 
			return true;
		    // Any result other than the three options, such as -1 from DoModal, leaves granted
		    // false.
		    switch(TrustDecider.showSecurityDialog(cs)){
		    case TrustDeciderDialog.TrustOption_GrantThisSession :{
			sessionStore.add(cert[begin]);
			sessionStore.save();
			granted = true;
			break;
		    }
		    case TrustDeciderDialog.TrustOption_Deny :
			break;
		    case TrustDeciderDialog.TrustOption_GrantAlways: {
			permanentStore.add(cert[begin]);
			permanentStore.save();
			granted = true;
			break;
		    }
		    }
		    return granted;
		}
		// makeChain returns null only for an empty range; the length array runs in parallel with
		// the encoded certificates for the native call.
		byte[][] mozCert = makeChain(cert, begin, end);
		if (mozCert != null) {
		    int mozCertSize[] = new int[mozCert.length];
		    for (int i = 0; i < mozCert.length; i++) {
			mozCertSize[i] = mozCert[i].length;
		    }
		    if (isAllPermissionGranted(cs, url, mozCert, mozCertSize, mozCert.length)) return true; 
		} 
	    }
	    catch(Exception exception) {
		// Failures here only move on to the next chain, unlike failures in the pair checks.
		exception.printStackTrace();
	    }
	    begin = end;
	}
	
	return false;
    }	
    
    private static native boolean isBrowserMozilla();
    private static native boolean isAllPermissionGranted(CodeSource cs, String url, byte[][] cert, int[] certSize, int end);

    private static byte[][] makeChain(Certificate[] cert, int begin, int end)
	throws CertificateEncodingException
    {
	if (begin == end) { 
	    return null;
	} else { 
	    byte[][] b = new byte[end - begin][];
	    for (int j = begin; j < end; j++)
		b[j - begin] = cert[j].getEncoded();
	    return b;
	}
	
    }
    
    /**
     * Linkage is by distinguished-name equality alone; a certificate whose issuer equals its own
     * subject counts as a root in the CA check.
     */
    private static boolean isIssuerOf(X509Certificate certificate, X509Certificate issuer)
    {
	Principal issuerName = certificate.getIssuerDN();
	Principal subjectName = issuer.getSubjectDN();
	return issuerName.equals(subjectName);
    }

    static int showSecurityDialog(final CodeSource cs) throws Exception {
        try { 

	    // The dialog runs inside doPrivileged, so checks made while showing it stop at this
	    // class's permissions; a null result counts as Deny.
	    Integer ret = (Integer)AccessController.doPrivileged(
			       new PrivilegedBlockAction(cs));
	    if(ret != null)
		return ret.intValue();
	    else 
		return TrustDeciderDialog.TrustOption_Deny;
	 }
	 catch (PrivilegedActionException e) { 
	    throw(e);
	 }	
    }

    private static class PrivilegedBlockAction
	implements PrivilegedExceptionAction { 
	
	Certificate[] certs;

	/**
	 * Takes every certificate of the CodeSource, across all chains, not only the chain being
	 * decided.
	 */
	PrivilegedBlockAction(CodeSource cs) { 
	    certs = cs.getCertificates();
	}

	public Object run() throws Exception {
	    TrustDeciderDialog dialog = new TrustDeciderDialog(certs);
	    return  new Integer(dialog.DoModal());
	}
    }

    static {
        rootStore = new RootCACertificateStore();
        permanentStore = new PluginCertificateStore();
        sessionStore = new SessionCertificateStore();
    }
}

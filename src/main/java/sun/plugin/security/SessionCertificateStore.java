package sun.plugin.security;

import java.util.HashSet;
import java.util.Iterator;
import java.security.cert.Certificate;

import sun.plugin.usability.Trace;

/**
 * Certificate store implementation to represent the certificates
 * granted for this session. It lives in memory only, so load and save
 * do nothing.
 */
public class SessionCertificateStore implements CertificateStore {

    private static HashSet _certs = new HashSet();

    public void load() {
        Trace.securityPrintln("Loading session certificates");
    }

    public void save() {
        Trace.securityPrintln("Saving session certificates");
    }

    public void add(Certificate cert) {
        Trace.securityPrintln("Adding certificate in session certificate store");
        _certs.add(cert);
    }

    public void remove(Certificate cert) {
        Trace.securityPrintln("Removing certificate in session certificate store");
        _certs.remove(cert);
    }

    public boolean contains(Certificate cert) {
        Trace.securityPrintln("Checking if certificate is in session certificate store");
        return _certs.contains(cert);
    }

    /**
     * Certificates in this store are not used for verification,
     * so this method always returns false.
     */
    public boolean verify(Certificate cert) {
        return false;
    }

    public Iterator iterator() {
        return new HashSet(_certs).iterator();
    }
}

package sun.plugin.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Iterator;

import sun.plugin.usability.Trace;
import sun.security.action.GetPropertyAction;

/**
 * Certificate store implementation to represent the Root CA
 * certificate store. This certificate store will be read-only.
 */

public class RootCACertificateStore implements CertificateStore {

    // Holds the filename of the cacerts database
    private static String _filename;

    static {
        // The file is <java.home>/lib/security/cacerts, read with privileges as in the permanent
        // store.
        String java_home = AccessController.doPrivileged(new GetPropertyAction("java.home"));
        _filename = java_home + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
    }

    /**
     * KeyStore that represents the cacerts database
     */
    private KeyStore _cacerts = null;

    /**
     * Loads the cacerts database into a KeyStore
     */
    public void load() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        Trace.securityPrintln("Loading Root CA certificates from " + _filename);

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {

                        if (_cacerts == null) {
                            _cacerts = KeyStore.getInstance("JKS");
                            _cacerts.load(null, null);
                        }

                        // Unlike the permanent store, a missing file is an error here.
                        // FileNotFoundException reaches the caller as an IOException.
                        FileInputStream fis = new FileInputStream(new File(_filename));
                        // With a null password, KeyStore.load skips the integrity check and still
                        // reads the certificates.
                        _cacerts.load(fis, null);

                        return null;
                    }
                });
        }
        catch (PrivilegedActionException e) {
            Exception actual = e.getException();
            if (actual instanceof IOException) {
                throw (IOException)actual;
            }
            else if (actual instanceof CertificateException) {
                throw (CertificateException)actual;
            }
            else if (actual instanceof KeyStoreException) {
                throw (KeyStoreException)actual;
            }
            else if (actual instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException)actual;
            }
            else {
                e.printStackTrace();
            }
        }

        Trace.securityPrintln("Loaded Root CA certificates from " + _filename);
    }

    /**
     * Does not write anything; the store is read-only
     */
    public void save() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Nothing is written because the store is read-only.
        Trace.securityPrintln("Saving Root CA certificates in " + _filename);

    }

    /**
     * This method will do nothing and instead will indicate that
     * add operation has not been authorized by throwing an exception
     * @param cert the certificate to add into the certificate database
     */
    public void add(Certificate cert) throws KeyStoreException {
        Trace.securityPrintln("Adding certificate in Root CA certificate store");
        throw new KeyStoreException("Cannot add root CA certificate");
    }

    /**
     * This method will do nothing and instead will indicate that
     * remove operation has not been authorized by throwing an exception
     * @param cert the certificate to remove from the certificate database
     */
    public void remove(Certificate cert) throws KeyStoreException {
        Trace.securityPrintln("Removing certificate in Root CA certificate store");
        throw new KeyStoreException("Cannot remove root CA certificate");
    }

    /**
      * Always indicates that certificate does not exist in
      * the store
      * @param cert certificate object to check for
      * @return always false
      */
    public boolean contains(Certificate cert) throws KeyStoreException {
        Trace.securityPrintln("Checking if certificate is in Root CA certificate store");

        //Assume certficate store does not contain certificate
        return false;
    }

    /**
     * Verifies the certificate.  This method takes the certificate to be
     * verified and attempts to verify it with the public key of each
     * certificate in the Root CA certificate store.
     * @param cert the certificate to be verified
     * @return a boolean indicating whether the certificate has been verified
     */
    public boolean verify(Certificate cert)  throws KeyStoreException {
        Trace.securityPrintln("Check if certificate can be verified using certificates in Root CA certificate store");

        boolean isTrusted = false;

        Trace.securityPrintln("Certificate to be verified:");
        Trace.securityPrintln(cert.toString());

        Certificate entryCert = null;
        String alias = null;

        // load() must have run first, since _cacerts is null until then.
        Enumeration aliases = _cacerts.aliases();
        while (aliases.hasMoreElements()) {
            alias = (String)aliases.nextElement();
            entryCert = _cacerts.getCertificate(alias);

            Trace.securityPrintln("Comparing certificate against Root CA certificate:");
            Trace.securityPrintln(entryCert.toString());

            // cert passes if its signature checks out against some root's public key. A root
            // certificate passes against its own key. Any exception means the next root is tried,
            // and the first success stops the search.
            try {
                cert.verify(entryCert.getPublicKey());
                isTrusted = true;
                Trace.securityPrintln("Certificate has been verified with Root CA certificates sucessfully");
                break;
            }
            catch (Exception ce) {}
        }
        if (!isTrusted)
            Trace.securityPrintln("Certificate has failed the verification with the Root CA certificates");

        return isTrusted;
    }

    /**
     * This method will do nothing and instead will indicate that
     * certificate iterator operation has not been authorized by throwing an exception
     * @return never returns normally
     */
    public Iterator iterator() throws KeyStoreException {
        Trace.securityPrintln("Obtain certificate iterator in Root CA certificate store");
        // Listing the root certificates is refused; only verify reads them.
        throw new KeyStoreException("Cannot obtain certificate iterator in Root CA certificate");
    }

}

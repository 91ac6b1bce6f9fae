package sun.plugin.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import sun.plugin.usability.Trace;
import sun.security.action.GetPropertyAction;

/**
 * Certificate store implementation to represent permanent certificate
 * store in Java Plug-in.  This certificate store will be maintained
 * outside cacerts keystore and will be a keystore in the user's .java
 * directory (i.e. <USER HOME>/.java/jpicerts)
 */

public class PluginCertificateStore implements CertificateStore {

    // Holds the filename of the permanent certificate database
    private static String _filename;

    static {
        // The file is <user.home>/.java/jpicerts. The property is read with privileges, so the
        // lookup does not depend on the caller's permissions.
        String user_home = AccessController.doPrivileged(new GetPropertyAction("user.home"));
        _filename = user_home + File.separator + ".java" + File.separator + "jpicerts";
    }

    /**
     * KeyStore that represents the permanent certificate database
     */
    private KeyStore _jpicerts = null;

    /**
     * Loads the permanent certificate database into a KeyStore
     */
    public void load() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // The keystore is created and initialised empty only on the first call. A missing file
        // leaves it empty instead of failing.
        Trace.securityPrintln("Loading JPI certificates from " + _filename);

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
                        if (_jpicerts == null) {
                            _jpicerts = KeyStore.getInstance("JKS");
                            _jpicerts.load(null, null);
                        }

                        if ((new File(_filename)).exists()) {
                            FileInputStream fis = new FileInputStream(new File(_filename));
                            _jpicerts.load(fis, new char[0]);
                        }

                        return null;
                    }
                });
        }
        catch (PrivilegedActionException e) {
            // Unwraps the checked exception so callers see its original type. Any other exception
            // is only printed and load returns normally.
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

        Trace.securityPrintln("Loaded JPI certificates from " + _filename);
    }

    /**
     * Saves the permanent certificate database
     */
    public void save() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        Trace.securityPrintln("Saving JPI certificates in " + _filename);

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
                        // Overwrites the whole file with the current contents. load() must have
                        // run first, since _jpicerts stays null until then.
                        FileOutputStream fos = new FileOutputStream(new File(_filename));
                        _jpicerts.store(fos, new char[0]);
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

        Trace.securityPrintln("Saved JPI certificates in " + _filename);
    }

    /**
     * Adds a certificate into the permanent certificate store
     * @param cert the certificate to add into the certificate database
     */
    public void add(Certificate cert) throws KeyStoreException {
        Trace.securityPrintln("Adding certificate in JPI permanent certificate store");

        // A certificate already present is not added again, so there are no duplicate entries.
        if (contains(cert) == false) {
            boolean alias_free = false;
            String alias = null;

            Random random = new Random();

            // A random alias needs to be generated for the
            // certificate entry in the keystore
            do {
                // The loop ends once getCertificate finds no entry for the alias, that is, once a
                // free alias has been drawn.
                alias = "jpicert" + random.nextLong();
                if (_jpicerts.getCertificate(alias) == null) {
                    alias_free = true;
                }
            }
            while (alias_free == false);

            //Set the certificate
            _jpicerts.setCertificateEntry(alias, cert);

            Trace.securityPrintln("Added certificate in JPI permanent certificate store as alias " + alias);
        }
    }

    /**
     * Removes a certificate from the permanent certificate store
     * @param cert the certificate to remove from the certificate database
     */
    public void remove(Certificate cert) throws KeyStoreException {
        Trace.securityPrintln("Removing certificate in JPI permanent certificate store");

        // Lookup is by certificate, not alias. Removing a certificate that is absent is a no-op,
        // and the trace then shows alias null.
        String alias = _jpicerts.getCertificateAlias(cert);
        if (alias != null) {
            _jpicerts.deleteEntry(alias);
        }

        Trace.securityPrintln("Removed certificate in JPI permanent certificate store as alias " + alias);
    }

    /**
      * Checks if certificate entry is contained within the
      * delegate keystore
      * @param cert certificate object to check for in the delegate keystore
      * @return true if certificate exists in delegate keystore, otherwise return false
      */
    public boolean contains(Certificate cert) throws KeyStoreException {
        Trace.securityPrintln("Checking if certificate is in JPI permanent certificate store");

        // getCertificateAlias returns the alias of a trusted-certificate entry matching cert, or
        // null when there is none.
        if (_jpicerts.getCertificateAlias(cert) != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Certificates in this store are not used for verification,
     * so this method always returns false.
     * @param cert the certificate to be verified
     * @return always false
     */
    public boolean verify(Certificate cert) {
        Trace.securityPrintln("Check if certificate can be verified using certificates in JPI permanent certificate store");
        return false;
    }

    /**
     * Returns permanent certificate database as an Iterator containing
     * certificate objects
     * @return the iterator of the permanent certificate database
     */
    public Iterator iterator() throws KeyStoreException {
        Trace.securityPrintln("Obtain certificate iterator in JPI permanent certificate store");

        // Builds a snapshot, so later add or remove calls do not affect the returned iterator. A
        // HashSet gives no defined order.
        HashSet certificates = new HashSet();
        Certificate entrycert = null;
        String alias = null;

        Enumeration aliases = _jpicerts.aliases();
        while (aliases.hasMoreElements()) {
            alias = (String)aliases.nextElement();
            entrycert = _jpicerts.getCertificate(alias);
            certificates.add(entrycert);
        }

        return certificates.iterator();
    }

}

package sun.plugin.security;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Iterator;

/**
 * A store of certificates that TrustDecider consults: the root CAs, the
 * certificates granted always and those granted for this session.
 */
public interface CertificateStore {
    void load() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException;

    void save() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException;

    void add(Certificate cert) throws KeyStoreException;

    void remove(Certificate cert) throws KeyStoreException;

    boolean contains(Certificate cert) throws KeyStoreException;

    boolean verify(Certificate cert) throws KeyStoreException;

    Iterator iterator() throws KeyStoreException;
}

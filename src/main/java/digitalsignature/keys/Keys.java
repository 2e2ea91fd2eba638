/*
 * Holds one public key, private key and optional X.509 certificate, filled by whichever loading
 * method is called last. The keys come from a new pair generated by KeyPairGenerator at the
 * configured size, from a PKCS#12 file, or from a CRYPTOKI keystore of a given provider; each
 * loader overwrites only the fields it sets, so genKeys leaves any earlier certificate in place.
 * generateCertificate builds a self-signed X.509 v3 certificate from the held pair and must follow
 * a successful key load. Callers read the results through the three getters.
 */
package digitalsignature.keys;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class Keys {

    /**
     * Used only by the genKeys overloads, as the bit length passed to initialize; the int
     * constructor replaces the 2048 default.
     */
    private int keysize = 2048;
    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;
    private X509Certificate certificate = null;

    public Keys() {
    }

    public Keys(int keysize) {
        this.keysize = keysize;
    }

    /**
     * The provider name must belong to a provider registered with Security, otherwise getInstance
     * throws NoSuchProviderException.
     */
    public void genKeys(String algorithm, String provider)
            throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException {

        KeyPairGenerator kg = KeyPairGenerator.getInstance(algorithm, provider);

        kg.initialize(this.keysize);

        KeyPair keyPair = kg.generateKeyPair();
        this.privateKey = keyPair.getPrivate();
        this.publicKey = keyPair.getPublic();

    }

    /**
     * Metoda generująca parę kluczy
     *
     * @param algorithm
     * @param provider
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public void genKeys(String algorithm, Provider provider)
            throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException {
        // Only the provider's name is used, so the provider object must also be registered with
        // Security for the lookup to succeed.
        this.genKeys(algorithm, provider.getName());
    }

    /**
     * Metoda generująca parę kluczy
     *
     * @param algorithm
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public void genKeys(String algorithm)
            throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException {
        // Without a provider argument the JCA picks the first registered provider that supports
        // the algorithm.
        KeyPairGenerator kg = KeyPairGenerator.getInstance(algorithm);
        kg.initialize(this.keysize);
        KeyPair keyPair = kg.generateKeyPair();
        this.privateKey = keyPair.getPrivate();
        this.publicKey = keyPair.getPublic();
    }

    /**
     * The same password opens the file and recovers the key. The alias must name a key entry; a
     * certificate-only entry or an unknown alias leads to the exception below. The public key is
     * taken from the entry's certificate, not from a separate entry.
     */
    public void genKeysFromPKCS12File(String pfxFile, String password, String alias)
            throws KeyStoreException, FileNotFoundException, IOException,
            NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, Exception {
        

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pfxFile)) {
            // password must be non-null, since toCharArray is called on it before loading.
            ks.load(in, password.toCharArray());
        }

        if (ks.isKeyEntry(alias)) {
            this.privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
            this.certificate = (X509Certificate) ks.getCertificate(alias);
            this.publicKey = this.certificate.getPublicKey();
        } else {
            throw new Exception("Nie znaleziono aliasu " + alias + " w KeyStorze");
        }

    }

    public void genKeysFromHSM(Provider provider, String password, String alias) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        // A null stream is passed to load because the keys live in the provider's store rather
        // than in a file; the password is what unlocks it.
        KeyStore ks = KeyStore.getInstance("CRYPTOKI", provider.getName());
        ks.load(null, password.toCharArray());

        this.certificate = (X509Certificate) ks.getCertificate(alias);
        // The public key is read under the alias itself and the private key under alias plus
        // "_priv", e.g. alias "sig" reads "sig" and "sig_priv"; both use a null key password.
        this.publicKey = (PublicKey) ks.getKey(alias, null);
        this.privateKey = (PrivateKey) ks.getKey(alias + "_priv", null);

        System.out.println("priv: " + PrivateKey.serialVersionUID);
        System.out.println("pub: " + PublicKey.serialVersionUID);
        // Prints the subject, or null when the store has no certificate under the alias.
        System.out.println("cert: " + (this.certificate == null ? null : this.certificate.getSubjectDN()));

    }

    public PublicKey getPublic() {
        return publicKey;
    }

    public PrivateKey getPrivate() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }

    /*
     * Metoda generująca certyfikat
     *
     */
    public void generateCertificate(String dn, int days, String algorithm)
            throws IOException, GeneralSecurityException, Exception {

        // Both keys must already be loaded or generated; an existing certificate is not required
        // and is replaced on success.
        if (this.privateKey != null && this.publicKey != null) {

            // create a self-signed certificate for the given DN
            X509CertInfo info = new X509CertInfo();

            // set the certificate's life span to begin now
            // and end after the given number of days ...
            Date from = new Date();
            // The long literal makes the product long, so 365 days gives 31,536,000,000 ms; an int
            // product would overflow after about 24 days.
            Date to = new Date(from.getTime() + days * 86400000l);
            CertificateValidity interval = new CertificateValidity(from, to);

            // and with a pseudo-random serial number ...
            BigInteger sn = new BigInteger(64, new SecureRandom());
            // dn must be a valid X.500 name such as "CN=Test"; using it as both subject and issuer
            // makes the certificate self-signed.
            X500Name owner = new X500Name(dn);

            info.set(X509CertInfo.VALIDITY, interval);
            info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
            info.set(X509CertInfo.SUBJECT, owner);
            info.set(X509CertInfo.ISSUER, owner);
            info.set(X509CertInfo.KEY, new CertificateX509Key(publicKey));
            info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));

            // Tell the cert what algorithm is being used
            AlgorithmId algo = AlgorithmId.get("SHA1withRSA");
            // SHA1withRSA is only an initial value so the info is complete enough to build and
            // sign a certificate.
            info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));

            // default signature
            X509CertImpl cert = new X509CertImpl(info);
            cert.sign(privateKey, algorithm);
            // The signed certificate reports the algorithm the algorithm argument actually
            // produced, e.g. SHA256withRSA.
            algo = (AlgorithmId) cert.get(X509CertImpl.SIG_ALG);

            // sign again with the algorithm actually used by the signature
            info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, algo);
            // The certificate is rebuilt from the updated info and signed again, so that the
            // algorithm field inside the signed data matches the outer signature algorithm.
            cert = new X509CertImpl(info);
            cert.sign(privateKey, algorithm);

            this.certificate = cert;

        } else {
            throw new Exception("Nie można wygenerować certyfikatu, brakuje klucza");
        }

    }
}

/*
 * Stand-in for the ERACOM HSM's CRYPTOKI KeyStore and the device behind it. The token's contents
 * are the PKCS#12 file named by the system property eracom.token; load(null, pin) opens it with
 * the PIN as the login. For each key entry NAME it answers getCertificate(NAME),
 * getKey(NAME) with the public key and getKey(NAME + "_priv") with the private key.
 */
package au.com.eracom.crypto.provider.slot1;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class CryptokiKeyStore extends KeyStoreSpi {

    private static final String TOKEN_PROPERTY = "eracom.token";
    private static final String PRIVATE_SUFFIX = "_priv";

    private KeyStore token;
    private char[] pin;

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        String path = System.getProperty(TOKEN_PROPERTY);
        if (path == null) {
            throw new IOException("No token: the system property " + TOKEN_PROPERTY + " is not set");
        }
        try (InputStream in = new FileInputStream(path)) {
            token = KeyStore.getInstance("PKCS12");
            // A wrong PIN fails here, as a failed login does.
            token.load(in, password);
            pin = password;
        } catch (GeneralSecurityException e) {
            throw new IOException("Login to the token failed", e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException, NoSuchAlgorithmException {
        try {
            if (alias.endsWith(PRIVATE_SUFFIX)) {
                String name = alias.substring(0, alias.length() - PRIVATE_SUFFIX.length());
                if (token.isKeyEntry(name)) {
                    return token.getKey(name, pin);
                }
            }
            return token.isKeyEntry(alias) ? token.getCertificate(alias).getPublicKey() : null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return token.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From here on each method throws UnsupportedOperationException, so a KeyStore over this stub
     * can only be loaded and asked for keys and certificates; calls such as aliases(), size(),
     * containsAlias() or getCertificateChain(), which a KeyStore provider normally answers, fail
     * here instead.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<String> engineAliases() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int engineSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }
}

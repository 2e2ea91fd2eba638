/*
 * Checks that Keys makes a self-signed certificate for its own pair, with the requested name,
 * signature algorithm and validity. It also checks that loading from a PKCS#12 file refuses an
 * alias the store does not hold.
 */
package digitalsignature.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import digitalsignature.SignatureFixture;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest {

    @Test
    void generateCertificateMakesASelfSignedCertificateOfThePair() throws Exception {
        Keys keys = new Keys();
        keys.genKeys("RSA");
        keys.generateCertificate("CN=Test, O=Example, C=PL", 30, "SHA256withRSA");

        X509Certificate cert = keys.getCertificate();
        // verify throws unless the certificate was signed with the private half of the pair.
        cert.verify(keys.getPublic());
        assertEquals(new X500Principal("CN=Test, O=Example, C=PL"), cert.getSubjectX500Principal());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        // The span from notBefore to notAfter must come to the 30 days asked; toDays truncates, so
        // a span even slightly short of 30 days gives 29.
        assertEquals(30, TimeUnit.MILLISECONDS.toDays(cert.getNotAfter().getTime() - cert.getNotBefore().getTime()));
    }

    @Test
    void anAliasThatIsNotInTheStoreThrows(@TempDir Path dir) throws Exception {
        // The fixture's store holds only the alias me, so other is missing.
        String file = new SignatureFixture(dir).keyStore;

        Exception e = assertThrows(Exception.class, () -> new Keys().genKeysFromPKCS12File(file, SignatureFixture.PASSWORD, "other"));
        assertEquals("Nie znaleziono aliasu other w KeyStorze", e.getMessage());
    }
}

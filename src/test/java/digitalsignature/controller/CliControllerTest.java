/*
 * Runs CliController.main end to end in a temporary directory, with a fresh fixture key for each
 * test. Each test checks the written file by validating its signature, then changes what the
 * signature covers and validates again. Most runs take the key from the fixture's PKCS#12 file
 * through -p12, -p12pass and -keyalias. The HSM test instead points the eracom.token property at
 * that same file.
 */
package digitalsignature.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import digitalsignature.SignatureFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class CliControllerTest {

    @TempDir
    Path dir;
    SignatureFixture fixture;
    File doc;
    File out;

    @BeforeEach
    void makeKeyAndDocument() throws Exception {
        fixture = new SignatureFixture(dir);
        // The document holds a comment and non-ASCII text, so a validating signature shows both
        // survive signing and writing.
        doc = Files.writeString(dir.resolve("doc.xml"), "<doc>\n  <!-- uwaga -->\n  <item>Zażółć</item>\n</doc>").toFile();
        out = dir.resolve("signed.xml").toFile();
    }

    /**
     * Appends the key options after the given ones; their order does not matter, because Usage
     * matches each argument by name.
     */
    private String[] withP12Key(String... args) {
        return Stream.concat(Arrays.stream(args), Stream.of("-p12", fixture.keyStore,
                "-p12pass", SignatureFixture.PASSWORD, "-keyalias", SignatureFixture.ALIAS)).toArray(String[]::new);
    }

    @Test
    void signsTheInputFileEnveloped() throws Exception {
        CliController.main(withP12Key("-sign", "-dsig", "-in", doc.getPath(), "-out", out.getPath()));

        Document signed = SignatureFixture.parse(out);
        // An enveloped signature is added as the last child of the root element.
        assertEquals("Signature", signed.getDocumentElement().getLastChild().getLocalName());
        assertTrue(fixture.validate(signed, 0));

        // Editing signed content after signing must make validation fail.
        signed.getElementsByTagName("item").item(0).setTextContent("Zmienione");
        assertFalse(fixture.validate(signed, 0));
    }

    @Test
    void signsTheFilesOfTheReflistDetached() throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "pierwszy");
        Path b = Files.write(dir.resolve("b.bin"), new byte[] {0, 1, 2, (byte) 255});

        CliController.main(withP12Key("-sign", "-dsig", "-reflist", a + "," + b, "-out", out.getPath()));

        Document signed = SignatureFixture.parse(out);
        assertEquals("Signatures", signed.getDocumentElement().getTagName());
        // The two references are the two reflist files only; a document made from scratch has no
        // URI, so no reference to the document itself is added.
        assertEquals(2, signed.getElementsByTagNameNS("*", "Reference").getLength());
        assertTrue(fixture.validate(signed, 0));

        // Rewriting a referenced file changes its digest, so the stored signature no longer
        // validates.
        Files.writeString(a, "zmieniony");
        assertFalse(fixture.validate(signed, 0));
    }

    @Test
    void signsWithTheKeysOfTheHsm() throws Exception {
        // Points the HSM token at the fixture's file; it is cleared in finally so that later tests
        // see no token.
        System.setProperty("eracom.token", fixture.keyStore);
        try {
            CliController.main(new String[] {"-sign", "-dsig", "-hsm", "-p12pass", SignatureFixture.PASSWORD,
                "-keyalias", SignatureFixture.ALIAS, "-in", doc.getPath(), "-out", out.getPath()});
        } finally {
            System.clearProperty("eracom.token");
        }

        assertTrue(fixture.validate(SignatureFixture.parse(out), 0));
    }

    @Test
    void withoutSignNothingIsWritten() {
        // Without -sign the output file must not be created.
        CliController.main(withP12Key("-dsig", "-in", doc.getPath(), "-out", out.getPath()));
        assertFalse(out.exists());

        // There is no verification, so verify alone must not sign.
        CliController.main(withP12Key("-verify", "-dsig", "-in", doc.getPath(), "-out", out.getPath()));
        assertFalse(out.exists());
    }
}

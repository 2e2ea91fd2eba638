/*
 * Runs XmlDsigCliController.main with a comma-separated -in list, a -type and the fixture's key
 * options. Every run writes to the one -saveFile, and each test then checks that file for its
 * mode. In enveloped mode, each input gets its own signature in the same file. In detached mode,
 * one signature references all inputs. With -verify alone, nothing is written.
 */
package digitalsignature.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import digitalsignature.SignatureFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XmlDsigCliControllerTest {

    @TempDir
    Path dir;
    SignatureFixture fixture;
    Path out;

    @BeforeEach
    void makeKey() throws Exception {
        fixture = new SignatureFixture(dir);
        out = dir.resolve("out.xml");
    }

    /**
     * Every run appends the same key options and save file to the arguments it is given.
     */
    private void run(String... args) {
        XmlDsigCliController.main(Stream.concat(Arrays.stream(args), Stream.of("-p12", fixture.keyStore,
                "-p12pass", SignatureFixture.PASSWORD, "-keyalias", SignatureFixture.ALIAS,
                "-saveFile", out.toString())).toArray(String[]::new));
    }

    @Test
    void signsEachInputEnvelopedIntoTheSaveFile() throws Exception {
        Path a = Files.writeString(dir.resolve("a.xml"), "<a><b>1</b></a>");
        Path b = Files.writeString(dir.resolve("b.xml"), "<list><i>x</i></list>");

        run("-sign", "-in", a + "," + b, "-type", "enveloped");

        // The file holds the signed documents one after the other, each with its XML declaration.
        String[] documents = Files.readString(out).split("(?=<\\?xml)");
        // The lookahead keeps each declaration with its document, and since Java 8 a zero-width
        // match at the very start gives no leading empty part, so two inputs give exactly two
        // parts.
        assertEquals(2, documents.length);
        for (int i = 0; i < 2; i++) {
            Path part = dir.resolve("part" + i + ".xml");
            // Each part goes to its own file because the fixture parses only files.
            Document signed = SignatureFixture.parse(Files.writeString(part, documents[i]).toFile());
            // The parts come in the order of the -in list: a.xml first, then b.xml.
            assertEquals(i == 0 ? "a" : "list", signed.getDocumentElement().getTagName());
            assertTrue(fixture.validate(signed, 0));
        }
    }

    @Test
    void signsTheInputsDetachedWhenTypeAsksForIt() throws Exception {
        Path a = Files.writeString(dir.resolve("a.xml"), "<a><b>1</b></a>");
        Path t = Files.write(dir.resolve("t.bin"), new byte[] {0, 1, 2, (byte) 255});

        run("-sign", "-in", a + "," + t, "-type", "detached");

        Document signed = SignatureFixture.parse(out.toFile());
        assertEquals("Signatures", signed.getDocumentElement().getTagName());
        // Both inputs, the XML file and the binary one, are referenced as files under a new
        // Signatures root.
        assertEquals(2, signed.getElementsByTagNameNS("*", "Reference").getLength());
        assertTrue(fixture.validate(signed, 0));
    }

    @Test
    void verifyAloneWritesNothing() throws Exception {
        Path a = Files.writeString(dir.resolve("a.xml"), "<a><b>1</b></a>");

        run("-verify", "-in", a.toString(), "-type", "enveloped");

        assertFalse(Files.exists(out));
    }
}

package digitalsignature.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import digitalsignature.SignatureFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XmlDsigCliControllerTest {

    @Test
    void signsEachInputEnvelopedIntoTheSaveFile(@TempDir Path dir) throws Exception {
        SignatureFixture fixture = new SignatureFixture(dir);
        Path a = Files.writeString(dir.resolve("a.xml"), "<a><b>1</b></a>");
        Path b = Files.writeString(dir.resolve("b.xml"), "<list><i>x</i></list>");
        Path out = dir.resolve("out.xml");

        XmlDsigCliController.main(new String[] {"-sign", "-in", a + "," + b, "-type", "enveloped",
            "-p12", fixture.keyStore, "-p12pass", SignatureFixture.PASSWORD, "-keyalias", SignatureFixture.ALIAS,
            "-saveFile", out.toString()});

        // The file holds the signed documents one after the other, each with its XML declaration.
        String[] documents = Files.readString(out).split("(?=<\\?xml)");
        assertEquals(2, documents.length);
        for (int i = 0; i < 2; i++) {
            Path part = dir.resolve("part" + i + ".xml");
            Document signed = SignatureFixture.parse(Files.writeString(part, documents[i]).toFile());
            assertEquals(i == 0 ? "a" : "list", signed.getDocumentElement().getTagName());
            assertTrue(fixture.validate(signed, 0));
        }
    }
}

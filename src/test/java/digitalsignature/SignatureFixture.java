/*
 * Builds an RSA pair and a self-signed certificate with Keys, then stores them under ALIAS and
 * PASSWORD in a PKCS#12 file in the given directory. It also keeps the public key to check
 * signatures against. validate picks a Signature element by position and accepts only a KeyValue
 * that equals that kept key. It resolves relative references against the working directory, which
 * is the same base XmlDsig signs with.
 */
package digitalsignature;

import digitalsignature.keys.Keys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** A test key in a PKCS#12 file, made with Keys, and a validator of the signatures made with it. */
public class SignatureFixture {

    public static final String ALIAS = "me";
    public static final String PASSWORD = "secret";

    public final PublicKey publicKey;
    public final String keyStore;

    public SignatureFixture(Path dir) throws Exception {
        Keys keys = new Keys();
        keys.genKeys("RSA");
        keys.generateCertificate("CN=Test, O=Example, C=PL", 30, "SHA256withRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream makes an empty store, and this must happen before any entry
        // can be set.
        store.load(null, null);
        store.setKeyEntry(ALIAS, keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {keys.getCertificate()});
        // The path of this file is what the tests pass as the -p12 argument, and what the HSM test
        // hands to the token property.
        keyStore = dir.resolve("key.p12").toString();
        try (OutputStream out = new FileOutputStream(keyStore)) {
            store.store(out, PASSWORD.toCharArray());
        }
        publicKey = keys.getPublic();
    }

    public static Document parse(File file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The namespace-aware lookups in validate and the unmarshalling of the signature both need
        // a namespace-aware DOM.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(file);
    }

    /** Validates the n-th Signature of doc with the key of its KeyValue, which must be the test key. */
    public boolean validate(Document doc, int n) throws Exception {
        // item gives null when doc has fewer than n + 1 signatures.
        Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(n);
        DOMValidateContext context = new DOMValidateContext(new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                    XMLCryptoContext ctx) throws KeySelectorException {
                for (Object content : keyInfo.getContent()) {
                    // Because the key is checked against the kept one, a signature made with any
                    // other key is refused, even if it would validate with the key it carries.
                    if (content instanceof KeyValue && publicKey((KeyValue) content).equals(publicKey)) {
                        return () -> publicKey;
                    }
                }
                // Without a matching KeyValue no key is selected, so validate cannot check the
                // signature with anything but the test key.
                throw new KeySelectorException("no KeyValue of the test key");
            }
        }, signature);
        // Relative URIs in the references, such as the reflist paths, resolve from the working
        // directory.
        context.setBaseURI(Paths.get("").toUri().toString());
        // Java 17's secure validation refuses file: references.
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // validate checks the SignatureValue and the digest of every Reference, so a change to any
        // signed content makes it return false.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    private static PublicKey publicKey(KeyValue keyValue) throws KeySelectorException {
        try {
            return keyValue.getPublicKey();
        } catch (KeyException e) {
            // Wraps the checked KeyException so it can leave select, which may throw only
            // KeySelectorException.
            throw new KeySelectorException(e);
        }
    }
}

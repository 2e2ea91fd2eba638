package digitalsignature.xmldsig;

import digitalsignature.keys.Keys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Makes XML-DSig signatures (RSA-SHA256, SHA-256 digests, KeyValue of the public key) with the
 * keys of a Keys: of one document with references to files, or enveloped ones of a list of files.
 */
public class XmlDsig {

    private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    private Keys keys;
    private Document doc;
    private List<Reference> references;
    // Without an output file the result goes to standard output.
    private String out;
    private final List<SignaturePack> toSign = new ArrayList<SignaturePack>();

    public void setKeys(Keys keys) {
        this.keys = keys;
    }

    /** The document read from in will carry its own, enveloped signature. */
    public void generateDocument(File in) throws ParserConfigurationException, SAXException, IOException {
        doc = newDocumentBuilder().parse(in);
    }

    /** An empty document with the root Signatures, for a detached signature. */
    public void generateDocument() throws ParserConfigurationException {
        doc = newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("Signatures"));
    }

    /**
     * A reference to each file of the comma-separated reflist, by the name as given, and to the
     * document itself when it was read from a file.
     */
    public void makeReferences(String reflist) throws GeneralSecurityException {
        references = new ArrayList<Reference>();
        // Only a parsed document has a URI.
        if (doc.getDocumentURI() != null) {
            references.add(envelopedReference());
        }
        for (String name : reflist.split(",")) {
            if (!name.isEmpty()) {
                references.add(fac.newReference(name, fac.newDigestMethod(DigestMethod.SHA256, null)));
            }
        }
    }

    public void setOut(String path) {
        this.out = path;
    }

    public void sign() throws GeneralSecurityException, MarshalException, XMLSignatureException,
            IOException, TransformerException {
        sign(doc, references);
        if (out == null) {
            write(doc, System.out);
        } else {
            try (OutputStream os = new FileOutputStream(out)) {
                write(doc, os);
            }
        }
    }

    /** Reads each file of the comma-separated list, in that order. */
    public void setToSignFileList(String list) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = newDocumentBuilder();
        for (String name : list.split(",")) {
            toSign.add(new SignaturePack(name, builder.parse(new File(name))));
        }
    }

    public void signEnveloped() throws GeneralSecurityException, MarshalException, XMLSignatureException {
        for (SignaturePack pack : toSign) {
            sign(pack.doc, Collections.singletonList(envelopedReference()));
        }
    }

    public void printSigned() throws TransformerException {
        writeSigned(System.out);
    }

    public void saveAsFile(String path) throws IOException, TransformerException {
        try (OutputStream os = new FileOutputStream(path)) {
            writeSigned(os);
        }
    }

    /** The signed documents one after the other, in input order. */
    private void writeSigned(OutputStream os) throws TransformerException {
        for (SignaturePack pack : toSign) {
            write(pack.doc, os);
        }
    }

    private Reference envelopedReference() throws GeneralSecurityException {
        return fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
    }

    /** Puts the signature over refs under the document's root; file names resolve against the working directory. */
    private void sign(Document document, List<Reference> refs) throws GeneralSecurityException, MarshalException,
            XMLSignatureException {
        DOMSignContext dsc = new DOMSignContext(keys.getPrivate(), document.getDocumentElement());
        dsc.setBaseURI(Paths.get("").toUri().toString());

        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), refs);

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(keys.getPublic())));

        fac.newXMLSignature(si, ki).sign(dsc);
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // XML signature marshalling relies on a namespace-aware DOM.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder();
    }

    private static void write(Document document, OutputStream os) throws TransformerException {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(os));
    }
}

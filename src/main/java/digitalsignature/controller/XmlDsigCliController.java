/*
 * Command-line entry point for signing XML: main declares the accepted options, and the
 * constructor parses them, checks them, loads a key pair from a PKCS#12 file through Keys and
 * hands the work to XmlDsig. The type option picks the path: "detached" builds one Signatures
 * document with references to the input files, and anything else signs each input file enveloped.
 * The constructor fixes the order of calls, and setKeys comes before any signing call. A separate
 * private sign method builds a detached signature directly with the javax.xml.crypto.dsig API.
 */
package digitalsignature.controller;

import cli.Option;
import cli.Usage;

import digitalsignature.keys.Keys;
import digitalsignature.xmldsig.XmlDsig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlDsigCliController {

    /**
     * Set by the constructor and filled by parse; checkOptions and the constructor read options
     * from it afterwards.
     */
    private Usage usage;
    /**
     * Used by sign for both halves: the private key signs, and the public key goes into the
     * KeyValue.
     */
    private KeyPair keyPair;
    /**
     * Read only by sign, which appends this name to a fixed directory.
     */
    private String fileToSign = "do_podpisu.xml";
    /**
     * sign writes to this file, or to System.out when it is null.
     */
    private String outputSignedFile = "podpisany.xml";

    //<editor-fold defaultstate="collapsed" desc="MAIN">
    public static void main(String[] args) {
        // The boolean argument is false only for sign and verify; every other option is given as
        // true.
        ArrayList<Option> options = new ArrayList<>();
        options.add(new Option("sign", false, "Podpisywanie" ));
        options.add(new Option("verify", false, "Weryfikowanie"));
        options.add(new Option("in", true, "pliki wejściowe, np. plik1,plik2"));
        options.add(new Option("type", true, "rodzaj podpisu [enveloped,detached]"));
        options.add(new Option("p12", true, "ścieżka do pliku p12/pfx z certyfikatem do popdisu"));
        options.add(new Option("p12pass", true, "hasło do klucza prywatnego"));
        options.add(new Option("keyalias", true, "alias pozycji w KeyStorze"));
        options.add(new Option("saveFile", true, "w jakim pliku ma zapisac wynik. Jeśli nie będzie podany, to wyświetli na ekran"));
        try {
            // The constructor does all the work. Any exception, including a failed option check,
            // is logged at SEVERE with no message, and main then returns normally.
            new XmlDsigCliController(args, options);
        } catch (Exception ex) {
            Logger.getLogger(XmlDsigCliController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    //</editor-fold>

    public XmlDsigCliController(String[] args, ArrayList<Option> options) throws Exception {
        // Options must be set before parse, and checkOptions runs after parse so it sees the
        // parsed values. A failed check throws before any key file is opened.
        this.usage = new Usage(args);
        usage.setOptions(options);
        usage.parse();
        checkOptions();

        Keys keys = new Keys();
        // These three values are passed on unchecked, because checkOptions does not test the p12
        // options.
        keys.genKeysFromPKCS12File(usage.getOption("p12"), usage.getOption("p12pass"), usage.getOption("keyalias"));

        XmlDsig signer = new XmlDsig();
        signer.setKeys( keys );
        // checkOptions guarantees type is present. Any value other than exactly "detached", such
        // as "enveloped" or a misspelling, takes the enveloped branch.
        if( usage.getOption("type").equals("detached") ) {
            // One Signatures document with a reference to each file; without saveFile it goes to
            // standard output.
            signer.generateDocument();
            signer.makeReferences( usage.getOption("in") );
            signer.setOut( usage.getOption("saveFile") );
            signer.sign();
        } else {
            signer.setToSignFileList( usage.getOption("in") );
            signer.signEnveloped();

            // With saveFile, the signed result is written to that file. Without it, the result is
            // printed.
            if( usage.checkOption("saveFile") ) {
                signer.saveAsFile( usage.getOption("saveFile") );
            } else {
                signer.printSigned();
            }
        }
    }


    /**
     * Only the presence of these options is checked, and the first missing one is reported; sign is
     * needed, as there is no verification. The type value and the p12 options are not checked here.
     */
    private void checkOptions() throws Exception {
        if ( !usage.checkOption("sign") && !usage.checkOption("verify") ) {
            throw new Exception("Nie podano parametru sign ani verify");
        } else if ( !usage.checkOption("sign") ) {
            throw new Exception("Weryfikacja podpisu nie jest obsługiwana");
        } else if ( !usage.checkOption("in") ) {
            throw new Exception("Nie podano parametru z listą plików do podpisu");
        } else if( !usage.checkOption("type") ) {
            throw new Exception("Nie podano parametru z typem podpisu");
        }
    }


    /**
     * Builds a new document whose root is Signatures. It adds one SHA-1 reference to the file
     * named by fileToSign, signs with RSA-SHA1 under inclusive canonicalization with comments, and
     * serializes the result.
     */
    private void sign() throws ParserConfigurationException, IOException, SAXException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyException, MarshalException, XMLSignatureException, TransformerException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The XML signature DOM API works on namespace-aware DOM nodes.
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element root = doc.createElement("Signatures");
        doc.appendChild(root);

        // The generated Signature element is appended as a child of the Signatures root.
        DOMSignContext dsc = new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement());
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        //przygotowywanie listy plikow do podpisu
        //TODO umożliwić odczyt listy plikow z wiersza polecen
        File file = new File("C:\\Users\\user\\IdeaProjects\\XMLDSig\\" + fileToSign);
        List refList = new ArrayList();
        this.log(file.getName());
        // The reference URI is the bare name, for example "do_podpisu.xml". It only points to the
        // file once the base URI set below is combined with it.
        refList.add(
                fac.newReference( file.getName(), fac.newDigestMethod(DigestMethod.SHA1, null) ));
        // relative reference URIs are resolved against the file's directory
        dsc.setBaseURI("file:///" + file.getParent().replace("\\", "/") + "/");

        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), refList);

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyValue kv = kif.newKeyValue(keyPair.getPublic());
        // Embedding the public key lets a verifier check the signature without a certificate.
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kv));

        XMLSignature signature = fac.newXMLSignature(si, ki);
        // This dereferences and digests the referenced file, computes the signature value and
        // inserts the Signature element into the DOM.
        signature.sign(dsc);

        OutputStream os;
        // With the default value this writes podpisany.xml in the working directory.
        if (outputSignedFile != null) {
            os = new FileOutputStream(outputSignedFile);
        } else {
            os = System.out;
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // A transformer with no stylesheet copies the DOM unchanged to the stream.
        trans.transform(new DOMSource(doc), new StreamResult(os));

    }

    /**
     * Prints to standard output, so when the signature also goes to System.out, the logged file
     * name comes before the XML.
     */
    private void log(Object msg) {
        System.out.println(msg);
    }

}

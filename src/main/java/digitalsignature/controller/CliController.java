/*
 * Builds the command-line option list, parses the arguments and loads an RSA key pair from either
 * a hardware security module or a PKCS#12 file into a Keys object. With the dsig option it then
 * passes the keys, the input file, the reference list and the output path to XmlDsig and asks it
 * to sign. Main logs any exception thrown by the constructor at SEVERE level. The private sign
 * method is a separate path: it builds a detached XML signature over one file, placed under a
 * Signatures root element, and writes the result to a file or standard output.
 */
package digitalsignature.controller;

import au.com.eracom.crypto.provider.slot1.ERACOMProvider;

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
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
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

public class CliController {

    private Usage usage;
    /**
     * sign() takes both the private key for signing and the public key for the KeyValue from this
     * pair.
     */
    private KeyPair keyPair;
    private String fileToSign = "do_podpisu.xml";
    /**
     * sign() writes to this path; with the default value the file branch is taken rather than
     * standard output.
     */
    private String outputSignedFile = "podpisany.xml";

    /**
     * The options built with true as the second argument (in, reflist, p12, p12pass, keyalias,
     * out) are exactly the ones later read with getOption; the others are only tested for
     * presence.
     */
    public static void main(String[] args) {
        ArrayList<Option> options = new ArrayList<Option>();

        options.add(new Option("sign", false, "Podpisywanie"));
        options.add(new Option("verify", false, "Weryfikowanie"));
        options.add(new Option("xades", false, "Format XAdES"));
        options.add(new Option("dsig", false, "Format XmlDsig"));
        options.add(new Option("in", true, "Plik który należy podpisać"));
        options.add(new Option("reflist", true, "Lista plików po przecinku, do których tworzyć referencje w podpisie"));
        options.add(new Option("hsm", false, "użyj kluczy znajdujących się w HSM"));
        options.add(new Option("p12", true, "ścieżka do pliku p12/pfx z certyfikatem do popdisu"));
        options.add(new Option("p12pass", true, "hasło do klucza prywatnego"));
        options.add(new Option("keyalias", true, "alias pozycji w KeyStorze"));
        options.add(new Option("out", true, "w jakim pliku ma zapisac wynik."));

        try {
            new CliController(args, options);
        } catch (Exception ex) {
            Logger.getLogger(CliController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Parsing and validation come before any key loading, so invalid combinations fail before a
     * keystore is opened. If neither hsm nor p12 is given, no loading method runs and keys is
     * passed on as constructed.
     */
    public CliController(String[] args, ArrayList<Option> options) throws Exception {

        usage = new Usage(args);
        usage.setOptions(options);
        usage.parse();

        checkOptions();

        Keys keys = new Keys();

        // hsm is tested first, so when both hsm and p12 are given the HSM keys are used and the
        // p12 path is ignored.
        if (usage.checkOption("hsm")) {
            Provider provider = new ERACOMProvider();
            // The provider must be registered before genKeysFromHSM, because that method looks up
            // the keystore by the provider's name.
            Security.addProvider(provider);
            // For the HSM, the p12pass value is reused as the keystore password, and keyalias
            // names the entries to read.
            keys.genKeysFromHSM(provider, usage.getOption("p12pass"), usage.getOption("keyalias"));
        } else if (usage.checkOption("p12")) {
            keys.genKeysFromPKCS12File(usage.getOption("p12"), usage.getOption("p12pass"), usage.getOption("keyalias"));
        }

        // checkOptions lets only sign through; without dsig nothing is produced after the keys are
        // loaded.
        if (usage.checkOption("dsig")) {
            XmlDsig signer = new XmlDsig();
            signer.setKeys(keys);

            // in is optional here because checkOptions accepts reflist alone; then XmlDsig builds
            // its document without an input file.
            if (usage.checkOption("in")) {
                signer.generateDocument(new File(usage.getOption("in")));
            } else {
                signer.generateDocument();
            }

            if (usage.checkOption("reflist")) {
                signer.makeReferences(usage.getOption("reflist"));
            } else {
                // Without reflist an empty string is passed rather than skipping the call, so
                // makeReferences always runs before sign.
                signer.makeReferences("");
            }
            
            if (usage.checkOption("out")) {
                signer.setOut(usage.getOption("out"));
            }

            // By this point keys, document, references and optional output path have all been
            // handed to the signer, in that order.
            signer.sign();

        }

    }

    /**
     * Each pair needs at least one member, and sign is needed, as there is no verification. Both
     * members of a pair are allowed.
     */
    private void checkOptions() throws Exception {
        if (!usage.checkOption("sign") && !usage.checkOption("verify")) {
            throw new Exception("Nie podano parametru sign ani verify");
        }

        if (!usage.checkOption("sign")) {
            throw new Exception("Weryfikacja podpisu nie jest obsługiwana");
        }

        if (!usage.checkOption("xades") && !usage.checkOption("dsig")) {
            throw new Exception("Nie podano parametru typu podpisu");
        }

        // For example, "sign dsig reflist a.xml,b.xml" passes all four checks, while "sign dsig"
        // fails here.
        if (!usage.checkOption("in") && !usage.checkOption("reflist")) {
            throw new Exception("Nie podano żadnego pliku do podpisu");
        }
    }

    /**
     * Produces a detached signature: the Reference points to a file outside the document, and the
     * only element holding the signature is the Signatures root.
     */
    private void sign() throws ParserConfigurationException, IOException, SAXException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyException, MarshalException, XMLSignatureException, TransformerException {



        // Create an empty namespace-aware document that will hold the
        // signature
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.newDocument();

        Element root = doc.createElement("Signatures");
        doc.appendChild(root);

        // Create a DOMSignContext and specify the RSA PrivateKey and
        // location of the resulting XMLSignature's parent element
        DOMSignContext dsc = new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement());

        // Create a DOM XMLSignatureFactory that will be used to
        // generate the XMLSignature
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Create the Reference(s)
        // In following example only one document is signed
        // To sign more documents create more Reference objects and add them to refList.

        File file = new File("C:\\Users\\exampleuser\\IdeaProjects\\XMLDSig\\do_podpisu.xml");

        List refList = new ArrayList();
        log(file.getName());
        Reference ref = fac.newReference(file.getName(),
                fac.newDigestMethod(DigestMethod.SHA256, null));
        refList.add(ref);

        // Base URI is needed to resolve the relative reference
        dsc.setBaseURI("file:///" + (file.getParent()).replace("\\", "/") + "/");

        // Create the SignedInfo
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), refList);

        // Create a KeyValue containing the RSA PublicKey
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // Embedding the public key in KeyInfo lets a verifier check the signature without a
        // separate certificate.
        KeyValue kv = kif.newKeyValue(keyPair.getPublic());

        // Create a KeyInfo and add the KeyValue to it
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kv));

        // Create the XMLSignature (but don't sign it yet)
        XMLSignature signature = fac.newXMLSignature(si, ki);

        // generate signature
        signature.sign(dsc);

        // Save document with digital signature
        OutputStream os;

        // Standard output is used only when the output path is null.
        if (this.outputSignedFile != null) {
            os = new FileOutputStream(this.outputSignedFile);
        } else {
            os = System.out;
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // A transformer with default settings copies the DOM, including the new Signature element,
        // unchanged to the stream.
        trans.transform(new DOMSource(doc), new StreamResult(os));

    }

    private void log(Object msg) {
        System.out.println(msg);
    }
}

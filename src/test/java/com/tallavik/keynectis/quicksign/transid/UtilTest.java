/*
 * Tests for Util: signing XML from a file or a string into an Envelope that holds the input under
 * Data plus an RSA-SHA256 ds:Signature, building and splitting transaction numbers, Base64 file
 * hashing, and keystore loading. Each signing test passes its output to assertSignedEnvelope,
 * which parses it, checks its shape and verifies the signature against a certificate read from the
 * demo JKS store. Every test gets its own temporary folder, and they share only the demo key files
 * and the PWD password.
 */
package com.tallavik.keynectis.quicksign.transid;

import static com.tallavik.keynectis.quicksign.transid.DemoFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class UtilTest {
    /**
     * TemporaryFolder makes a fresh directory per test and deletes it afterwards, so data.xml and
     * its .dsig never reach the demo files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Finding the signature by namespace URI works whatever the prefix; the tag name check after
     * it then also requires the ds prefix.
     */
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    /** Checks the Envelope around the data and verifies its RSA-SHA256 ds:Signature with the demoqs_s key. */
    private static void assertSignedEnvelope(String xml, String dataRoot) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element envelope = doc.getDocumentElement();
        assertEquals("Envelope", envelope.getTagName());
        // The first child of Data must be the signed input's root element, so whitespace before it
        // would yield a text node and fail this check.
        assertEquals(dataRoot, ((Element) envelope.getElementsByTagName("Data").item(0)).getFirstChild().getNodeName());
        Element sig = (Element) doc.getElementsByTagNameNS(DS, "Signature").item(0);
        assertEquals("ds:Signature", sig.getTagName());
        X509Certificate cert;
        // Verification uses the first alias of the JKS store even when the output came from the
        // p12 store, so both stores must hold the same signing certificate.
        try (FileInputStream in = new FileInputStream("demoqs/jks/demoqs_s.jks")) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, PWD.toCharArray());
            cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        }
        // With an empty base URI, item(0) below reads the first Reference of SignedInfo.
        XMLSignature signature = new XMLSignature(sig, "");
        assertEquals(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, signature.getSignedInfo().getSignatureMethodURI());
        assertEquals(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256,
                signature.getSignedInfo().item(0).getMessageDigestAlgorithm().getAlgorithmURI());
        assertTrue(signature.checkSignatureValue(cert));
    }

    @Test
    public void xmlFileIsSignedIntoADsigFileBesideIt() throws Exception {
        File xml = tmp.newFile("data.xml");
        // The demo XML is copied into the temp folder, so the .dsig is written beside the copy.
        Files.copy(new File(XML).toPath(), xml.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String signed = Util.signXmlFileDsig(xml.getPath(), "demoqs/p12/demoqs_s.p12", PWD);
        assertEquals(xml.getPath() + ".dsig", signed);
        assertSignedEnvelope(new String(Files.readAllBytes(new File(signed).toPath())), "contrat");

        // Deleting the first output makes the next assertions read a file written by signXmlDsig,
        // not the earlier one.
        new File(signed).delete();
        assertEquals(signed, Util.signXmlDsig(xml.getPath(), "demoqs/jks/demoqs_s.jks", PWD));
        assertSignedEnvelope(new String(Files.readAllBytes(new File(signed).toPath())), "contrat");
    }

    @Test
    public void xmlBufferIsSignedIntoAString() throws Exception {
        assertSignedEnvelope(Util.signXmlBufferDsig("<doc><a>1</a></doc>", "demoqs/p12/demoqs_s.p12", PWD), "doc");
        // Accented text checks the character round trip, and the contains check shows the data is
        // embedded as is, with no whitespace around it.
        String accents = Util.signXmlBufferDsig("<doc>déjà vu</doc>", "demoqs/p12/demoqs_s.p12", PWD);
        assertSignedEnvelope(accents, "doc");
        assertTrue(accents.contains("<Data><doc>déjà vu</doc></Data>"));
    }

    @Test
    public void signingRefusesMissingArgumentsAndAWrongPassword() {
        // The cases are empty data, a null keystore path, an empty password and a wrong password;
        // each must raise QuickSignException.
        String[][] cases = {{"", "demoqs/p12/demoqs_s.p12", PWD}, {"<a/>", null, PWD},
                {"<a/>", "demoqs/p12/demoqs_s.p12", ""}, {"<a/>", "demoqs/p12/demoqs_s.p12", "wrong"}};
        for (String[] c : cases) {
            try {
                Util.signXmlBufferDsig(c[0], c[1], c[2]);
                fail("accepted " + String.join(",", String.valueOf(c[1]), c[2]));
            } catch (QuickSignException expected) {
            }
        }
    }

    @Test
    public void transNumIsBuiltAndSplit() throws Exception {
        // The hyphen in "App-1" becomes "App_1", so the application id cannot split into extra
        // fields.
        String fixed = Util.transNumToString("App-1", "Srv", "Spr", 20100525L, 7L);
        assertEquals("App_1-Srv-Spr-20100525-7", fixed);
        assertArrayEquals(new String[] {"App_1", "Srv", "Spr", "20100525", "7"}, Util.transNumSplit(fixed));

        // The three-argument form adds a date and a counter itself; two calls in a row must give
        // counters one apart.
        String[] first = Util.transNumSplit(Util.transNumToString("App", "Srv", "Spr"));
        String[] second = Util.transNumSplit(Util.transNumToString("App", "Srv", "Spr"));
        assertArrayEquals(new String[] {"App", "Srv", "Spr"}, java.util.Arrays.copyOf(first, 3));
        // The date has the form year.month.day_hour.minute.second, where only the year must have
        // four digits.
        assertTrue(first[3].matches("\\d{4}\\.\\d{1,2}\\.\\d{1,2}_\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}"));
        assertEquals(Long.parseLong(first[4]) + 1, Long.parseLong(second[4]));

        // A string with too few fields gives five nulls instead of an exception.
        assertArrayEquals(new String[5], Util.transNumSplit("a-b-c"));
    }

    @Test
    public void transNumPartsMustBePresentAndShort() {
        // Each part is either empty, null or too long (nine characters for the ids, fifteen for
        // the third part), and both overloads must reject it.
        String[][] cases = {{"", "Srv", "Spr"}, {"AppId0001", "Srv", "Spr"}, {"App", null, "Spr"},
                {"App", "SrvId0002", "Spr"}, {"App", "Srv", ""}, {"App", "Srv", "SprId0000000003"}};
        for (String[] c : cases) {
            try {
                Util.transNumToString(c[0], c[1], c[2]);
                fail("accepted " + String.join(",", c));
            } catch (QuickSignException expected) {
            }
            try {
                Util.transNumToString(c[0], c[1], c[2], 1L, 1L);
                fail("accepted " + String.join(",", c));
            } catch (QuickSignException expected) {
            }
        }
    }

    @Test
    public void b64HashIsTheSha1OfTheFile() throws Exception {
        File f = tmp.newFile("abc.txt");
        Files.write(f.toPath(), "abc".getBytes());
        // The expected value is the Base64 digest of the three-byte file.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", Util.getB64Hash(f.getPath()));
    }

    @Test
    public void keystoreIsLoadedAsPkcs12ThenAsJks() throws Exception {
        KeyStore p12 = Util.loadKeystore(APP_SIGN_P12, PWD);
        // The PKCS12 file is read through the BC provider, and the JKS file is loaded as type JKS.
        assertEquals("BC", p12.getProvider().getName());
        KeyStore jks = Util.loadKeystore("demoqs/jks/demoqs_i.jks", PWD);
        assertEquals("JKS", jks.getType());
        X509Certificate cer;
        try (FileInputStream in = new FileInputStream(APP_SIGN_CER)) {
            cer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertEquals(cer, p12.getCertificate(p12.aliases().nextElement()));
        assertEquals(cer, jks.getCertificate(jks.aliases().nextElement()));
    }
}

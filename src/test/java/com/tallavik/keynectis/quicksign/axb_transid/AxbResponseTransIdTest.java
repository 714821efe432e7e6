/*
 * Checks the response bean the same way. maker sets the transaction number, the status and the
 * service's signing key, and ciphers for the application's certificate. reader awaits the
 * service's signing certificate and deciphers with the application's PKCS#12 key. Besides the
 * signed document, a response needs a delivery report; both can be given as content or as files.
 * Each test builds with one bean and reads with another, and looks for failures in getError
 * instead of catching them.
 */
package com.tallavik.keynectis.quicksign.axb_transid;

import static com.tallavik.keynectis.quicksign.transid.DemoFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AxbResponseTransIdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fixed number gives the extracted report a known file name, TRANSNUM + ".xml".
     */
    private static final String TRANSNUM = "AppId001-SrvId002-SprId003-2005.9.19_11.34.21.752-15";

    private static AxbResponseTransId maker() {
        AxbResponseTransId arti = new AxbResponseTransId();
        arti.setTransNum(TRANSNUM);
        // The status is set as an int and compared as an int on reading.
        arti.setStatus(13);
        arti.setCipherCertFilepath(APP_CIPHER_CER);
        arti.setSignCertFilepath(SRV_SIGN_PFX);
        arti.setSignCertPassword(PWD);
        return arti;
    }

    /**
     * The report and the signed document are both given as strings, so building reads no file.
     */
    private static String b64FromContent() {
        AxbResponseTransId arti = maker();
        arti.setXmlDeliveryReportContent("<ar/>");
        arti.setXmlSignedContent("<doc/>");
        arti.setXmlSignedFilename("signed.xml");
        String blob = arti.getB64Blob();
        assertNull(arti.getError());
        return blob;
    }

    /**
     * signCert is the certificate the blob must be signed with; the deciphering key is the
     * application's, matching the certificate maker ciphers for.
     */
    private static AxbResponseTransId reader(String blob, String signCert) {
        AxbResponseTransId arti = new AxbResponseTransId();
        arti.setB64Blob(blob);
        arti.setSignCertFilepath(signCert);
        arti.setCipherCertFilepath(APP_CIPHER_P12);
        arti.setCipherCertPassword(PWD);
        return arti;
    }

    @Test
    public void responseFromContentIsReadBackIntoMemory() {
        AxbResponseTransId arti = reader(b64FromContent(), SRV_SIGN_CER);
        assertEquals(TRANSNUM, arti.getTransNum());
        assertEquals(13, arti.getStatus());
        assertEquals("signed.xml", arti.getXmlSignedFilename());
        assertEquals("<doc/>", arti.getXmlSignedContent());
        assertEquals("<ar/>", arti.getXmlDeliveryReportContent());
        assertNull(arti.getError());
    }

    @Test
    public void responseFromFilesIsReadBackIntoTheExtractDir() throws Exception {
        AxbResponseTransId maker = maker();
        maker.setDeliveryReportFilepath(REPORT);
        maker.setFilepath(XML);
        AxbResponseTransId arti = reader(maker.getB64Blob(), SRV_SIGN_CER);
        // Set after the blob and before the first getter, so both the report and the attachment
        // are written under this directory.
        arti.setExtractDir(tmp.getRoot().getPath());
        assertEquals(TRANSNUM, arti.getTransNum());
        File pj = new File(tmp.getRoot(), "xml_sample_data.xml");
        // The report is named after the transaction number, while the attachment keeps its source
        // base name.
        File dr = new File(tmp.getRoot(), TRANSNUM + ".xml");
        assertEquals(pj.getPath(), arti.getFilepath());
        assertEquals(dr.getPath(), arti.getDeliveryReportFilepath());
        assertArrayEquals(Files.readAllBytes(new File(XML).toPath()), Files.readAllBytes(pj.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(REPORT).toPath()), Files.readAllBytes(dr.toPath()));
        assertNull(arti.getError());
    }

    @Test
    public void eachContentGetterWorksAsTheFirstGetter() {
        String blob = b64FromContent();
        AxbResponseTransId status = reader(blob, SRV_SIGN_CER);
        assertEquals(13, status.getStatus());
        AxbResponseTransId name = reader(blob, SRV_SIGN_CER);
        assertEquals("signed.xml", name.getXmlSignedFilename());
        AxbResponseTransId content = reader(blob, SRV_SIGN_CER);
        assertEquals("<doc/>", content.getXmlSignedContent());
        AxbResponseTransId report = reader(blob, SRV_SIGN_CER);
        assertEquals("<ar/>", report.getXmlDeliveryReportContent());
        for (AxbResponseTransId arti : new AxbResponseTransId[] {status, name, content, report}) {
            assertNull(arti.getError());
        }
    }

    @Test
    public void blobFromAnotherSignerThanTheAwaitedCertificateIsRefused() {
        // The blob is signed with the service's key, but this reader awaits the application's
        // certificate.
        AxbResponseTransId arti = reader(b64FromContent(), APP_SIGN_CER);
        assertNull(arti.getTransNum());
        assertTrue(arti.getError().startsWith("com.tallavik.keynectis.quicksign.transid.SignBlobException"));
    }

    @Test
    public void serializedBeansKeepWhatTheyHold() throws Exception {
        AxbResponseTransId maker = maker();
        maker.setXmlDeliveryReportContent("<ar/>");
        maker.setXmlSignedContent("<doc/>");
        maker.setXmlSignedFilename("signed.xml");
        AxbResponseTransId copy = serializedCopy(maker);
        AxbResponseTransId arti = reader(copy.getB64Blob(), SRV_SIGN_CER);
        assertNull(copy.getError());
        assertEquals(13, arti.getStatus());
        // Serialized after getStatus, so the copy must keep the document and the report that the
        // first read extracted.
        AxbResponseTransId read = serializedCopy(arti);
        assertEquals("<doc/>", read.getXmlSignedContent());
        assertEquals("<ar/>", read.getXmlDeliveryReportContent());
        assertNull(arti.getError());
    }

    @Test
    public void contentsAreWhatWasLastSet() {
        // Only in-memory content is set; for both the document and the report, the last value set
        // wins.
        AxbResponseTransId arti = new AxbResponseTransId();
        arti.setXmlSignedFilename("signed.xml");
        arti.setXmlSignedContent("one");
        arti.setXmlSignedContent("two");
        arti.setXmlDeliveryReportContent("<ar>1</ar>");
        arti.setXmlDeliveryReportContent("<ar>2</ar>");
        assertEquals("two", arti.getXmlSignedContent());
        assertEquals("<ar>2</ar>", arti.getXmlDeliveryReportContent());
    }

    @Test
    public void failuresAreKeptInError() {
        // maker sets no delivery report, so building fails and getB64Blob returns null.
        AxbResponseTransId noReport = maker();
        assertNull(noReport.getB64Blob());
        assertTrue(noReport.getError().startsWith("com.tallavik.keynectis.quicksign.transid.DataNotSetException"));

        AxbResponseTransId wrongKey = reader(b64FromContent(), SRV_SIGN_CER);
        // The deciphering key is swapped after the blob is set but before any getter, so reading
        // uses the service's key on a blob ciphered for the application. It fails with a
        // CipherBlobException and nothing is read.
        wrongKey.setCipherCertFilepath(SRV_CIPHER_PFX);
        assertNull(wrongKey.getTransNum());
        assertTrue(wrongKey.getError().startsWith("com.tallavik.keynectis.quicksign.transid.CipherBlobException"));
    }

    @Test
    public void mainRoundTripsThroughMemoryAndThroughTheExtractDir() throws Exception {
        // Arguments in order: cipher certificate, signature certificate, deciphering key, signing
        // key, two passwords, then the attachment and the report.
        String[] args = {APP_CIPHER_CER, SRV_SIGN_CER, APP_CIPHER_P12, SRV_SIGN_PFX, PWD, PWD, XML, REPORT};
        String out = stdout(() -> AxbResponseTransId.main(args));
        assertEquals(2, out.split("Error = null", -1).length - 1);
        // Two matches mean that the report, which starts with an XML declaration, was printed
        // twice, and that both printed Error lines were null.
        assertEquals(2, out.split("DR Content = <\\?xml", -1).length - 1);
        assertTrue(out.contains("TransNum = " + TRANSNUM));

        // A ninth argument names the extract dir, where main then writes the report and the
        // attachment.
        String[] args9 = java.util.Arrays.copyOf(args, 9);
        args9[8] = tmp.getRoot().getPath();
        out = stdout(() -> AxbResponseTransId.main(args9));
        assertEquals(2, out.split("Error = null", -1).length - 1);
        assertTrue(out.contains("DR Filepath = " + new File(tmp.getRoot(), TRANSNUM + ".xml").getPath()));
        assertTrue(new File(tmp.getRoot(), "xml_sample_data.xml").isFile());
    }
}

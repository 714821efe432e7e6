/*
 * Checks the request bean's round trip. maker fills every field and the sender's keys, and
 * getB64Blob builds the blob from them. reader then prepares a fresh bean with that blob, the
 * signer certificate it awaits and the service's deciphering key, after which the getters give
 * back what was set. Failures are not thrown here: the tests look them up in getError, whose text
 * begins with the exception's class name. The attachment comes back as in-memory content, or as a
 * file under the directory given to setExtractDir.
 */
package com.tallavik.keynectis.quicksign.axb_transid;

import static com.tallavik.keynectis.quicksign.transid.DemoFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AxbRequestTransIdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sender side: it ciphers for the service's certificate and signs with the application's
     * PKCS#12 key, so a reader needs the service's deciphering key and the application's
     * certificate.
     */
    private static AxbRequestTransId maker() {
        AxbRequestTransId arti = new AxbRequestTransId();
        arti.setAppId("AppId001");
        arti.setSrvId("SrvId002");
        arti.setSprId("SprId003");
        arti.setName("TestName");
        arti.setEmail("TestEmail");
        arti.setAuthority("TestAuthority");
        arti.setCuf("TestCuf");
        arti.setReturnUrl("TestReturnUrl");
        arti.setCipherCertFilepath(SRV_CIPHER_CER);
        arti.setSignCertFilepath(APP_SIGN_P12);
        arti.setSignCertPassword(PWD);
        return arti;
    }

    /**
     * Gives the attachment as a string and a filename instead of a path, and asserts that building
     * recorded no error, so a later failure points at the reading side.
     */
    private static String b64FromContent(String content) {
        AxbRequestTransId arti = maker();
        arti.setXmlSignedContent(content);
        arti.setXmlSignedFilename("signed.xml");
        String blob = arti.getB64Blob();
        assertNull(arti.getError());
        return blob;
    }

    /**
     * signCert is the certificate the blob must be signed with; passing any other one makes
     * reading fail with a SignBlobException recorded in getError.
     */
    private static AxbRequestTransId reader(String blob, String signCert) {
        AxbRequestTransId arti = new AxbRequestTransId();
        arti.setB64Blob(blob);
        arti.setSignCertFilepath(signCert);
        arti.setCipherCertFilepath(SRV_CIPHER_PFX);
        arti.setCipherCertPassword(PWD);
        return arti;
    }

    @Test
    public void requestFromContentIsReadBackIntoMemory() {
        AxbRequestTransId arti = reader(b64FromContent("<doc/>"), APP_SIGN_CER);
        // Only the prefix is checked: the three ids joined by '-', with the rest generated when
        // the request is built.
        assertTrue(arti.getTransNum().startsWith("AppId001-SrvId002-SprId003-"));
        assertEquals("TestName", arti.getName());
        assertEquals("TestEmail", arti.getEmail());
        assertEquals("TestAuthority", arti.getAuthority());
        assertEquals("TestCuf", arti.getCuf());
        assertEquals("TestReturnUrl", arti.getReturnUrl());
        assertEquals("signed.xml", arti.getXmlSignedFilename());
        assertEquals("<doc/>", arti.getXmlSignedContent());
        assertNull(arti.getError());
    }

    @Test
    public void requestFromFileIsReadBackIntoTheExtractDir() throws Exception {
        AxbRequestTransId maker = maker();
        maker.setFilepath(XML);
        AxbRequestTransId arti = reader(maker.getB64Blob(), APP_SIGN_CER);
        // The extract dir is set after the blob but before any getter, and the test expects it to
        // be used, so the blob is read on the first getter, not in setB64Blob.
        arti.setExtractDir(tmp.getRoot().getPath());
        assertEquals("TestName", arti.getName());
        // The written file keeps the base name of the source path, XML being
        // demoqs/xml_sample_data.xml.
        File written = new File(tmp.getRoot(), "xml_sample_data.xml");
        assertEquals(written.getPath(), arti.getFilepath());
        assertArrayEquals(Files.readAllBytes(new File(XML).toPath()), Files.readAllBytes(written.toPath()));
        assertNull(arti.getError());
    }

    @Test
    public void signedContentWorksAsTheFirstGetter() {
        // getXmlSignedContent is the first getter called here, so it must start the reading by
        // itself.
        AxbRequestTransId arti = reader(b64FromContent("<doc/>"), APP_SIGN_CER);
        assertEquals("<doc/>", arti.getXmlSignedContent());
        assertNull(arti.getError());
    }

    @Test
    public void blobFromAnotherSignerThanTheAwaitedCertificateIsRefused() {
        AxbRequestTransId arti = reader(b64FromContent("<doc/>"), SRV_SIGN_CER);
        // A refused blob leaves the fields null.
        assertNull(arti.getName());
        assertTrue(arti.getError().startsWith("com.tallavik.keynectis.quicksign.transid.SignBlobException"));
    }

    @Test
    public void serializedBeansKeepWhatTheyHold() throws Exception {
        AxbRequestTransId maker = maker();
        maker.setXmlSignedContent("<doc/>");
        maker.setXmlSignedFilename("signed.xml");
        // The maker goes through Java serialization before getB64Blob, so the content set in it
        // must survive the copy.
        AxbRequestTransId copy = serializedCopy(maker);
        AxbRequestTransId arti = reader(copy.getB64Blob(), APP_SIGN_CER);
        assertNull(copy.getError());
        assertEquals("TestName", arti.getName());
        // The reader is serialized after a first getter, and the copy must still hold the
        // extracted content.
        assertEquals("<doc/>", serializedCopy(arti).getXmlSignedContent());
        assertNull(arti.getError());
    }

    @Test
    public void signedContentIsWhatWasLastSet() {
        // No ids, keys or blob are set: the content lives only in the bean, and the last value set
        // wins.
        AxbRequestTransId arti = new AxbRequestTransId();
        arti.setXmlSignedFilename("signed.xml");
        arti.setXmlSignedContent("one");
        arti.setXmlSignedContent("two");
        assertEquals("two", arti.getXmlSignedContent());
    }

    @Test
    public void failuresAreKeptInError() {
        AxbRequestTransId noName = new AxbRequestTransId();
        noName.setCipherCertFilepath(SRV_CIPHER_CER);
        noName.setSignCertFilepath(APP_SIGN_P12);
        noName.setSignCertPassword(PWD);
        noName.setFilepath(XML);
        // No name is set, so building fails: getB64Blob returns null and the DataNotSetException
        // is kept in getError.
        assertNull(noName.getB64Blob());
        assertTrue(noName.getError().startsWith("com.tallavik.keynectis.quicksign.transid.DataNotSetException"));

        AxbRequestTransId badId = new AxbRequestTransId();
        // "AppId0001" is one digit longer than the "AppId001" used elsewhere, and the test expects
        // setting the ids to record a QuickSignException.
        badId.setAppId("AppId0001");
        badId.setSrvId("SrvId002");
        badId.setSprId("SprId003");
        assertTrue(badId.getError().contains("QuickSignException"));
    }

    @Test
    public void mainRoundTripsThroughMemoryAndThroughTheExtractDir() throws Exception {
        String[] args = {SRV_CIPHER_CER, APP_SIGN_CER, SRV_CIPHER_PFX, APP_SIGN_P12, PWD, PWD, XML};
        String out = stdout(() -> AxbRequestTransId.main(args));
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // exact number of matches; two means neither the built nor the read bean printed an error.
        assertEquals(2, out.split("Error = null", -1).length - 1);
        assertEquals(2, out.split("FileContent = <\\?xml", -1).length - 1);
        assertTrue(out.contains("CUF = TestCuf"));

        // An eighth argument names an extract dir, and main then writes the attachment there
        // instead of keeping it in memory.
        String[] args8 = java.util.Arrays.copyOf(args, 8);
        args8[7] = tmp.getRoot().getPath();
        out = stdout(() -> AxbRequestTransId.main(args8));
        assertEquals(2, out.split("Error = null", -1).length - 1);
        assertTrue(out.contains("FilePath = " + new File(tmp.getRoot(), "xml_sample_data.xml").getPath()));
        assertTrue(new File(tmp.getRoot(), "xml_sample_data.xml").isFile());
    }
}

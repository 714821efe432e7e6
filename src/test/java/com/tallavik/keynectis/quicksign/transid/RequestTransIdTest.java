/*
 * Checks the request class directly, where failures throw instead of being recorded. b64Request
 * builds a full request with the attachment given as a stream. reader prepares a fresh object with
 * that blob, the service's deciphering key and the application's certificate. Where the attachment
 * goes on reading depends on what is set before the first getter: an output stream, an extract
 * dir, or else the system temp dir. Other tests cover the properties-file constructor, a second
 * deciphering key, the raw signed data, and main's usage text and blob file.
 */
package com.tallavik.keynectis.quicksign.transid;

import static com.tallavik.keynectis.quicksign.transid.DemoFiles.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestTransIdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] CONTENT = "<doc>piece jointe</doc>".getBytes();

    /** A request with every field, its attachment given as a (name, stream) pair. */
    private static String b64Request() throws Exception {
        RequestTransId rti = new RequestTransId("AppId001", "SrvId002", "SprId003");
        rti.setName("Jérôme Dupont");
        rti.setEmail("demo.user@mail.example");
        rti.setAuthority("AC1");
        rti.setReturnUrl("http://localhost/retour");
        rti.setCuf("1234");
        // The tag holds a newline, to check that values spanning lines survive the round trip.
        rti.setTag("tag\nsur deux lignes");
        // The attachment's name has a directory part, and getFileName gives it back unchanged.
        rti.setInputStream("dir/piece.xml", new ByteArrayInputStream(CONTENT));
        rti.setCipherCertFilePath(SRV_CIPHER_CER);
        rti.setSignCertFilePath(APP_SIGN_P12, PWD);
        return rti.getB64Blob();
    }

    /** Where the system lists this process's open files, checks that none of them is this file. */
    private static void assertNotOpen(String path) throws Exception {
        // Each entry is a link to a file this process has open. Where the directory does not
        // exist, the loop runs over an empty array and the check passes.
        File fds = new File("/proc/self/fd");
        Path file = new File(path).toPath().toRealPath();
        for (File fd : fds.isDirectory() ? fds.listFiles() : new File[0]) {
            try {
                // A descriptor can close between listing and reading its link, which throws
                // NoSuchFileException; that case is skipped.
                assertNotEquals(file, Files.readSymbolicLink(fd.toPath()));
            } catch (NoSuchFileException closedMeanwhile) {
            }
        }
    }

    private static RequestTransId reader(String blob) {
        RequestTransId rti = new RequestTransId();
        rti.setB64Blob(blob);
        rti.setCipherCertFilePath(SRV_CIPHER_PFX, PWD);
        rti.setSignCertFilePath(APP_SIGN_CER);
        return rti;
    }

    @Test
    public void requestBuiltFromSettersIsReadBackIntoAStream() throws Exception {
        RequestTransId rti = reader(b64Request());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output stream is set before the first getter, so the attachment goes into it and
        // getFilePath stays null.
        rti.setOutputStream(out);
        assertTrue(rti.getTransNum().startsWith("AppId001-SrvId002-SprId003-"));
        assertEquals("Jérôme Dupont", rti.getName());
        assertEquals("demo.user@mail.example", rti.getEmail());
        assertEquals("AC1", rti.getAuthority());
        assertEquals("http://localhost/retour", rti.getReturnUrl());
        assertEquals("1234", rti.getCuf());
        assertEquals("tag\nsur deux lignes", rti.getTag());
        assertEquals("dir/piece.xml", rti.getFileName());
        assertNull(rti.getFilePath());
        assertArrayEquals(CONTENT, out.toByteArray());
    }

    @Test
    public void requestBuiltFromThePropertiesFileWithAJksKeyIsReadBackIntoExtractDir() throws Exception {
        // The ids and keys come from the properties file, which sets the "demoqs-srv01-spare01-"
        // prefix checked below.
        RequestTransId rti = new RequestTransId("demoqs/demoqs.jks.properties");
        rti.setName("n");
        rti.setEmail("e");
        rti.setAuthority("a");
        rti.setReturnUrl("u");
        rti.setFilePath(XML);
        String transNum = rti.getTransNum();
        assertTrue(transNum.startsWith("demoqs-srv01-spare01-"));

        RequestTransId back = reader(rti.getB64Blob());
        // Once the blob is built, the attachment file it read must no longer be open.
        assertNotOpen(XML);
        back.setExtractDir(tmp.getRoot().getPath());
        assertEquals(transNum, back.getTransNum());
        // Cuf and tag were never set, so they read back as null, not as empty strings.
        assertNull(back.getCuf());
        assertNull(back.getTag());
        File written = new File(tmp.getRoot(), "xml_sample_data.xml");
        assertEquals(written.getPath(), back.getFilePath());
        assertArrayEquals(Files.readAllBytes(new File(XML).toPath()), Files.readAllBytes(written.toPath()));
    }

    @Test
    public void nonAsciiTextAndAStreamReadInPartsKeepEveryByte() throws Exception {
        RequestTransId rti = new RequestTransId("AppId001", "SrvId002", "SprId003");
        rti.setName("n");
        rti.setEmail("jérôme.dupont@mail.example");
        rti.setAuthority("a");
        rti.setReturnUrl("u");
        // A SequenceInputStream returns the first stream's bytes in one read and the rest in a
        // later one, so building must keep reading until the end of the stream.
        rti.setInputStream("piece.xml", new SequenceInputStream(new ByteArrayInputStream("<doc>".getBytes()),
                new ByteArrayInputStream("</doc>".getBytes())));
        rti.setCipherCertFilePath(SRV_CIPHER_CER);
        rti.setSignCertFilePath(APP_SIGN_P12, PWD);

        RequestTransId back = reader(rti.getB64Blob());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        back.setOutputStream(out);
        assertEquals("jérôme.dupont@mail.example", back.getEmail());
        assertEquals("<doc></doc>", out.toString());
    }

    @Test
    public void attachmentGoesToTmpdirWithoutStreamOrExtractDir() throws Exception {
        String old = System.getProperty("java.io.tmpdir");
        // The temp dir property is redirected, and put back in finally so that other tests keep
        // the real one.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        try {
            RequestTransId rti = reader(b64Request());
            // The file takes the base name "piece.xml"; the "dir/" part of the sent name is
            // dropped.
            assertEquals(new File(tmp.getRoot(), "piece.xml").getPath(), rti.getFilePath());
            assertArrayEquals(CONTENT, Files.readAllBytes(new File(tmp.getRoot(), "piece.xml").toPath()));
        } finally {
            System.setProperty("java.io.tmpdir", old);
        }
    }

    @Test
    public void signedDataIsTheDecipheredCmsSignedData() throws Exception {
        // getSignedData returns the bytes after deciphering but still signed: parsed as CMS, they
        // show a single signer.
        byte[] signed = reader(b64Request()).getSignedData();
        CMSSignedData data = new CMSSignedData(signed);
        assertEquals(1, data.getSignerInfos().size());
    }

    @Test
    public void secondCipherKeyTakesOverWhenTheFirstCannotDecipher() throws Exception {
        RequestTransId rti = new RequestTransId();
        rti.setB64Blob(b64Request());
        // The first key is the application's, which cannot decipher a request ciphered for the
        // service, so the second key must take over.
        rti.setCipherCertFilePath(APP_CIPHER_P12, PWD);
        rti.setCipherCert2FilePath(SRV_CIPHER_PFX, PWD);
        assertEquals("AC1", rti.getAuthority());
    }

    @Test
    public void errorPaths() throws Exception {
        RequestTransId missing = new RequestTransId("AppId001", "SrvId002", "SprId003");
        missing.setName("n");
        missing.setAuthority("a");
        missing.setReturnUrl("u");
        missing.setFilePath(XML);
        missing.setCipherCertFilePath(SRV_CIPHER_CER);
        missing.setSignCertFilePath(APP_SIGN_P12, PWD);
        try {
            // getBlob is the throwing form of getB64Blob; its message names the missing field.
            missing.getBlob();
            fail("email is required");
        } catch (DataNotSetException e) {
            assertEquals("Email not found", e.getMessage());
        }

        String blob = b64Request();
        RequestTransId wrongKey = new RequestTransId();
        wrongKey.setB64Blob(blob);
        wrongKey.setCipherCertFilePath(APP_CIPHER_P12, PWD);
        try {
            // This reader's only deciphering key is the application's, so the first getter throws
            // CipherBlobException.
            wrongKey.getName();
            fail("not ciphered for this key");
        } catch (CipherBlobException expected) {
        }

        RequestTransId otherSigner = reader(blob);
        otherSigner.setSignCertFilePath(SRV_SIGN_CER);
        try {
            otherSigner.getName();
            fail("not signed by the awaited certificate");
        } catch (SignBlobException expected) {
        }

        try {
            // With neither fields nor a blob, the first getter throws DataNotSetException.
            new RequestTransId().getName();
            fail("no data and no blob");
        } catch (DataNotSetException expected) {
        }
    }

    @Test
    public void mainPrintsTheUsageOrWritesTheBlob() throws Exception {
        // With no arguments, main prints its usage.
        assertTrue(stdout(() -> RequestTransId.main(new String[0])).contains("\tChemin du fichier a signer"));

        String dir = tmp.getRoot().getPath();
        // Arguments in order: the three ids, name, email, authority, cuf, return URL, cipher
        // certificate, signing key, its password, the file to sign and the output dir, where main
        // writes Request_Blob_<name>.b64.
        String out = stdout(() -> RequestTransId.main(new String[] {"App", "Srv", "Spr", "Dupont",
                "d@mail.example", "AC1", "1234", "http://localhost/retour", SRV_CIPHER_CER,
                APP_SIGN_P12, PWD, XML, dir}));
        assertTrue(out.contains("parametre utilise: Name = Dupont"));
        assertFalse(out.contains("Exception"));
        RequestTransId rti = reader(new String(Files.readAllBytes(new File(dir, "Request_Blob_Dupont.b64").toPath())));
        // The output stream keeps the attachment out of the temp dir.
        rti.setOutputStream(new ByteArrayOutputStream());
        assertEquals("Dupont", rti.getName());
    }
}

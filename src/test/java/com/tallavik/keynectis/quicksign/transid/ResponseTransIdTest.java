/*
 * Checks the response class directly, where failures throw. response builds with a status, the
 * service's signing key and the application's certificate, and reader reads with the matching
 * deciphering key and signing certificate. The delivery report and the attachment can each come
 * from a file or a stream. They can go back to a stream or to the extract dir, where the report is
 * named after the transaction number.
 */
package com.tallavik.keynectis.quicksign.transid;

import static com.tallavik.keynectis.quicksign.transid.DemoFiles.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResponseTransIdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String TRANSNUM = "AppId001-SrvId002-SprId003-2010.5.25_16.15.18-1";

    private static ResponseTransId response(int status) {
        ResponseTransId rti = new ResponseTransId();
        rti.setTransNum(TRANSNUM);
        rti.setStatus(status);
        rti.setCipherCertFilePath(APP_CIPHER_CER);
        rti.setSignCertFilePath(SRV_SIGN_PFX, PWD);
        return rti;
    }

    private static ResponseTransId reader(String blob) {
        ResponseTransId rti = new ResponseTransId();
        rti.setB64Blob(blob);
        rti.setCipherCertFilePath(APP_CIPHER_P12, PWD);
        rti.setSignCertFilePath(SRV_SIGN_CER);
        return rti;
    }

    @Test
    public void responseWithReportFileAndAttachmentIsReadBackIntoStreams() throws Exception {
        ResponseTransId rti = response(13);
        rti.setDeliveryReportFilePath(REPORT);
        rti.setFilePath(XML);

        ResponseTransId back = reader(rti.getB64Blob());
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        ByteArrayOutputStream attachment = new ByteArrayOutputStream();
        // Both output streams are set before the first getter, so nothing is written to disk.
        back.setDeliveryReportOutputStream(report);
        back.setOutputStream(attachment);
        assertEquals(TRANSNUM, back.getTransNum());
        assertEquals(13, back.getStatus());
        assertEquals("xml_sample_data.xml", back.getFileName());
        // The report went into a stream, so no path is set for it.
        assertNull(back.getDeliveryReportFilePath());
        assertArrayEquals(Files.readAllBytes(new File(REPORT).toPath()), report.toByteArray());
        assertArrayEquals(Files.readAllBytes(new File(XML).toPath()), attachment.toByteArray());
    }

    @Test
    public void reportFromAStreamIsWrittenAsTransNumXmlInExtractDir() throws Exception {
        ResponseTransId rti = response(13);
        rti.setDeliveryReportInputStream(new ByteArrayInputStream("<ar/>".getBytes()));

        ResponseTransId back = reader(rti.getB64Blob());
        back.setExtractDir(tmp.getRoot().getPath());
        File report = new File(tmp.getRoot(), TRANSNUM + ".xml");
        assertEquals(report.getPath(), back.getDeliveryReportFilePath());
        assertEquals("<ar/>", new String(Files.readAllBytes(report.toPath())));
        // No attachment was set, so no name comes back.
        assertNull(back.getFileName());
    }

    @Test
    public void reportFromAStreamReadInPartsAndANonAsciiFileNameKeepEveryByte() throws Exception {
        ResponseTransId rti = response(13);
        // The report arrives in two reads, so building must keep reading until the end of the
        // stream.
        rti.setDeliveryReportInputStream(new SequenceInputStream(new ByteArrayInputStream("<ar>".getBytes()),
                new ByteArrayInputStream("</ar>".getBytes())));
        // A non-ASCII file name must survive the round trip unchanged.
        rti.setInputStream("reçu.xml", new ByteArrayInputStream("<doc/>".getBytes()));

        ResponseTransId back = reader(rti.getB64Blob());
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        back.setDeliveryReportOutputStream(report);
        back.setOutputStream(new ByteArrayOutputStream());
        assertEquals("reçu.xml", back.getFileName());
        assertEquals("<ar></ar>", report.toString());
    }

    @Test
    public void statusIsTheSameWhenReadAgainAfterAFailedWrite() throws Exception {
        ResponseTransId rti = response(13);
        rti.setDeliveryReportFilePath(REPORT);
        ResponseTransId back = reader(rti.getB64Blob());
        // The extract dir does not exist, so writing the report fails with ParseBlobException.
        // Once it points at a real directory, reading again must give the status that was set, not
        // a value left by the failed attempt.
        back.setExtractDir(new File(tmp.getRoot(), "absent").getPath());
        try {
            back.getStatus();
            fail("no such extract dir");
        } catch (ParseBlobException expected) {
        }
        back.setExtractDir(tmp.getRoot().getPath());
        assertEquals(13, back.getStatus());
    }

    @Test
    public void statusAboveOneSignedByteReadsBackAsSet() throws Exception {
        // 200 does not fit in a signed byte, whose largest value is 127; the test expects 200
        // back, not a wrapped -56.
        ResponseTransId rti = response(200);
        rti.setDeliveryReportFilePath(REPORT);
        ResponseTransId back = reader(rti.getB64Blob());
        back.setDeliveryReportOutputStream(new ByteArrayOutputStream());
        assertEquals(200, back.getStatus());
    }

    @Test
    public void errorPaths() throws Exception {
        // No status is set, so building fails before any key is needed, and the message names the
        // missing field.
        ResponseTransId noStatus = new ResponseTransId();
        noStatus.setTransNum(TRANSNUM);
        noStatus.setDeliveryReportFilePath(REPORT);
        try {
            noStatus.getBlob();
            fail("status is required");
        } catch (DataNotSetException e) {
            assertEquals("Status not found", e.getMessage());
        }
        ResponseTransId noReport = response(13);
        try {
            noReport.getBlob();
            fail("delivery report is required");
        } catch (DataNotSetException expected) {
        }
        ResponseTransId absentReport = response(13);
        // The report path names a file that does not exist; building fails with
        // DataNotSetException and a message about the report path.
        absentReport.setDeliveryReportFilePath(new File(tmp.getRoot(), "absent.xml").getPath());
        try {
            absentReport.getBlob();
            fail("the delivery report file must be readable");
        } catch (DataNotSetException e) {
            assertEquals("Error DeliveryReportFilePath", e.getMessage());
        }
    }
}

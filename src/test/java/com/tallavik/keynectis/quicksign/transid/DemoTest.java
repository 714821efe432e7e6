/*
 * Runs the demo main of the transid package end to end and checks what it prints and the files it
 * leaves under demoqs/out/.
 */
package com.tallavik.keynectis.quicksign.transid;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The demo main over demoqs/, which writes into demoqs/out/. */
public class DemoTest {
    @Test
    public void demoMakesAndReadsRequestsAndReadsTheResponse() throws Exception {
        File pdf = new File("demoqs/out/zzen1-DEMO-CARTES-2010.5.25_16.15.18-1.pdf");
        File report = new File("demoqs/out/zzen1-DEMO-CARTES-2010.5.25_16.15.18-1.xml");
        // The output names are fixed; deleting the files first means the reads below check files
        // written by this run, not by an earlier one.
        pdf.delete();
        report.delete();
        String out = DemoFiles.stdout(() -> com.tallavik.keynectis.quicksign.transid.Test.main(new String[0]));

        // The test expects the demo to print the email twice and status 13 twice.
        assertEquals(2, out.split("email: demo.user@mail.example", -1).length - 1);
        assertEquals(2, out.split("ResponseTransId status: 13", -1).length - 1);
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF-"));
        assertArrayEquals(Files.readAllBytes(new File(DemoFiles.REPORT).toPath()), Files.readAllBytes(report.toPath()));
        // The transaction number is cut from the output between "transnum: " (10 characters) and
        // the end of that line; it names the .OM.txt file, which must start with an Envelope.
        String transNum = out.substring(out.indexOf("transnum: ") + 10, out.indexOf('\n', out.indexOf("transnum: ")));
        assertTrue(new String(Files.readAllBytes(new File("demoqs/out/" + transNum + ".OM.txt").toPath())).startsWith("<Envelope"));
    }
}

/*
 * Checks the XML-DSig signer bean. The plain XML, the PKCS#12 path and the password feed
 * getSignedXml, which returns an Envelope whose Data element holds the input, followed by a
 * ds:Signature. The result is kept until a setter changes the input, and failures end up in
 * getError.
 */
package com.tallavik.keynectis.quicksign.axb_transid;

import static com.tallavik.keynectis.quicksign.transid.DemoFiles.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AxbSignXmlDsigTest {
    private static final String SIGNATURE = "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">";

    @Test
    public void xmlStringIsSignedOnceAndSignedAgainAfterASetter() {
        AxbSignXmlDsig asxd = new AxbSignXmlDsig();
        asxd.setPlainXml("<doc>1</doc>");
        asxd.setSigningCertFilePath("demoqs/p12/demoqs_s.p12");
        asxd.setPassword(PWD);
        String signed = asxd.getSignedXml();
        assertTrue(signed.startsWith("<Envelope Id=\"theEnvelope\"><Data><doc>1</doc></Data>" + SIGNATURE));
        // assertSame, not assertEquals: a second call with no setter in between must return the
        // same string object, not sign again.
        assertSame(signed, asxd.getSignedXml());
        asxd.setPlainXml("<doc>2</doc>");
        // After setPlainXml the result is built again from the new input.
        assertTrue(asxd.getSignedXml().contains("<Data><doc>2</doc></Data>"));
        assertNull(asxd.getError());
    }

    @Test
    public void failureIsKeptInError() {
        AxbSignXmlDsig asxd = new AxbSignXmlDsig();
        asxd.setPlainXml("<doc/>");
        asxd.setSigningCertFilePath("demoqs/p12/demoqs_s.p12");
        // With a wrong password the keystore cannot load, so getSignedXml returns null and the
        // message is kept in getError.
        asxd.setPassword("wrong");
        assertNull(asxd.getSignedXml());
        assertTrue(asxd.getError().contains("unable to load keystore"));
    }

    @Test
    public void mainPrintsTheSignedXml() throws Exception {
        String out = stdout(() -> AxbSignXmlDsig.main(new String[] {"<doc/>", "demoqs/p12/demoqs_s.p12", PWD}));
        // "<doc/>" comes back as "<doc></doc>", so the input is written out again rather than
        // copied as text.
        assertTrue(out.contains("<- Signed Xml: <Envelope Id=\"theEnvelope\"><Data><doc></doc></Data>" + SIGNATURE));
        assertTrue(out.contains("<- Error: null"));
    }
}

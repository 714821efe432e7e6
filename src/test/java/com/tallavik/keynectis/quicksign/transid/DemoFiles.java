package com.tallavik.keynectis.quicksign.transid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

/**
 * Paths of the demo keys under demoqs/ and a way to read what a main prints.
 */
public class DemoFiles {
    public static final String PWD = "<keystore-password>";
    /** The application's signing key and certificate. */
    public static final String APP_SIGN_P12 = "demoqs/p12/demoqs_i.p12";
    public static final String APP_SIGN_CER = "demoqs/demoqs_i.cer";
    /** The application's deciphering key and certificate. */
    public static final String APP_CIPHER_P12 = "demoqs/p12/demoqs_c.p12";
    public static final String APP_CIPHER_CER = "demoqs/demoqs_c.cer";
    /** The service's deciphering key and certificate. */
    public static final String SRV_CIPHER_PFX = "demoqs/certQSkeyncryp.pfx";
    public static final String SRV_CIPHER_CER = "demoqs/certQSkeyncryp.cer";
    /** The service's signing key and certificate. */
    public static final String SRV_SIGN_PFX = "demoqs/certQSkeyninteg.pfx";
    public static final String SRV_SIGN_CER = "demoqs/certQSkeyninteg.cer";
    public static final String XML = "demoqs/xml_sample_data.xml";
    public static final String REPORT = "demoqs/deliveryReport.xml";

    public interface Main {
        void run() throws Exception;
    }

    /** Runs a main and returns what it printed on System.out. */
    public static String stdout(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** Writes an object with Java serialization and reads it back. */
    @SuppressWarnings("unchecked")
    public static <T> T serializedCopy(T o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }
}

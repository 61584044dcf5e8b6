/*
 * Exercises the SM2 code end to end. A signature made with one of two freshly created key files
 * must verify only against its own certificate and unchanged data. The key read from a shipped DER
 * certificate must equal the one read from a PEM copy of it made here. TemporaryFolder gives each
 * test a fresh directory.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sm2util.SM2Utils;

public class SMTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void signAndVerify() {
        assertTrue(SM.createCert(path("a.p12"), "1234", path("a.cer")));
        assertTrue(SM.createCert(path("b.p12"), "1234", path("b.cer")));
        // getBytes uses the platform charset, but the same bytes are signed and verified, so the
        // result does not depend on it.
        byte[] data = "{\"username\":\"张三\"}".getBytes();
        byte[] signdata = SM.dataSign(path("a.p12"), "1234", data);
        assertTrue(SM.verifySign(path("a.cer"), data, signdata));
        assertFalse(SM.verifySign(path("a.cer"), "{\"username\":\"李四\"}".getBytes(), signdata));
        assertFalse(SM.verifySign(path("b.cer"), data, signdata));
        assertNull(SM.dataSign(path("a.p12"), "4321", data));
    }

    @Test
    public void readCertOfShippedFile() {
        new SM().test_read_cert();
    }

    @Test
    public void pemAndDerReadersGiveTheSameKey() throws Exception {
        // Relative path, resolved against the working directory the tests run in.
        String der = "key/1.cer";
        File pem = tmp.newFile("1.pem");
        // The MIME encoder breaks the Base64 into 76-character lines, the layout PEMParser reads.
        Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(new File(der).toPath()))
                + "\n-----END CERTIFICATE-----\n").getBytes());
        assertEquals(SM2Utils.getDERPublicKey(der), SM2Utils.getPEMPublicKey(pem.getPath()));
        // The raw DER file has no PEM header, so the PEM reader must reject it rather than fall
        // back.
        assertThrows(IOException.class, () -> SM2Utils.getPEMPublicKey(der));
    }
}

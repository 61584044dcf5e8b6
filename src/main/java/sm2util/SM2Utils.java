/*
 * Generates a self-signed SM2 key pair and certificate into a password-protected PKCS#12 file,
 * reads the certificate or private scalar back out of it, and signs or verifies data with SM2 on
 * the sm2p256v1 curve. The static initializer registers the Bouncy Castle provider that every
 * getInstance call asks for by the name "BC". Signing uses the scalar from getSm2EntityMsg, and
 * verifying uses a point decoded from a PEM or DER certificate, such as the one
 * getSm2CertFileFromP12 writes. Both go through the shared DOMAIN parameters.
 */
package sm2util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SM2Utils {

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Built once and shared by sign and verify, so the key parameters on both sides use the same
     * curve, generator and order.
     */
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());

    static {
        // Registering only when absent avoids adding a second provider instance if another class
        // has already done so.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    public static void produceP12File(String p12file, String pwd) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair keyPair = generator.generateKeyPair();

        X500Name name = new X500Name("CN=SM2");
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity is 3650 days, which is
        // 3650*24*3600*1000 = 315,360,000,000 ms; the L suffix keeps this product in long, since
        // it is far above the int limit of about 2.1e9. Issuer equals subject, and the certificate
        // is signed with its own private key, so it is self-signed.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now), new Date(now + 3650L * 24 * 3600 * 1000), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").build(keyPair.getPrivate()));
        Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);

        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        // Loading with nulls initializes an empty store; setKeyEntry would throw on an
        // uninitialized one.
        store.load(null, null);
        // The same password protects both the key entry and the file, so loadP12 and getKey later
        // need only one.
        store.setKeyEntry("sm2", keyPair.getPrivate(), pwd.toCharArray(), new Certificate[]{cert});
        try (OutputStream out = Files.newOutputStream(Paths.get(p12file))) {
            store.store(out, pwd.toCharArray());
        }
    }

    private static KeyStore loadP12(String p12file, String pwd) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        try (InputStream in = Files.newInputStream(Paths.get(p12file))) {
            store.load(in, pwd.toCharArray());
        }
        return store;
    }

    public static void getSm2CertFileFromP12(String p12file, String pwd, String pubfile) throws Exception {
        KeyStore store = loadP12(p12file, pwd);
        // Only the first alias is read; produceP12File writes exactly one, "sm2". The output is
        // DER bytes, which getDERPublicKey reads.
        Files.write(Paths.get(pubfile), store.getCertificate(store.aliases().nextElement()).getEncoded());
    }

    public static Sm2Entity getSm2EntityMsg(String p12file, String pwd) throws Exception {
        KeyStore store = loadP12(p12file, pwd);
        Sm2Entity entity = new Sm2Entity();
        entity.privateKey = ((ECPrivateKey) store.getKey(store.aliases().nextElement(), pwd.toCharArray())).getS();
        return entity;
    }

    /**
     * The whole of data is fed in before the signer is returned. No user ID is passed, so
     * SM2Signer uses its default ID; sign and verify agree because both are built here.
     */
    private static SM2Signer signer(boolean forSigning, CipherParameters key, byte[] data) {
        SM2Signer signer = new SM2Signer();
        signer.init(forSigning, key);
        signer.update(data, 0, data.length);
        return signer;
    }

    public static byte[] sign(Sm2Entity entity, byte[] data) throws CryptoException {
        return signer(true, new ECPrivateKeyParameters(entity.privateKey, DOMAIN), data).generateSignature();
    }

    public static boolean verify(ECPoint pubKey, byte[] data, byte[] signdata) {
        return signer(false, new ECPublicKeyParameters(pubKey, DOMAIN), data).verifySignature(signdata);
    }

    public static ECPoint getPEMPublicKey(String file) throws IOException {
        try (PEMParser parser = new PEMParser(Files.newBufferedReader(Paths.get(file)))) {
            Object cert = parser.readObject();
            // readObject returns null when the file holds no PEM object, as with a DER file, and
            // instanceof is false for null. Both cases become an IOException, which
            // getPublicKey(String) catches to fall back to DER.
            if (!(cert instanceof X509CertificateHolder))
                throw new IOException(file + " is not a PEM certificate");
            return getPublicKey((X509CertificateHolder) cert);
        }
    }

    public static ECPoint getDERPublicKey(String file) throws IOException {
        return getPublicKey(new X509CertificateHolder(Files.readAllBytes(Paths.get(file))));
    }

    private static ECPoint getPublicKey(X509CertificateHolder cert) {
        // The key bytes are an encoded curve point; decodePoint rejects encodings that do not give
        // a point on sm2p256v1.
        return SM2.getCurve().decodePoint(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    /**
     * PEM is tried first. Any IOException from it, including a missing file, leads to a DER
     * attempt, and only that attempt's failure is rethrown unchecked.
     */
    public static ECPoint getPublicKey(String file) {
        try {
            return getPEMPublicKey(file);
        } catch (IOException notPem) {
            try {
                return getDERPublicKey(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

/*
 * Wraps SM2Utils into three steps: create a PKCS#12 keystore and export its public-key
 * certificate, sign bytes with the keystore's private key, and verify a signature with the
 * certificate's public key. Each step catches any exception, prints its stack trace and reports
 * failure as false or null. The demo in main signs a JSON map and checks the signature against the
 * exported certificate. It then loads a certificate, trying PEM before DER.
 */
import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.security.Security;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

import sm2util.SM2Utils;
import sm2util.Sm2Entity;

public class SM {

    public static boolean createCert(String p12file, String pwd, String pubfile) {

        try {
            println("生成p12文件");
            // The keystore must be written first, because the next call reads the same file to
            // extract the certificate.
            SM2Utils.produceP12File(p12file, pwd);

            println("生成公钥证书");
            SM2Utils.getSm2CertFileFromP12(p12file, pwd, pubfile);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] dataSign(String p12file, String pwd, byte[] data) {
        try {
            // Registers BouncyCastle under the name "BC" only when absent, so repeated signing
            // calls do not add it again.
            if (Security.getProvider("BC") == null)
                Security.addProvider(new BouncyCastleProvider());
            println("签名数据:" + new String(data));
            Sm2Entity entity = SM2Utils.getSm2EntityMsg(p12file, pwd);
            return SM2Utils.sign(
                    entity,
                    data);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean verifySign(String pubfile, byte[] data, byte[] signdata) {
        try {
            ECPoint pubKey = SM2Utils.getPublicKey(pubfile);

            boolean res = SM2Utils.verify(
                    pubKey,
                    data,
                    signdata);

            println("公钥验签结果:" + res);
            return res;

        } catch (Exception e) {
            e.printStackTrace();
            // False means either a signature mismatch or a failure while loading the key or
            // verifying.
            return false;
        }
    }

    public static void println(Object obj) {
        System.out.println(obj);
    }

    public void test() {
        println("test!");
        String prvfile = "key/jiangsu1.p12";
        String pwd = "1234";
        String pubfile = "key/pubkey_jiangsu1.cer";

        //创建p12文件  提取公钥
        boolean result = createCert(prvfile, pwd, pubfile);
        println(result);

        pwd = "1234";

        Map<String, Object> userMap = new HashMap<String, Object>();
        userMap.put("username", "张三");
        // Milliseconds divided by 1000 give whole seconds, stored as an int.
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        int createTime = Integer.valueOf(timestamp);
        userMap.put("createtime", createTime);
        userMap.put("overtime", 600);

        String jsonStr = JSON.toJSONString(userMap);
        println(jsonStr);
        //签名
        byte[] signdata = dataSign(prvfile, pwd, jsonStr.getBytes());

        //验签
        boolean res = verifySign(pubfile, jsonStr.getBytes(), signdata);
        println(res);

    }

    public void test_read_cert() {
        String pubfile = "key/1.cer";
        ECPoint pubKey = null;

        // try PEM first, fall back to DER
        try {
            pubKey = SM2Utils.getPEMPublicKey(pubfile);
            println("cert is PEM");
        }catch (IOException ex){
            println("cert is not PEM");

        }

        // pubKey is still null only if PEM parsing threw, which is the case where DER is tried.
        if(pubKey == null) {
            try {
                pubKey = SM2Utils.getDERPublicKey(pubfile);
                println("cert is DER");
            }catch (IOException ex){
                ex.printStackTrace();
                return;
            }
        }

        String pubKeyHex = DatatypeConverter.printHexBinary(pubKey.getEncoded());
        System.out.printf("pubKey: %s\n", pubKeyHex);

        SM2Utils.getPublicKey(pubfile);

    }
    public static void main(String[] args) {
        SM sm = new SM();
        sm.test();
        sm.test_read_cert();
    }
}

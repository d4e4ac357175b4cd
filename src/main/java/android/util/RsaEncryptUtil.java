/*
 * Encrypts raw bytes with an RSA public key built from a hexadecimal modulus and the fixed public
 * exponent 65537, and returns the ciphertext as a hex string, or null after logging any failure.
 */
package android.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import com.android.internal.util.HexDump;

/**
 专用于RSA加密处理
 */
public class RsaEncryptUtil {
    /*
        data: 待加密的数据
        rsaKey: RSA公钥模数，16进制字符串
    */
    public static String rsaEncrypt(byte[] data, String rsaKey) {
        /*
            注意: 加密结果的返回值类型是 byte[],
            加密结果 finalData 需要转为16进制字符串后返回
        */
        byte[] finalData;
        try {

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The modulus is parsed in base 16, so non-hex characters raise NumberFormatException,
            // which the catch below turns into a null result.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(rsaKey, 16),
                    new BigInteger("65537"));
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            // With no padding the input is encrypted as a raw number, so data longer than the
            // modulus makes doFinal throw.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            finalData = cipher.doFinal(data);

            return HexDump.toHexString(finalData);
        } catch (Exception e) {
            e.printStackTrace();

            Log.e("dev", "rsaEncrypt error ...   msg = " + e.toString());
        }
        return null;
    }
}

/*
 * Encrypts and decrypts strings with AES/GCM, using a fixed key derived in genKey. encrypt
 * produces a 16-byte IV followed by the ciphertext and tag, hex-encodes it, then applies
 * Encrypters.encode. decrypt reverses each step in the opposite order, so both sides must keep the
 * same key and layout. Empty input and any crypto failure become a KDBizException with code 42000.
 */
package kd.ai.cvp.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;
import kd.bos.util.StringUtils;

public class CvpEncryptUtils {
    private static Log logger = LogFactory.getLog(CvpEncryptUtils.class);
    private CvpEncryptUtils(){}

    public static String encrypt(String str) {
        if (StringUtils.isEmpty(str)) {
            throw new KDBizException(new ErrorCode("42000", "parameter is null"), new Object[0]);
        }

        byte[] encryptData1;
        Key key = genKey();
        try {
            encryptData1 = encrypt(key, str.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(new ErrorCode("42000", e.getMessage()), new Object[0]);
        }

        // Order matters: decrypt first applies Encrypters.decode and then converts from hex.
        return Encrypters.encode(HexUtils.toHex(encryptData1));


    }

    private static byte[] encrypt(Key key, byte[] message) throws NoSuchAlgorithmException,
            NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, InvalidKeyException {
        SecureRandom sr = SecureRandom.getInstanceStrong();
        // A fresh random 16-byte IV is used for each call, so encrypting the same text twice gives
        // different output.
        byte[] iv = sr.generateSeed(16);
        // With a 128-bit tag, the ciphertext is 16 bytes longer than the message. A 5-byte message
        // gives 21 bytes, 37 bytes with the IV, and 74 hex characters.
        GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128, iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        byte[] data = cipher.doFinal(message);

        // 结果为 iv + 密文
        byte[] r = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, r, 0, iv.length);
        System.arraycopy(data, 0, r, iv.length, data.length);
        return r;
    }


    public static String decrypt(String str) {
        if (StringUtils.isEmpty(str)) {
            throw new KDBizException(new ErrorCode("42000", "待解密内容为空，请核实后再试。"), new Object[0]);
        }
        byte[] decryptData = HexUtils.fromHex(Encrypters.decode(str));
        Key key = genKey();
        byte[] decryptData1;
        try {
            decryptData1 = doDecrypt(key, decryptData);
        } catch (Exception e) {
            logger.error(e);
            // The cause is logged but replaced by a generic message. A wrong key or altered data
            // fails GCM tag verification and ends up here.
            throw new KDBizException(new ErrorCode("42000", "解密异常，请联系管理员检查。"), new Object[0]);
        }
        return new String(decryptData1, StandardCharsets.UTF_8);
    }


    /**
     * SHA-512 of a fixed string gives 64 bytes, and the first 32 form an AES-256 key. The same key
     * is produced on every call.
     */
    private static Key genKey() {
        String date = "20251217100100";
        String k = String.format("20251217-%s", date);

        byte[] data =
                Hashing.sha512().hashString(k, StandardCharsets.UTF_8).asBytes();
        // 256位的密钥
        byte[] aesKeyBytes = new byte[32];
        System.arraycopy(data, 0, aesKeyBytes, 0, aesKeyBytes.length);
        return new SecretKeySpec(aesKeyBytes, "AES");

    }


    private static byte[] doDecrypt(Key key, byte[] encrypted) throws
            NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] iv = new byte[16];
        // Input shorter than 16 bytes makes this length negative. The resulting exception is
        // caught in decrypt and reported as code 42000.
        byte[] data = new byte[encrypted.length - 16];
        System.arraycopy(encrypted, 0, iv, 0, 16);
        System.arraycopy(encrypted, 16, data, 0, data.length);

        GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128, iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(data);
    }
}

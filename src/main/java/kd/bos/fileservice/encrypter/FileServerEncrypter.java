/*
 * Turns short strings into a reversible text token and back. encode takes the UTF-8 bytes and
 * prepends their MD5 digest. It encrypts the result with DES/CBC/PKCS5Padding, using a key and IV
 * both taken from ENCRYPTET_KEY, and Base64-encodes it. The text then goes through
 * MyEncrypterUtil.reverse, gets a D at its midpoint and is wrapped between two fixed markers.
 * decode checks the markers, undoes each step in reverse order and rejects a payload whose stored
 * digest does not match.
 */
package kd.bos.fileservice.encrypter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.util.PropertiesUtil;
import kd.sdk.annotation.ScriptDeprecated;

/**
 * @deprecated 安全等级低，使用未标准的算法
 */
@ScriptDeprecated
@Deprecated
public class FileServerEncrypter {
    private static final Base64.Encoder myEncoder = Base64.getEncoder();
    /**
     * Both markers are Base64 of fixed literals; HELLO_BASE64 opens every token and
     * KDPASSWORD_BASE64 closes it, and decode relies on both.
     */
    private static final String KDPASSWORD_BASE64 = new String(myEncoder.encode("kdpassword".getBytes()));
    private static final String HELLO_BASE64 = new String(myEncoder.encode("Hello".getBytes()));

    /**
     * Read once at class load; getKeyIV needs its Base64 decoding to hold at least 16 bytes.
     */
    public static final String ENCRYPTET_KEY = PropertiesUtil.getConstant("ENCRYPTET_KEY");

    private static Cipher cachedCipher = null;//编码器

    /**
     * encrypt string
     *
     * @param str
     * @return
     */
    public static String encode(String str) {
        if (str == null || str.length() == 0)
            return str;
        return encode0(str);
    }

    /**
     * decrypt encrypted string
     *
     * @param str
     * @return
     */
    public static String decode(String str) {
        // Null and empty input come back unchanged, and decode0 also returns strings lacking
        // either marker as they are.
        if (str == null || str.length() == 0)
            return str;
        return decode0(str);
    }

    private static String encode0(String str) {
        String encodeStr = encrypt(str);
        String rs;
        rs = MyEncrypterUtil.reverse(encodeStr);
        // For a 32-character rs, middle is 16, so D lands at index 16 of 33 characters.
        int middle = rs.length() / 2; //中间插入一个固定字符D
        rs = rs.substring(0, middle) + "D" + rs.substring(middle, rs.length());
        return HELLO_BASE64 + rs + KDPASSWORD_BASE64;

    }

    private static String decode0(String str) {
        try {
            if (checkEncrypt(str) == false) {
                return str;
            }
            int begin = HELLO_BASE64.length();
            int end = str.indexOf(KDPASSWORD_BASE64);
            String encodeStr = str.substring(begin, end);
            encodeStr = MyEncrypterUtil.reverse(encodeStr);//反转回来
            StringBuilder builder = new StringBuilder(encodeStr);//去掉固定字符
            // Removes the inserted D: for a 33-character body the odd branch deletes index 33 / 2
            // = 16, the midpoint.
            if (encodeStr.length() % 2 != 0) {
                builder.deleteCharAt(encodeStr.length() / 2);
            } else {
                builder.deleteCharAt((encodeStr.length() - 1) / 2);
            }
            encodeStr = builder.toString();
            return decrypt(encodeStr);
        } catch (Exception ex) {
            // Any failure, including the digest mismatch and cipher errors, is rethrown wrapped in
            // one RuntimeException.
            throw new RuntimeException("decrypt error,", ex);
        }
    }

    /**
     * encrypt
     *
     * @param str
     * @return
     */
    private static String encrypt(String str) {
        if (str == null) {
            return null;
        }
        byte[] encrypt = null;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch does not fire in
            // practice.
            encrypt = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException(e1);
        }
        byte[] md5Hash = null;

        try {
            if (encrypt != null) {
                md5Hash = md5Hash(encrypt, 0, encrypt.length);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (encrypt != null && md5Hash != null) {

            // The layout is [16-byte MD5][text]. For "abc" that is 19 bytes; PKCS5 padding raises
            // it to 24, and Base64 turns 24 bytes into 32 characters.
            byte[] totalByte = addMD5(md5Hash, encrypt);

            byte[] key = new byte[8];
            byte[] iv = new byte[8];

            SecureRandom rand = new SecureRandom();
            // getKeyIV then overwrites all 8 IV bytes with bytes 8 to 15 of the decoded key.
            // Encrypt and decrypt therefore derive the same IV, and no IV travels inside the
            // token.
            rand.nextBytes(iv);
            getKeyIV(ENCRYPTET_KEY, key, iv);
            SecretKeySpec deskey = new SecretKeySpec(key, "DES");
            IvParameterSpec ivParam = new IvParameterSpec(iv);

            byte[] temp = null;
            try {
                temp = desCbcEncrypt(totalByte, deskey, ivParam);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return org.apache.commons.codec.binary.Base64.encodeBase64String(temp);
        }
        return null;
    }

    // The cached cipher is shared, so it is initialized and used by one thread at a time.
    private static synchronized byte[] desCbcEncrypt(byte[] sourceBuf, SecretKeySpec deskey, IvParameterSpec ivParam)
            throws Exception {
        Cipher encrypt = getCachedCipher();
        encrypt.init(Cipher.ENCRYPT_MODE, deskey, ivParam);
        return encrypt.doFinal(sourceBuf, 0, sourceBuf.length);
    }

    /**
     * Called only inside the two static synchronized methods, which share the class lock, so the
     * lazy null check and each init/doFinal pair never interleave between threads.
     */
    private static Cipher getCachedCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        if (cachedCipher == null) {

            cachedCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        }
        return cachedCipher;

    }

    private static String decrypt(String str) throws UnsupportedEncodingException {
        byte[] encBuf = org.apache.commons.codec.binary.Base64.decodeBase64(str);

        byte[] key = new byte[8];
        byte[] iv = new byte[8];

        SecureRandom rand = new SecureRandom();
        rand.nextBytes(iv);

        getKeyIV(ENCRYPTET_KEY, key, iv);
        SecretKeySpec deskey = new SecretKeySpec(key, "DES");
        IvParameterSpec ivParam = new IvParameterSpec(iv);

        byte[] temp = null;
        try {
            temp = desCbcDecrypt(encBuf, deskey, ivParam);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        byte[] md5Hash = null;

        try {
            if (temp != null) {
                // The first 16 bytes are the stored MD5. The digest is recomputed over the
                // remaining bytes and compared byte by byte, and any difference throws "MD5 Check
                // Fail".
                md5Hash = md5Hash(temp, 16, temp.length - 16);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (md5Hash != null) {
            for (int i = 0; i < md5Hash.length; i++) {
                if (md5Hash[i] != temp[i]) {
                    throw new RuntimeException("MD5 Check Fail");
                }
            }
        }

        if (temp != null) {
            return new String(temp, 16, temp.length - 16, "utf-8");
        }
        return null;
    }

    /**
     * A new MessageDigest on each call avoids shared state. MD5 always yields 16 bytes, which is
     * why decrypt skips exactly 16.
     */
    private static byte[] md5Hash(byte[] buf, int offset, int length) throws NoSuchAlgorithmException {
        MessageDigest _md5 = null;
        _md5 = MessageDigest.getInstance("MD5");
        _md5.update(buf, offset, length);
        return _md5.digest();
    }

    private static synchronized byte[] desCbcDecrypt(
            byte[] sourceBuf,
            SecretKeySpec deskey,
            IvParameterSpec ivParam)
            throws Exception {
        Cipher decrypt = getCachedCipher();
        decrypt.init(Cipher.DECRYPT_MODE, deskey, ivParam);
        return decrypt.doFinal(sourceBuf, 0, sourceBuf.length);
    }

    private static byte[] addMD5(byte[] md5Byte, byte[] bodyByte) {
        int length = bodyByte.length + md5Byte.length;
        byte[] resultByte = new byte[length];
        for (int i = 0; i < length; i++) {
            if (i < md5Byte.length) {
                resultByte[i] = md5Byte[i];
            } else {
                resultByte[i] = bodyByte[i - md5Byte.length];
            }
        }
        return resultByte;
    }

    /**
     * Bytes 0–7 become the DES key and bytes 8–15 the IV; a decoded key shorter than 16 bytes
     * makes System.arraycopy throw IndexOutOfBoundsException.
     */
    private static void getKeyIV(String encryptKey, byte[] key, byte[] iv) {
        byte[] buf = null;
        buf = org.apache.commons.codec.binary.Base64.decodeBase64(encryptKey);

        System.arraycopy(buf, 0, key, 0, key.length);
        System.arraycopy(buf, 8, iv, 0, iv.length);
    }

    private static boolean checkEncrypt(String str) {
        // Blank input and strings missing either marker count as not encoded, so decode passes
        // plain values straight through.
        if (str == null || str.trim().length() == 0) {
            return false;
        }
        if (str.startsWith(HELLO_BASE64) && str.endsWith(KDPASSWORD_BASE64)) {
            return true;
        } else {
            return false;
        }
    }
}

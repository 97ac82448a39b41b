package kd.bos.permission.service.scheme;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.fileservice.encrypter.EncryptionConfig;
import kd.bos.fileservice.encrypter.StreamCipherResult;
import kd.bos.fileservice.encrypter.StreamCipherService;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the host platform's file encryption service. Encrypted form: CUSTOM_PREFIX, a
 * 16-byte IV, then the AES/CBC cipher text. The key is derived from the setting
 * "fileSecurity.encrypt.key", which is required.
 */
public class FileEncryptionService implements StreamCipherService {

    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = System.getProperty("fileSecurity.encrypt.key");
        if (secret == null || secret.isEmpty()) {
            throw new GeneralSecurityException("setting fileSecurity.encrypt.key is required");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    @Override
    public StreamCipherResult encrypt(InputStream in, EncryptionConfig config) {
        try (InputStream input = in) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(IOUtils.toByteArray(input));
            InputStream out = new SequenceInputStream(new ByteArrayInputStream(concat(CUSTOM_PREFIX, iv)),
                    new ByteArrayInputStream(cipherText));
            return new StreamCipherResult(out, (long) (CUSTOM_PREFIX.length + iv.length + cipherText.length));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    @Override
    public StreamCipherResult decrypt(InputStream in, EncryptionConfig config) {
        try (InputStream input = in) {
            byte[] data = IOUtils.toByteArray(input);
            int headerLength = CUSTOM_PREFIX.length + 16;
            if (data.length < headerLength || !Arrays.equals(Arrays.copyOf(data, CUSTOM_PREFIX.length), CUSTOM_PREFIX)) {
                throw new IllegalArgumentException("not an encrypted file");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new IvParameterSpec(Arrays.copyOfRange(data, CUSTOM_PREFIX.length, headerLength)));
            byte[] plain = cipher.doFinal(data, headerLength, data.length - headerLength);
            return new StreamCipherResult(new ByteArrayInputStream(plain), (long) plain.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}

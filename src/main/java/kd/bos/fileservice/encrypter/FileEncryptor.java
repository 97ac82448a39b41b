/*
 * Decides, for each stream handed in, whether it passes through the StreamCipherService supplied
 * by the factory. encrypt applies the tenant switches and the caller's flag. decrypt checks a
 * global switch, then peeks at the stream for CUSTOM_PREFIX without consuming it. Both return a
 * Result holding the possibly replaced stream and, only when the cipher changed the length, the
 * new size for callers to report.
 */
package kd.bos.fileservice.encrypter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * 模块描述 文件流加解密
 * </p>
 **/

public class FileEncryptor {

    private static final Log log = LogFactory.getLog(FileEncryptor.class);

    /**
     * 根据租户配置，是否需要加密
     *
     * @param encrypt
     * @return
     */
    private static boolean needEncrypt(String encrypt, FileServiceType type) {
        // The gates run in order: the tenant switch, then the service type listed in the tenant's
        // include string, then the caller's flag.
        if (!FileServiceTenantConfig.FILE_SECURITY_ENCRYPT_ENABLE.getBooleanTenant()) {
            return false;
        }
        String includes = FileServiceTenantConfig.FILE_SECURITY_ENCRYPT_INCLUDE.getStringTenant();
        // A plain substring test on the raw include string: with "attachment", a type whose
        // lowercased name is attachment passes. A null type always fails.
        if (type == null || !includes.contains(type.name().toLowerCase())) {
            return false;
        }
        // An empty flag defers to the tenant default. Otherwise parseBoolean yields true only for
        // "true" in any letter case, so "yes" or "1" mean no encryption.
        return encrypt.isEmpty() ? FileServiceTenantConfig.FILE_SECURITY_ENCRYPT_DEFAULT.getBooleanTenant() : Boolean.parseBoolean(encrypt);
    }

    /**
     * 流加密，会影响文件大小时，会在<code>getFileSize</code>中返回加密后的文件大小
     * @param path
     * @param encrypt
     * @param inputStream
     * @param type
     * @return
     */
    public static Result encrypt(String path, String encrypt, InputStream inputStream, FileServiceType type) {
        if(!needEncrypt(encrypt, type)){
            return Result.of(inputStream);
        }
        // A fresh, empty EncryptionConfig is passed on every call.
        StreamCipherResult result = StreamCipherServiceFactory.get().encrypt(inputStream, new EncryptionConfig());
        return result.isSizeChanged() ? Result.of(result.getInputStream(), result.getSize()) : Result.of(result.getInputStream());
    }

    /**
     * 判断是否需要解密
     *
     * @param path
     * @param inputStream
     * @return
     */
    public static Result decrypt(String path, InputStream inputStream, FileServiceType type) {
        // Reads the global FileServiceConfig switch rather than a tenant item.
        if (!FileServiceConfig.FILE_SECURITY_DECRYPT_ENABLE.getBoolean()) {
            return Result.of(inputStream);
        }
        // mark/reset needs markSupported; wrapping the stream in BufferedInputStream lets the
        // prefix be peeked and then given back.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }
        byte[] prefix = new byte[StreamCipherService.CUSTOM_PREFIX.length];
        int read = 0;
        try {
            // Reading and then resetting means the next reader sees the stream from its first
            // byte, prefix included, whether or not it is decrypted.
            inputStream.mark(StreamCipherService.CUSTOM_PREFIX.length);
            read = inputStream.read(prefix);
            inputStream.reset();
        } catch (IOException e) {
            log.error("decrypt file fail", e);
            throw new KDException(e, BosErrorCode.downloadFailed, "An error was encountered while identifying the file");
        }
        // One read call may return fewer bytes than requested. Any short read, including -1 for an
        // empty stream, counts as plain content, and the stream passes through unchanged.
        boolean needDecrypt = read == StreamCipherService.CUSTOM_PREFIX.length && Arrays.equals(prefix, StreamCipherService.CUSTOM_PREFIX);

        if (needDecrypt) {
            StreamCipherResult result = StreamCipherServiceFactory.get().decrypt(inputStream, new EncryptionConfig());
            return result.isSizeChanged() ? Result.of(result.getInputStream(), result.getSize()) : Result.of(result.getInputStream());
        }
        return Result.of(inputStream);
    }

    /**
     * When isSizeChanged is false, fileSize stays null.
     */
    public static class Result {
        private InputStream inputStream;
        private Boolean isSizeChanged;
        private Long fileSize;

        private Result() {
        }

        /**
         * 不涉及文件大小变化
         *
         * @param in
         * @return
         */
        public static Result of(InputStream in) {
            Result result = new Result();
            result.inputStream = in;
            result.isSizeChanged = false;
            return result;
        }

        /**
         * 涉及文件大小变化
         *
         * @param in
         * @param fileSize
         * @return
         */
        public static Result of(InputStream in, Long fileSize) {
            Result result = new Result();
            result.inputStream = in;
            result.fileSize = fileSize;
            result.isSizeChanged = true;
            return result;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public Boolean isSizeChanged() {
            return isSizeChanged;
        }
    }
}

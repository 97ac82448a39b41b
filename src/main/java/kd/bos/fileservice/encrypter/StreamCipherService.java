package kd.bos.fileservice.encrypter;

import java.io.InputStream;

/**
 * <p>
 * 模块描述 流加解密接口
 * </p>
 **/

public interface StreamCipherService {
    /**
     * 加密前缀
     */
    byte[] CUSTOM_PREFIX = new byte[]{0x43, 0x21, 0x6f, 0x53, 0x6d, 0x49, 0x40, 0x63};

    /**
     * 加密流
     *
     * @param in     文件流
     * @param config 加密参数
     * @return 加密后数据流
     */
    StreamCipherResult encrypt(InputStream in, EncryptionConfig config);

    /**
     * 解密流
     *
     * @param in     文件流
     * @param config 加密参数
     * @return 解密后数据流
     */
    StreamCipherResult decrypt(InputStream in, EncryptionConfig config);
}

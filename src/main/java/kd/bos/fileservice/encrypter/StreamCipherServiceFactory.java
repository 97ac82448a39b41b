/*
 * Supplies the StreamCipherService implementation, loaded by reflection from a fixed class name
 * when this class initialises. If loading fails, the error is logged and instance stays null. Each
 * later get call then retries create, logging again and returning null while that class stays
 * unavailable.
 */
package kd.bos.fileservice.encrypter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * 加、解密工厂类
 * </p>
 *
 */
public class StreamCipherServiceFactory {
    private final static Log log = LogFactory.getLog(StreamCipherServiceFactory.class);
    private final static StreamCipherService instance = create();

    public static StreamCipherService get() {
        if (instance != null) {
            return instance;
        }
        return create();
    }

    private static StreamCipherService create(){
        try {
            Class<?> fileEncryptionClass = Class.forName("kd.bos.permission.service.scheme.FileEncryptionService");
            return (StreamCipherService) fileEncryptionClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            log.error("create file security instance error", e);
            return null;
        }
    }
}

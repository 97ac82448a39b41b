package kd.bos.fileservice.encrypter;

/**
 * <p>
 * 加密配置项载体，扩展：客户端可使用配置项控制加密选项(如指定不加密选项)
 * </p>
 *
 */
public class EncryptionConfig {

}

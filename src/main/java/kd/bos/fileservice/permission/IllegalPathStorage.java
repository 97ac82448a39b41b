package kd.bos.fileservice.permission;

/**
 * 非法路径存储接口
 * 该接口用于存储非法路径信息，包括非法路径本身、访问时的TA信息以及可选的操作记录。
 * 该接口是FileService下载和删除文件时，跨空间访问的检查功能的一部分，用于非法访问统计。
 *
 */
public interface IllegalPathStorage {
    /**
     * 存储非法路径信息
     * @param path 非法路径
     * @param tenantId 租户id
     * @param accountId 账套id
     */
    void write(String path, String tenantId, String accountId);

    /**
     * 存储非法路径信息
     * @param path 非法路径
     * @param tenantId 租户id
     * @param accountId 账套id
     * @param op 操作记录
     */
    default void write(String path, String tenantId, String accountId, String op){}

}

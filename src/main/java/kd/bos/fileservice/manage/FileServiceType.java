package kd.bos.fileservice.manage;

/**
 * 文件服务管理，文件类型
 */
public enum FileServiceType {
    // 附件
    ATTACHMENT,
    // 电子回单
    ERECEIPT,
    // 图片
    IMAGE,
    // 轻量
    LIGHT,
    // 临时
    TEMP_FILE
}

/*
 * Builds the FileService for each storage kind: images, attachments and electronic receipts. In
 * lightweight deployment mode, a single light service replaces all three. Each getter reads
 * tenant-aware system properties: with no type and no class name set it uses the built-in service,
 * and otherwise it builds a FileServiceImpl over the configured storage class. That service is
 * wrapped in a migration proxy when migration is enabled for that kind. Every result then passes
 * through an optional interceptor loaded by reflection, which the enable_attachment_center
 * property can switch off. Tenant ids come from a request context class, also found by reflection
 * when the class loads.
 */
package kd.bos.fileservice;

import java.lang.reflect.Method;

import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.EreceiptService;
import kd.bos.fileservice.impl.ImageFileService;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.migration.AttachmentMigrationConfig;
import kd.bos.fileservice.migration.EreceiptMigrationConfig;
import kd.bos.fileservice.migration.FileServiceMigrationProxy;
import kd.bos.fileservice.migration.ImageMigrationConfig;
import kd.bos.fileservice.migration.MigrationConfig;
import kd.bos.fileservice.spiimpl.AttachmentFileServiceConfig;
import kd.bos.fileservice.spiimpl.EreceiptFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;
import kd.bos.fileservice.spiimpl.ImageFileServiceConfig;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FileServiceFactory {
    /**
     * These property names are read through getPropertyByTenant, so each can be overridden per
     * tenant with a tenantId_ prefix.
     */
    private static final String ATTACHMENT_FILESTORAGE_CLASSNAME =
            "attachmentServer.fileStorage.className";

    private static final String IMAGE_FILESTORAGE_CLASSNAME =
            "imageServer.fileStorage.className";

    private static final String ERECEIPT_FILESTORAGE_CLASSNAME =
            "ereceipt.fileStorage.className";

    private static final String LIGHT_FILE_STORAGE_CLASSNAME =
            "kd.bos.fileservice.lightfilestorage.LightFileStorage";

    private static final String MINIO_IMPLEMENTS_CLASSNAME = "kd.bos.filestorage.minio.MinIOStorage";

    private static final String ATTACHMENTSERVER_TYPE = "attachmentServer.type";
    private static final String IMAGESERVER_TYPE = "imageServer.type";
    private static final String ERECEIPT_TYPE = "ereceipt.type";

    private static final String ENABLE_ATTACHMENT_CENTER = "enable_attachment_center";
    private static final Log log = LogFactory.getLog(FileServiceFactory.class);
    /**
     * Resolved once in the static block; they stay null if the context class or its methods are
     * not found.
     */
    private static Method getOrCreateRequestContext;
    private static Method getTenantId;
    /**
     * Filled lazily by newFileServiceProxy on first use and reused afterwards.
     */
    private static Method fileServiceCreateMethod;

    static {
        try {
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getOrCreateRequestContext = cls.getMethod("getOrCreate");
            getTenantId = cls.getMethod("getTenantId");
        } catch (Exception e) {
            log.warn("FileServiceFactory static error.", e);
        }
    }

    /**
     * 获取图片FileService对象
     *
     * @return 图片类型对应的FileService对象
     */
    public static FileService getImageFileService() {
        // Lightweight deployment skips all the configuration below. The light service is wrapped
        // through newFileService with type "0", not "1".
        if (Instance.isLightWeightDeploy()) {
            return getLightFileService();
        }
        FileService fileService;
        // The default check is false if either a type or a class name is configured for images.
        if (isDefaultImageFileStorageClass()) {
            fileService = new ImageFileService();
        } else {
            String fileStorageClassName = getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME);
            // This type value replaces any configured class name.
            if ("minio".equals(getPropertyByTenant(IMAGESERVER_TYPE))) {
                fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
            }
            // 是否开启迁移特性
            if (MigrationConfig.isMigration(FileServiceType.IMAGE.name())) {
                // 构造obs的fileService
                FileService obsService = new FileServiceImpl(new ImageMigrationConfig().getConfig(), FileServiceType.IMAGE.name(), fileStorageClassName);

                // The proxy gets the migration state plus two services: the built-in one and the
                // storage-backed one. The storage-backed service is built from the migration
                // config instead of the regular image config.
                fileService = new FileServiceMigrationProxy(FileServiceType.IMAGE, MigrationConfig.getImageMigrationState(), new ImageFileService(), obsService);
            } else {
                FileStorageConfig fileStorageConfig = new ImageFileServiceConfig().getConfig();
                fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.IMAGE.name(), fileStorageClassName);
            }
        }
        // Image services are wrapped with type "1"; attachment, receipt and light services use
        // "0".
        return newImageService(fileService);
    }

    /**
     * 获取附件FileService对象
     *
     * @return 附件类型对应的FileService对象
     */
    public static FileService getAttachmentFileService() {
        if (Instance.isLightWeightDeploy()) {
            return getLightFileService();
        }

        FileService fileService;
        if (isDefaultAttachmentFileStorageClass()) {
            fileService = new AttachmentFileService();
        } else {
            String fileStorageClassName = getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME);
            if ("minio".equals(getPropertyByTenant(ATTACHMENTSERVER_TYPE))) {
                fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
            }
            // 是否开启迁移特性
            if (MigrationConfig.isMigration(FileServiceType.ATTACHMENT.name())) {
                // 构造obs的fileService
                FileService obsService = new FileServiceImpl(new AttachmentMigrationConfig().getConfig(), FileServiceType.ATTACHMENT.name(), fileStorageClassName);

                // Same shape as the image case, but with the attachment migration config and
                // state.
                fileService = new FileServiceMigrationProxy(FileServiceType.ATTACHMENT, MigrationConfig.getAttachmentMigrationState(), new AttachmentFileService(), obsService);
            } else {
                FileStorageConfig fileStorageConfig =
                        new AttachmentFileServiceConfig().getConfig();
                fileService = new FileServiceImpl(fileStorageConfig,
                        FileServiceType.ATTACHMENT.name(), fileStorageClassName);
            }

        }
        return newFileService(fileService);
    }

    @SdkInternal
    public static FileService getEreceiptService() {
        if (Instance.isLightWeightDeploy()) {
            return getLightFileService();
        }

        FileService fileService;
        if (isDefaultEreceiptFileStorageClass()) {
            fileService = new EreceiptService();
        } else {
            String fileStorageClassName = getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME);
            if ("minio".equals(getPropertyByTenant(ERECEIPT_TYPE))) {
                fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
            }
            // 是否开启迁移特性
            if (MigrationConfig.isMigration(FileServiceType.ERECEIPT.name())) {
                // 构造obs的fileService
                FileService obsService = new FileServiceImpl(new EreceiptMigrationConfig().getConfig(), FileServiceType.ERECEIPT.name(), fileStorageClassName);

                fileService = new FileServiceMigrationProxy(FileServiceType.ERECEIPT, MigrationConfig.getEreceiptMigrationState(), new EreceiptService(), obsService);
            } else {
                FileStorageConfig fileStorageConfig =
                        new EreceiptFileServiceConfig().getConfig();
                fileService = new FileServiceImpl(fileStorageConfig,
                        FileServiceType.ERECEIPT.name(), fileStorageClassName);
            }

        }
        return newFileService(fileService);
    }

    /**
     * 获取轻量化部署对应的FileService对象
     *
     * @return 轻量化部署对应的FileService对象
     */
    @SdkInternal
    public static FileService getLightFileService() {
        // Uses the light variant of the attachment config for every storage kind. The class name
        // is fixed rather than read from properties.
        FileStorageConfig fileStorageConfig =
                new AttachmentFileServiceConfig().getLightConfig();
        FileService fileService = new FileServiceImpl(fileStorageConfig,
                FileServiceType.LIGHT.name(), LIGHT_FILE_STORAGE_CLASSNAME);
        return newFileService(fileService);
    }

    /**
     * 判断是否使用默认的附件FileStorage实现类.
     *
     * @return
     */
    @SdkInternal
    public static boolean isDefaultAttachmentFileStorageClass() {
        // The getters check lightweight mode before calling this, so the value returned here does
        // not pick a service in that mode.
        if (Instance.isLightWeightDeploy()) {
            return false;
        }
        String fileServiceType = getPropertyByTenant(ATTACHMENTSERVER_TYPE);
        // Example: attachmentServer.type set to any non-empty value makes this false even if no
        // class name is set. With both unset, it returns true.
        if (StringUtils.isNotEmpty(fileServiceType)) {
            return false;
        }
        String className = getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    /**
     * 判断是否使用默认的图片FileStorage实现类.
     *
     * @return
     */
    @SdkInternal
    public static boolean isDefaultImageFileStorageClass() {
        if (Instance.isLightWeightDeploy()) {
            return false;
        }
        String fileServiceType = getPropertyByTenant(IMAGESERVER_TYPE);
        if (StringUtils.isNotEmpty(fileServiceType)) {
            return false;
        }
        String className = getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    /**
     * 判断是否使用默认的电子回执FileStorage实现类.
     *
     * @return
     */
    @SdkInternal
    public static boolean isDefaultEreceiptFileStorageClass() {
        if (Instance.isLightWeightDeploy()) {
            return false;
        }
        String fileServiceType = getPropertyByTenant(ERECEIPT_TYPE);
        if (StringUtils.isNotEmpty(fileServiceType)) {
            return false;
        }
        String className = getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    private static FileService newFileService(FileService fileService) {
        return newFileServiceProxy(fileService, "0");
    }

    private static FileService newImageService(FileService fileService) {
        return newFileServiceProxy(fileService, "1");
    }

    /**
     * Only the exact string "false" disables wrapping; an unset property or any other value
     * enables it. If the interceptor class or method can't be loaded or invoked, the exception is
     * logged and the unwrapped service is returned, so an interceptor failure does not stop
     * service creation.
     */
    private static FileService newFileServiceProxy(FileService fileService, String type) {
        String isEnableAttachCenter = System.getProperty(ENABLE_ATTACHMENT_CENTER);
        // 未配置或配置为true的情况下，启用代理
        if ("false".equals(isEnableAttachCenter)) {
            return fileService;
        }
        String className = "kd.bos.service.attachment.FileServiceInterceptor";
        try {
            if (fileServiceCreateMethod == null) {
                Class<?> cs = Class.forName(className);
                fileServiceCreateMethod = cs.getMethod("createFileService",
                        FileService.class, String.class);
            }
            // Static call: the target is null, and the arguments are the service and the type
            // string.
            return (FileService) fileServiceCreateMethod.invoke(null, fileService, type);
        } catch (Exception e) {
            log.error("init class " + className + " error:", e);
        }
        return fileService;
    }

    /**
     * 根据租户取配置
     *
     * @return
     */
    @ScriptDeprecated
    public static String getPropertyByTenant(String property) {
        // Example: with tenant t1 and property imageServer.type, it reads t1_imageServer.type
        // first and falls back to imageServer.type when that value is empty or unset. With no
        // tenant, only the global name is read.
        String tenantId = getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            return System.getProperty(property);
        }
        String pValue = System.getProperty(tenantId + '_' + property);
        if (StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(property);
        }
        return pValue;
    }

    /**
     * Any reflection failure, including methods left null by the static block, yields an empty
     * tenant id instead of an exception, so property reads fall back to the global names.
     */
    private static String getTenantId() {
        try {
            return (String) getTenantId.invoke(getOrCreateRequestContext.invoke(null));
        } catch (Exception e) {
            return "";
        }
    }
}

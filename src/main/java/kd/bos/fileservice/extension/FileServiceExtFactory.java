/*
 * Resolves, per tenant, which FileServiceExt implementation handles attachments and which handles
 * images. The has methods tell whether a custom implementation is configured, treating the
 * built-in path service class names under the V2 and V1 keys as not custom. The get methods read
 * the same keys in the same order and instantiate the named class by reflection. Each get call
 * builds a new instance and nothing is cached.
 */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 自定义扩展服务工厂类
 * @see FileServiceExt
 * Attachment 与 Image 各有3个租户配置项，按 V3（custom）、V2、V1 的顺序查找实现类，
 * 均未配置或实例化失败时使用默认实现
 */
public class FileServiceExtFactory {
	private static final Log logger = LogFactory.getLog(FileServiceExtFactory.class);
	
	private static final String ATTACHMENT_SERVICE_CLASSNAME_V3 = "custom.fileservice.ext.impl.classname";
	private static final String IMAGE_SERVICE_CLASSNAME_V3 = "custom.image.fileservice.ext.impl.classname";
	private static final String ATTACHMENT_SERVICE_CLASSNAME_V2 = "fileservice.ext.impl.classname";
	private static final String IMAGE_SERVICE_CLASSNAME_V2 = "image.fileservice.ext.impl.classname";
	private static final String ATTACHMENT_SERVICE_CLASSNAME_V1 = "filepath.impl.classname";
	private static final String IMAGE_SERVICE_CLASSNAME_V1 = "image.filepath.impl.classname";

	/**
	 * The first non-empty key decides. A V3 value counts as custom whatever it names, while a V2
	 * or V1 value counts only if it is not the built-in class. For example, V2 set to the built-in
	 * class returns false without consulting V1.
	 */
	public static boolean hasAttachFileServiceExt() {
		String className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V3);
		if (StringUtils.isNotEmpty(className))
			return true;

		className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V2);
		if (StringUtils.isNotEmpty(className))
			return !"kd.bos.service.attachment.FilePathService".equals(className);

		className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V1);
		if (StringUtils.isNotEmpty(className))
			return !"kd.bos.service.attachment.FilePathService".equals(className);

		return false;
	}

	public static boolean hasImageFileServiceExt() {
		String className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V3);
		if (StringUtils.isNotEmpty(className))
			return true;

		className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V2);
		if (StringUtils.isNotEmpty(className))
			return !"kd.bos.service.image.ImageFilePathService".equals(className);

		className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V1);
		if (StringUtils.isNotEmpty(className))
			return !"kd.bos.service.image.ImageFilePathService".equals(className);

		return false;
	}

	/**
	 * Unlike hasAttachFileServiceExt, this does not exclude the built-in class name, so a V2 or V1
	 * entry naming it is instantiated. A failed lookup, constructor or cast is logged and falls
	 * back to the default, but only Exception subtypes are caught, not Errors.
	 */
	public static FileServiceExt getAttachFileServiceExt() {
		String className = getAttachFileServiceExtClass();

		if (!StringUtils.isEmpty(className)) {
			try {
				logger.debug("ext class " + className);
				return ((FileServiceExt) Class.forName(className).newInstance());
			} catch (Exception t) {
				logger.error("init class " + className + " error:", t);
			}
		}
		return new DefaultFileServiceExt();
	}

	/**
	 * May return null or empty when no key is set, which callers handle through
	 * StringUtils.isEmpty.
	 */
	private static String getAttachFileServiceExtClass() {
		String className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V3);
		if (StringUtils.isEmpty(className))
			className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V2);
		if (StringUtils.isEmpty(className))
			className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V1);
		return className;
	}

	/**
	 * Image counterpart of getAttachFileServiceExt, using the image keys with the same fallback
	 * and error handling.
	 */
	public static FileServiceExt getImageFileServiceExt() {
		String className = getImageFileServiceExtClass();

		if (!StringUtils.isEmpty(className)) {
			try {
				logger.debug("ext class " + className);
				return ((FileServiceExt) Class.forName(className).newInstance());
			} catch (Exception t) {
				logger.error("init class " + className + " error:", t);
			}
		}
		return new DefaultFileServiceExt();
	}

	private static String getImageFileServiceExtClass() {
		String className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V3);
		if (StringUtils.isEmpty(className))
			className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V2);
		if (StringUtils.isEmpty(className))
			className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V1);
		return className;
	}

	public static FileServiceExt getDefaultFileServiceExt() {
		return new DefaultFileServiceExt();
	}

	/**
	 * Has an empty body, so all its behavior comes from FileServiceExt's default methods.
	 */
	static class DefaultFileServiceExt implements FileServiceExt {
	}
}

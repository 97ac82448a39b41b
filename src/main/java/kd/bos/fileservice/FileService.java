package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.TempTransResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.preview.PreviewService;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface FileService extends PreviewService {

	/**
	 * 上传文件
	 * 
	 * @param fi 需要上传的文件
	 * @return 上传文件的路径
	 */
	String upload(FileItem fi);

	/**
	 * 批量上传文件
	 * 
	 * @param fi 需要上传的文件
	 * @return 上传结果，详见 {@link #upload(FileItem)}
	 */
	List<String> upload(FileItem[] fi);

	/**
	 * 
	 * @param fileItem
	 * @param capacity 压缩后的图片大小
	 * @return
	 */
	String compressPicUpload(FileItem fileItem, long capacity);

	/**
	 * 下载指定路径的文件
	 *
	 * @param path 文件路径
	 * @param out  文件流
	 */
	void download(String path, OutputStream out, String errorMsg);

	/**
	 * 根據路徑下載文件到 servlet response
	 * 
	 * @param path
	 * @param response
	 */
	void download(String path, HttpServletResponse response, String errorMessage);

	/**
	 * 把一个附件的多个版本下载到压缩包
	 * 
	 * @param appId
	 * @param fId
	 * @param timestamps
	 */
	public Map<String, Object> download(String appId, String fId, String timestamps);

	/**
	 * 文件全地址 + 文件 参数 ，进行文件下载
	 * 
	 * @param path   : 文件全路径
	 * @param header : 参数
	 * @param body   : 文件参数
	 * @return
	 */
	public InputStream download(String path, Map<String, String> header, Map<String, String> body);

	/**
	 * 获取指定路径文件流，若文件不存在返回null
	 * 
	 * @param path 文件路径
	 */
	InputStream getInputStream(String path);

	/**
	 * 删除指定路径的文件
	 *
	 * @param p 文件路径
	 */
	void delete(String p);

	/**
	 * 
	 * 物理删除文件
	 *
	 * @param path 文件路径
	 */
	@ScriptDeprecated
	default void physicalDelete(String path) {
	}

	/**
	 * 删除文件
	 * 
	 * @param fileDeleteItem
	 * @return
	 */
	@ScriptDeprecated
	default String delete(FileDeleteItem fileDeleteItem) {
		// The default does nothing and returns null. Only implementations that override it
		// actually delete.
		return null;
	}

	/**
	 * 批量下载
	 * 
	 * @param request
	 * @param out
	 * @param errorMessage 批量下载处理过程中发生错误时，返回给前端的错误信息
	 */
	void batchDownload(BatchDownloadRequest request, OutputStream out, String errorMessage);

	/**
	 * 批量下载
	 * 
	 * @param request
	 * @param response
	 * @param errorMessage 批量下载处理过程中发生错误时，返回给前端的错误信息
	 */
	void batchDownload(BatchDownloadRequest request, HttpServletResponse response, String errorMessage);

	/**
	 * 获取禁止上传的类型
	 * 
	 * @return 返回禁止上传的类型
	 */
	List<String> getForbiddenExtensions();

	/**
	 * 获取允许上传的类型
	 * 
	 * @return 返回允许上传的类型
	 */
	List<String> getAllowExtensions();

	/**
	 * 获取允许上传的文件大小，单位字节
	 * 
	 * @return 获取允许上传的文件大小，单位字节
	 */
	@SdkInternal
	@Deprecated
	int getMaxUploadSize();

	/**
	 * 获取允许上传的文件大小，单位字节
	 * 
	 * @return 获取允许上传的文件大小，单位字节
	 */
	default long maxUploadSize() {
		// Widens the deprecated int result to long. Implementations that allow more than
		// Integer.MAX_VALUE bytes must override this.
		return getMaxUploadSize();
	}

	/**
	 * 获取文件服务票据
	 * 
	 * @return 文件服务票据
	 */
	String getTicket();

	/**
	 * 判断文件路径是否存在
	 * 
	 * @param p 指定路径
	 * @return true 存在
	 */
	boolean exists(String p);

	/**
	 * 
	 * 判断文件路径是否存在
	 * 
	 * @param p 指定路径
	 * @return true 存在
	 */
	@ScriptDeprecated
	default boolean _existsNopm(String p) {
		// Delegates to exists(p), so both answer the same unless overridden.
		return exists(p);
	}

	/**
	 * 判断是否需要验证权限
	 */
	@SdkInternal
	default boolean needAuth() {
		// False by default. In that case authUserName() and authPassWord() also return null.
		return false;
	}

	/**
	 * An empty string by default, so callers prepend nothing.
	 */
	default String getHttpUrlPrefix() {
		return "";
	}

	/**
	 * 用户名
	 * 
	 * @return
	 */
	@SdkInternal
	default String authUserName() {
		return null;
	}

	/**
	 * 密碼
	 * 
	 * @return
	 */
	@SdkInternal
	default String authPassWord() {
		return null;
	}

	/** 获取文件租户相对目录 */
	@Deprecated
	@SdkInternal
	default String getRealPath(String path) {
		// Identity by default. The path is returned unchanged.
		return path;
	}

	/** 保存文件 */
	@Deprecated
	@SdkInternal
	default String savePath(String path) {
		return path;
	}

	/** 对处理文件 */
	@Deprecated
	@SdkInternal
	default InputStream checkFile(InputStream input, String fileName) {
		// Returns the same stream unchecked by default. An override may return a different stream,
		// so use the return value.
		return input;
	}

	/**
	 * 获取设置服务类型
	 * 
	 * @return
	 */
	@ScriptDeprecated
	default FileServiceType _type() {
		return null;
	}

	/**
	 * 是否支持文件恢复功能。
	 * 
	 * @return 是否支持文件恢复功能
	 */
	@ScriptDeprecated
	default boolean supportRestoreFile() {
		return false;
	}

	/**
	 * 批量恢复文件
	 * 
	 * @param restoreParams
	 * @return
	 */
	@ScriptDeprecated
	default List<RestoreResult> restoreFiles(List<RestoreParam> restoreParams) {
		// The default always throws. Callers should check supportRestoreFile() first, which
		// returns false by default.
		String msg = "The current service does not support file restore";
		throw new KDException(BosErrorCode.restoreFailed, new Object[] { msg });
	}

	/**
	 * Without an override, all services share the factory's default extension.
	 */
	default FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getDefaultFileServiceExt();
	}

	/**
	 * 部分文件系统实现会返回所有的ip:port，https前缀也会舍弃
	 * 
	 * @return 如果文件服务地址只有ip:port，则返回所有的ip:port，同时会抛弃前缀
	 *         http://,https://。如果是域名，则返回空集合。
	 */
	@SdkInternal
	default List<String> getFileServerList() {
		// The default empty list means no ip:port list is known, which callers treat the same as a
		// domain-based address.
		return Collections.emptyList();
	}

	@SdkInternal
	default void checkServer(String prefix) {
	}

	@SdkInternal
	default long getFileSize(String filePath) {
		// -1 means the size is not available from this implementation, not that the file is empty.
		return -1;
	}

	/**
	 * a flag to judge if the fileservice implements the function of trans temp
	 * persistence
	 * 
	 * @return 实现了则返回true
	 */
	@SdkInternal
	default boolean supportTempTransToPersist() {
		return false;
	}

	/**
	 * Persistence for the trans temp files
	 * 
	 * @param fileItemList 需要持久化的文件集合
	 * @return the request of the group-transed tempfile map
	 */
	@SdkInternal
	default List<TempTransResult> moveTempFile(List<FileItem> fileItemList) {
		// The default always throws uploadFailed. Check supportTempTransToPersist() before
		// calling.
		String msg = "current fileservice mode is not support the persistence of trans temp file";
		throw new KDException(BosErrorCode.uploadFailed, new Object[] { msg });
	}

	@SdkInternal
	default boolean supportTempfile() {
		return false;
	}

	/**
	 * 取得公钥，上载加密使用
	 * 
	 * @return 取得公钥
	 */
	@SdkInternal
	default String getPublicKey() {
		// An empty string means no key, so uploads are not encrypted.
		return "";
	}

}

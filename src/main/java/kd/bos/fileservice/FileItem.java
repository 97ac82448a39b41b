/*
 * Holds one uploaded file: its name, target path, input stream and form metadata such as app id,
 * extension id, type, page id, key, encryption type and flags. Callers fill it through the
 * constructor and setters and read it through getters. When finished they must call close, which
 * closes the stream and deletes any temporary files handed over with setTempFiles. No field is
 * validated, and unset string fields stay null except encrypt, which starts as an empty string.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FileItem {

	private static Log logger = LogFactory.getLog(FileItem.class);
	/**
	 * 应用编号
	 */
	private String appId;
	/**
	 * 扩展id
	 */
	private String fId;
	private String fileName;
	private String type;
	private String pageId;
	private String path;
	private InputStream in;
	private File[] tempFiles;
	/**
	 * Defaults to false. FileItemParser only changes it when the request carries a
	 * createNewFileWhenExists form field.
	 */
	private boolean createNewFileWhenExists = false;
	private boolean verified = false;
	private String encrypt = "";
	private String tempFileUrl;
	private String key;

	/**
	 * The stream is closed before the temp files are removed. An IOException on close is logged
	 * rather than thrown, so temp-file cleanup still runs.
	 */
	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		deleteTempFiles();
	}

	/**
	 * A null array means no temp files were attached. Each file is deleted on its own, and a
	 * failed delete logs a warning without stopping the remaining deletions.
	 */
	private void deleteTempFiles() {
		if (tempFiles != null) {
			for (File temp : tempFiles) {
				if (!temp.delete()) {
					logger.warn("删除文件失败");
				}
			}
		}
	}

	public FileItem(String fileName, String path, InputStream in) {
		this.fileName = fileName;
		this.path = path;
		this.in = in;
	}

	/**
	 * The array is stored as given, and close deletes every file in it, so only pass files this
	 * item owns.
	 */
	public void setTempFiles(File[] tempFiles) {
		this.tempFiles = tempFiles;
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * 获取附件加密类型
	 */
	public String getEncrypt() {
		return encrypt;
	}

	/**
	 * 设置附件加密类型
	 */
	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 当文件已存在时是否创建新的文件.
	 * 
	 * @return true 创建 false 不创建
	 */
	public boolean isCreateNewFileWhenExists() {
		return createNewFileWhenExists;
	}

	/**
	 * 设置当文件已存在时是否创建新的文件.
	 * 
	 * @param createNewFileWhenExists true 创建 false 不创建
	 */
	public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
		this.createNewFileWhenExists = createNewFileWhenExists;
	}

	/**
	 * 获取应用编号
	 * 
	 * @return
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * 设置应用编号
	 * 
	 * @param appId
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * 获取扩展Id
	 * 
	 * @return
	 */
	public String getFId() {
		return fId;
	}

	/**
	 * 设置扩展id
	 * 
	 * @param fId
	 */
	public void setFId(String fId) {
		this.fId = fId;
	}

	/**
	 * 获取文件类型
	 * 
	 * @return
	 */
	public String getType() {
		return type;
	}

	/**
	 * 设置文件类型
	 * 
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 获取页面编号
	 * 
	 * @return
	 */
	public String getPageId() {
		return pageId;
	}

	/**
	 * 设置页面编号
	 * 
	 * @param pageId
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@ScriptDeprecated
	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	@ScriptDeprecated
	public String getTempFileUrl() {
		return tempFileUrl;
	}

	@ScriptDeprecated
	public void setTempFileUrl(String tempFileUrl) {
		this.tempFileUrl = tempFileUrl;
	}

	/**
	 * 获取授权key
	 * 
	 * @return
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 设置授权key
	 * 
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}
}

/*
 * Turns a multipart upload request into a FileItem: form fields become metadata, and the file part
 * becomes the item's stream and name. Commons FileUpload keeps parts up to 100 KB in memory and
 * spills larger ones into a temp directory, which is created first if absent. Every spilled file
 * is recorded on the FileItem so that its close deletes them, which means the caller owns the
 * returned item and must close it. Any failure during parsing is rethrown as a KDException
 * carrying an upload-failed code.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileItemParser {

	private static Log logger = LogFactory.getLog(FileItemParser.class);

	/**
	 * Default spill directory, a subfolder of the JVM temp directory, used by the one-argument
	 * overload.
	 */
	private static String uploadTempDir = System.getProperty("java.io.tmpdir") + "/ierpupload";

	/**
	 * 解析上传的HttpServletRequest
	 * 
	 * @param request HttpServletRequest对象,通常为上传请求中的Http请求请求
	 * @return 文件信息对象FileItem
	 */
	public static FileItem parseHttpRequest(HttpServletRequest request) {
		return parseHttpRequest(request, uploadTempDir);
	}

	/**
	 * 解析上传的HttpServletRequest
	 * 
	 * @param request       HttpServletRequest对象,通常为上传请求中的Http请求请求
	 * @param uploadTempDir 上传文件中的临时文件目录
	 * @return 文件信息对象FileItem
	 */
	public static FileItem parseHttpRequest(HttpServletRequest request, String uploadTempDir) {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(100 * 1024);// 设置缓冲区大小，这里是100kb

		Path tempDir = Paths.get(uploadTempDir);
		if (!tempDir.toFile().exists()) {
			try {
				// If the directory cannot be created, the upload stops before any parsing with a
				// createDirectoryFailed error that names the path.
				Files.createDirectories(tempDir);
			} catch (Exception ex) {
				logger.error("createDirectories error", ex);
				throw new KDException(ex, BosErrorCode.createDirectoryFailed,
						new Object[] { "can't create directory, path:'" + uploadTempDir + "'" });
			}
		}

		factory.setRepository(tempDir.toFile());// 设置缓冲区目录,文件解析过程中超过sizeThreshold则产生文件写入该目录

		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setPartHeaderSizeMax(FileServiceConfig.FILE_UPLOAD_SETVLET_PARTHEADER_MAXSIZE.getInt());// 设置请求头部大小限制

		List<File> tempFiles = new ArrayList<>();
		InputStream in = null;
		try {
			List<org.apache.commons.fileupload.FileItem> fileItems = upload.parseRequest(request);

			String appId = null;
			String fId = null;
			String fileName = null;
			String type = null;
			String url = null;
			String pageId = null;
			String key = null;
			String createNewFileWhenExistsStr = null;

			for (org.apache.commons.fileupload.FileItem fileItem : fileItems) {
				if (fileItem instanceof DiskFileItem) {
					// Only parts spilled to disk have an existing store location. In-memory parts
					// are skipped, so close has nothing to delete for them.
					File tempfile = ((DiskFileItem) fileItem).getStoreLocation();
					if (tempfile != null && tempfile.exists()) {
						tempFiles.add(tempfile);
					}
				}
				// Unknown field names are ignored, and a repeated field keeps the last value seen.
				// All values are decoded as UTF-8.
				if (fileItem.isFormField()) {
					String name = fileItem.getFieldName();
					if (name.equals("url")) {
						url = fileItem.getString("UTF-8");
					} else if (name.equals("createNewFileWhenExists")) {
						// Trimmed so that " true " still parses as true below.
						createNewFileWhenExistsStr = fileItem.getString("UTF-8").trim();
					} else if (name.equals("appId")) {
						appId = fileItem.getString("UTF-8");
					} else if (name.equals("fId")) {
						fId = fileItem.getString("UTF-8");
					} else if (name.equals("type")) {
						type = fileItem.getString("UTF-8");
					} else if (name.equals("pageId")) {
						pageId = fileItem.getString("UTF-8");
					} else if (name.equals("key")) {
						key = fileItem.getString("UTF-8");
					}
				} else {
					// If the request has several file parts, each one overwrites the previous, so
					// only the last file's stream and name reach the result. The earlier stream is
					// closed first.
					if (in != null) {
						in.close();
					}
					in = fileItem.getInputStream();
					fileName = fileItem.getName();
					// 处理路径中包含反斜杠的情况
					fileName = fileName.replaceAll("\\\\", "/");
					int index = -1;
					if ((index = fileName.lastIndexOf('/')) != -1) {
						fileName = fileName.substring(index + 1);
					}
				}
			}
			// If no file part was present, fileName and in are still null here. The url form field
			// becomes the item's path.
			FileItem fileItem = new FileItem(fileName, url, in);
			if (!tempFiles.isEmpty()) {
				fileItem.setTempFiles(tempFiles.toArray(new File[tempFiles.size()]));
			}
			// Boolean.parseBoolean returns true only for "true", ignoring case, so any other
			// value, including an empty one, sets false.
			if (createNewFileWhenExistsStr != null) {
				fileItem.setCreateNewFileWhenExists(Boolean.parseBoolean(createNewFileWhenExistsStr));
			}
			// Blank values are skipped, so those fields stay null rather than empty.
			if (!StringUtils.isBlank(appId)) {
				fileItem.setAppId(appId);
			}
			if (!StringUtils.isBlank(fId)) {
				fileItem.setFId(fId);
			}
			if (!StringUtils.isBlank(type)) {
				fileItem.setType(type);
			}
			if (!StringUtils.isBlank(pageId)) {
				fileItem.setPageId(pageId);
			}
			if (!StringUtils.isBlank(key)) {
				fileItem.setKey(key);
			}
			return fileItem;
		} catch (Exception e) {
			String errorMsg = "parse HttpRequest FileItem error.";
			// A size-limit exception gets a localized message containing the permitted byte count.
			// Every other exception keeps the generic text, and the original exception is kept as
			// the cause.
			if (e instanceof FileUploadBase.SizeLimitExceededException) {
				FileUploadBase.SizeLimitExceededException sizeLimitExceededException = (FileUploadBase.SizeLimitExceededException) e;
				errorMsg = String.format(
						Resources.getString("上传请求头部超出系统限制（%d字节）。可能是文件名可能过长，请缩短文件名后重试。",
								"FileItemParser_1", "bos-fileservice-sdk", new Object[0]),
						sizeLimitExceededException.getPermittedSize());
			}
			throw new KDException(e, BosErrorCode.uploadFailed, new Object[] { errorMsg });
		}
	}
}

/*
 * Implements the file service on top of a pluggable storage backend. Each operation cleans the
 * path with getValidFileName, maps it through the type-specific FileServiceExt from
 * getFileServiceExt, then calls the FileStorageService. Streams pass through ExtensionChain hooks
 * before upload and after download. Soft delete and restore combine exists, getInputStream, upload
 * and physicalDelete around the recycle bin. Failures are logged and raised as KDException, with
 * other exceptions wrapped in an upload, download or delete error code, and many operations call
 * closeFileStorageService in a finally block once they finish.
 */
package kd.bos.fileservice.spiimpl;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.ExtensionChain;
import kd.bos.fileservice.extension.ExtensionParam;
import kd.bos.fileservice.extension.ExtensionResult;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.fileservice.recycle.RecycleBin;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;
import kd.bos.fileservice.utils.FilePathUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class FileServiceImpl implements FileService {

    /**
     * Tenant property that controls whether getValidFileName strips spaces; when it is unset or
     * empty, spaces are stripped anyway.
     */
    private static final String VALIDATE_ENABLE = "fileservice.validata.enable";
    private static final String USER_AGENT = "USER-AGENT";
    private static final String STATUS_CODE = "statusCode";
    private static final String INPUT_STREAM = "inputStream";
    private static final String UTF_8 = "utf-8";
    private static final String ERROR = "error";
    private static final String COOKIE = "Cookie";
    private static final String FAILED = " failed:";
    private static final String DOWNLOAD_FILE = "download file ";
    private static final String FILENAME = ". Filename:";
    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

    private static final Log logger = LogFactory.getLog(FileServiceImpl.class);

    /**
     * Name of a FileServiceType constant, or null when the deprecated constructor is used;
     * getFileServiceExt, getFileSize and _type branch on it.
     */
    private String fileServiceType;

    /**
     * Supplies the upload size limit and the server URL reported by getFileServerList.
     */
    private final FileStorageConfig fileStorageConfig;

    /**
     * Backend that performs every storage call; its lifetime is managed per call through
     * closeFileStorageService.
     */
    private final FileStorageService fileStorageService;

    /**
     * @param fileStorageConfig   FileStorage config.
     * @param fileStorageClassName FileService full class name.
     * @deprecated replaced by {@link FileServiceImpl#FileServiceImpl(FileStorageConfig, String, String)}
     */
    @Deprecated
    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileStorageClassName) {
        // Leaves fileServiceType null, so getFileServiceExt falls back to the default extension
        // and _type cannot resolve a type.
        this.fileStorageConfig = fileStorageConfig;
        fileStorageService = FileStorageSPIFactory.getFileStorageService(fileStorageClassName);
        // The config is pushed into the service after lookup, unlike the three-argument
        // constructor, which hands it to the factory directly.
        fileStorageService.setConfig(fileStorageConfig);
    }

    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileServiceType, String fileStorageClassName) {
        this.fileServiceType = fileServiceType;
        this.fileStorageConfig = fileStorageConfig;
        fileStorageService = FileStorageSPIFactory.getFileStorageService(fileServiceType, fileStorageClassName, fileStorageConfig);
    }

    @Override
    public int getMaxUploadSize() {
        return this.fileStorageConfig.getMaxUploadSize();
    }

    @Override
    public String upload(FileItem fileItem) {
        return this.upload(fileItem, null, true);
    }

    /**
     * Uploads one item and returns the saved URL. The path is cleaned and mapped to a real path,
     * and the stream is checked once unless the item is already marked verified. Non-empty appId,
     * fid, type and pageId values are added to the headers map, which is created when null and
     * otherwise modified in place. The beforeUpload hook may replace the stream, for example by
     * applying the item's encrypt setting. The storage URL is then passed through the extension's
     * save. KDException is rethrown unchanged and anything else is wrapped as uploadFailed.
     */
    private String upload(FileItem fileItem, Map<String, String> headers, boolean autoCloseHttpClient) {
        InputStream inputStream = null;
        try {
            String oriPath = getValidFileName(fileItem.getPath());
            String path = getFileServiceExt().getRealPath(oriPath);
            printPath("upload-getRealPath", oriPath, path);

            if (!fileItem.isVerified()) {
                // Setting verified after the check keeps a retried or restored item from being
                // checked a second time.
                inputStream = getFileServiceExt().checkFile(fileItem.getInputStream(), fileItem.getFileName());
                fileItem.setVerified(true);
            } else {
                inputStream = fileItem.getInputStream();
            }
            logger.info("upload file, path:" + path);

            // 上传额外信息appId, fId, type, pageId
            if (headers == null) {
                headers = new HashMap<>();
            }
            if (StringUtil.isNotEmpty(fileItem.getAppId())) {
                headers.put("appId", fileItem.getAppId());
            }
            if (StringUtil.isNotEmpty(fileItem.getFId())) {
                headers.put("fid", fileItem.getFId());
            }
            if (StringUtil.isNotEmpty(fileItem.getType())) {
                headers.put("type", fileItem.getType());
            }
            if (StringUtil.isNotEmpty(fileItem.getPageId())) {
                headers.put("pageId", fileItem.getPageId());
            }

            ExtensionParam param = new ExtensionParam(path, fileItem.getEncrypt(), inputStream);
            // From here the stream returned by the hook is the one uploaded and closed, not the
            // item's original stream.
            inputStream = ExtensionChain.beforeUpload(param, this).getInputStream();

            String url = fileStorageService.upload(inputStream, path,
                    fileItem.getFileName(), fileItem.isCreateNewFileWhenExists(), headers);
            fileItem.close();

            // The extension may rewrite the backend URL; callers receive the rewritten form.
            String saveUrl = getFileServiceExt().save(url);
            printPath("upload-save", url, saveUrl);
            return saveUrl;
        } catch (KDException e) {
            logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.uploadFailed, "upload " + fileItem.getPath() + " failed.");
        } finally {
            fileItem.close();
            IOUtils.closeQuietly(inputStream);
            // Batch uploads pass through the public single-item upload, which always passes true
            // here, so the storage service is closed after each item.
            if (autoCloseHttpClient) {
                this.closeFileStorageService();
            }
        }
    }

    /**
     * Closes the storage backend and logs any failure without rethrowing, so cleanup can never
     * replace the outcome of the operation it follows.
     */
    private void closeFileStorageService() {
        try {
            fileStorageService.close();
        } catch (Exception ex) {
            logger.error(ex);
            // ignore, should log
        }
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        // Uploads items in order. If one fails with KDException, every URL already returned is
        // physically deleted before the exception is rethrown, so the batch leaves no partial
        // uploads behind. Each rollback failure is logged with both the original and the delete
        // error, and cleanup continues. Only KDException triggers rollback, and the single-item
        // upload converts other exceptions to that type.
        List<String> list = new ArrayList<>(fileItems.length);
        try {
            for (FileItem item : fileItems) {
                list.add(this.upload(item));
            }
        } catch (KDException e) {
            for (String url : list) {
                try {
                    this.physicalDelete(url);
                } catch (KDException e2) {
                    logger.error(e.getMessage(), e);
                    logger.error("Fail delete url when post error.", e2);
                }
            }
            throw e;
        } finally {
            this.closeFileStorageService();
        }
        return list;

    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        InputStream inputStream = null;
        InputStream decodeStream = null;
        try {
            //校验并清理路径
            path = getValidFileName(path);

            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download1-getRealPath", oriPath, path);

            inputStream = fileStorageService.getInputStream(path, userAgent);

            ExtensionParam param = new ExtensionParam(path, inputStream, userAgent);
            decodeStream = ExtensionChain.afterDownload2(param, this).getInputStream();
            // The decoded stream, not the raw storage stream, is copied, so extension decoding is
            // applied to what the caller receives.
            IOUtils.copy(decodeStream, out);
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        } finally {
            // Both the raw and decoded streams are closed, because the hook may return a wrapper
            // or a different stream. Close errors are swallowed so they do not mask the result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (decodeStream != null) {
                    decodeStream.close();
                }
            } catch (Exception e) {
                //需忽略此异常
            }
        }
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        InputStream inputStream = null;
        InputStream decodeStream = null;
        try {
            //校验并清理路径
            path = getValidFileName(path);

            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download2-getRealPath", oriPath, path);

            OutputStream outputStream = servletResponse.getOutputStream();
            inputStream = fileStorageService.getInputStream(path, userAgent);

            ExtensionParam param = new ExtensionParam(path, inputStream, userAgent);
            ExtensionResult result = ExtensionChain.afterDownload3(param, this);
            decodeStream = result.getInputStream();
            if (result.isSizeChanged()) {
                servletResponse.setHeader("Content-Length", String.valueOf(result.getSize()));
            }
            if (FileServiceTenantConfig.DOWNLOAD_FILE_SIZE_DEF_ENABLE.getBooleanTenant()) {
                servletResponse.setHeader("Content-Length", String.valueOf(decodeStream.available()));
            }

            IOUtils.copy(decodeStream, outputStream);
            servletResponse.setStatus(HttpServletResponse.SC_OK);
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (decodeStream != null) {
                    decodeStream.close();
                }
            } catch (Exception e) {
                //需忽略此异常
            }
            this.closeFileStorageService();
        }
    }

    @Override
    public Map<String, Object> download(String url, String userAgent, String ext) {
        InputStream inputStream = null;
        try {
            Map<String, Object> result = new HashMap<>();

            url = getValidFileName(url);

            String oriUrl = url;
            url = getFileServiceExt().getRealPath(url);
            printPath("download3-getRealPath", oriUrl, url);

            inputStream = fileStorageService.getInputStream(url, userAgent);

            ExtensionParam param = new ExtensionParam(url, inputStream);
            InputStream decodeStream = ExtensionChain.afterDownload1(param, this).getInputStream();

            if ("txt".equalsIgnoreCase(ext)) {
                BufferedInputStream bfIn = new BufferedInputStream(decodeStream);

                // Marks the start so that, after getFilecharset has read ahead to detect the
                // encoding, reset rewinds and the caller reads the file from its first byte.
                bfIn.mark(0);
                String fileCharset = FileUtil.getFilecharset(bfIn);

                result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
                bfIn.reset();
                result.put(INPUT_STREAM, bfIn);
            } else {
                result.put(INPUT_STREAM, decodeStream);
            }

            result.put(STATUS_CODE, HttpServletResponse.SC_OK);
            return result;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + url + FAILED + e.getMessage(), e);
            IOUtils.closeQuietly(inputStream);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + url + FAILED + e.getMessage(), e);
            IOUtils.closeQuietly(inputStream);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + url);
        }
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        // Taken from the raw path before cleaning. For "docs/a.TXT" it yields "TXT", which matches
        // txt below; a path with no dot yields the whole path, since lastIndexOf returns -1 and
        // substring starts at 0.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        InputStream inputStream = null;
        try {
            String headerStr = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36";
            if (header != null && header.size() != 0) {
                headerStr = JSON.toJSONString(header);
            }

            //校验并清理路径
            path = getValidFileName(path);

            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download4-getRealPath", oriPath, path);

            inputStream = fileStorageService.getInputStream(path, headerStr);

            ExtensionParam param = new ExtensionParam(path, inputStream);
            InputStream decodeStream = ExtensionChain.afterDownload1(param, this).getInputStream();
            InputStream tempIn;
            // Text streams are wrapped so they support mark and reset, letting a caller sniff the
            // charset and rewind. Streams that already support marking are returned as they are.
            if ("txt".equalsIgnoreCase(ext) && !decodeStream.markSupported()) {
                tempIn = new BufferedInputStream(decodeStream);
            } else {
                tempIn = decodeStream;
            }
            return tempIn;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            IOUtils.closeQuietly(inputStream);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            IOUtils.closeQuietly(inputStream);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        InputStream inputStream = null;
        try {
            //校验并清理路径
            path = getValidFileName(path);

            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("getInputStream-getRealPath", oriPath, path);

            inputStream = fileStorageService.getInputStream(path, null);

            ExtensionParam param = new ExtensionParam(path, inputStream);
            InputStream decodeStream = ExtensionChain.afterDownload1(param, this).getInputStream();

            return decodeStream;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            IOUtils.closeQuietly(inputStream);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            IOUtils.closeQuietly(inputStream);
            throw new KDException(e, BosErrorCode.downloadFailed, "error-" + e.getMessage() + FILENAME + path);
        }
    }

    @Override
    public void delete(String path) {
        this.delete(new FileDeleteItem(path));
    }

    @Override
    public String delete(FileDeleteItem fileDeleteItem) {
        String backupPath = null;
        String path = fileDeleteItem.getPath();
        if (RecycleBin.spiOpened()) {
            if (this.exists(path)) {
                try (InputStream in = this.getInputStream(path)) {
                    // 软删除
                    path = getFileServiceExt().getRealPath(path);
                    //文件上在root目录下
                    String recyclePath = path.startsWith("/") ? RecycleBin.getCurrentDateRecyclePath() + path :
                            RecycleBin.getCurrentDateRecyclePath() + "/" + path;
                    FileItem item = new FileItem("", FilePathUtil.normalizePath(recyclePath), in);

                    // 转存备份
                    backupPath = this.upload(item);
                } catch (IOException e) {
                    logger.error("Soft delete error, path: " + path, e);
                    throw new KDException(e, BosErrorCode.deleteFailed, "error-" + e.getMessage() + FILENAME + path);
                }
                // 物理删除源文件
                this.physicalDelete(path);
            }
        } else {
            // Without the recycle bin there is no existence check; physicalDelete is called
            // directly and surfaces any backend error.
            this.physicalDelete(path);
        }
        return backupPath;
    }

    @Override
    public void physicalDelete(String path) {
        try {
            path = getValidFileName(path);

            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("delete-getRealPath", oriPath, path);

            fileStorageService.delete(path);
            // after delete hook
            getFileServiceExt().afterDeleteFile(path);
        } catch (KDException e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.deleteFailed, "error-" + e.getMessage() + FILENAME + path);
        } finally {
            this.closeFileStorageService();
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zout = null;
        try {
            String encoding = System.getProperty("fileservice.batchdownload.encoding", "UTF-8");
            zout = new ZipOutputStream(out);
            zout.setEncoding(encoding);
            // An empty prefix puts top-level files at the root of the archive.
            filesZip(request.getFiles(), zout, userAgent, "");
            dirsZip(request.getDirs(), zout, userAgent, "");
        } catch (Exception e) {
            throw e;
        } finally {
            if (zout != null) {
                try {
                    zout.close();
                } catch (IOException e) {
                    // ignore, should log
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {

        OutputStream out = null;
        try {
            out = servletResponse.getOutputStream();
            batchDownload(request, out, userAgent);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore, should log
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public List<String> getForbiddenExtensions() {
        try {
            return fileStorageService.getForbiddenExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        } finally {
            closeFileStorageService();
        }
    }

    @Override
    public List<String> getAllowExtensions() {
        try {
            return fileStorageService.getAllowExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadExtentionNotAllowed);
        } finally {
            closeFileStorageService();
        }
    }

    /**
     * Zips each non-null file under the given folder prefix; a null array adds nothing.
     */
    private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                if (file != null) {
                    this.simpleFileZip(file, out, userAgent, path);
                }
            }
        }
    }

    /**
     * Recurses into each directory with the same prefix; a null array adds nothing.
     */
    private void dirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
        if (dirs != null) {
            for (BatchDownloadRequest.Dir dir : dirs) {
                this.simpleDirZip(dir, out, userAgent, path);
            }
        }
    }

    /**
     * Extends the prefix with the directory name and zips its files before its subdirectories. For
     * example, dir "docs" holding dir "img" with file "a.png" yields entry "docs/img/a.png".
     */
    private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
        String dirname = dir.getName();
        this.filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? (dirname) : (path + "/" + dirname));
        this.dirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? (dirname) : (path + "/" + dirname));
    }

    /**
     * Cleans and maps the file URL, reads it through the afterDownload2 hook and writes it as one
     * zip entry. Any failure, including a read error, becomes a downloadFailed KDException, so one
     * bad file aborts the whole batch.
     */
    private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {
        String entryName = file.getName();
        String url = file.getUrl();

        url = getValidFileName(url);

        String oriUrl = url;
        url = getFileServiceExt().getRealPath(url);
        printPath("simpleFileZip-getRealPath", oriUrl, url);

        InputStream in = null;
        InputStream decode = null;
        try {
            in = this.fileStorageService.getInputStream(url, userAgent);

            ExtensionParam param = new ExtensionParam(url, in, userAgent);
            decode = ExtensionChain.afterDownload2(param, this).getInputStream();

            doZip(decode, out, path, entryName);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url + "error");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (decode != null) {
                    decode.close();
                }
            } catch (IOException e) {
                // ignore, should log
                logger.error(e);
            }
        }
    }

    /**
     * Adds one entry named dir/entryName, or just entryName at the root, and copies the stream in
     * 8 KB chunks. The loop stops when read returns 0 or less, and the entry is closed before the
     * buffered reader.
     */
    private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        int len = 0;

        byte[] buffer = new byte[8192];
        BufferedInputStream fis = new BufferedInputStream(in);
        while ((len = fis.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            out.flush();
        }
        out.closeEntry();
        fis.close();
    }

    /**
     * Normalizes a path for storage. When the tenant property is unset, empty or "true", spaces
     * are removed; any other value keeps them. Double slashes are always collapsed, and any ".."
     * segment is rejected. For example, with the property unset, "a b//c.txt" becomes "ab/c.txt".
     */
    public String getValidFileName(String name) {
        String validate = FileServiceFactory.getPropertyByTenant(VALIDATE_ENABLE);
        if (validate == null || "".equals(validate)) {
            // 未配置,默认清除空格
            if (name.contains(" ")) {
                name = name.replace(" ", "");
            }
        } else {
            if (Boolean.parseBoolean(validate)) {
                // 清除空格
                if (name.contains(" ")) {
                    name = name.replace(" ", "");
                }
            }
        }

        // 始终替换//路径
        if (name.contains("//")) {
            name = name.replace("//", "/");
        }
        // Rejects parent-directory segments so a cleaned path cannot step out of its folder.
        // IllegalArgumentException is not a KDException, so public callers wrap it as a download,
        // upload or delete failure.
        if (hasParentSegment(name)) {
            throw new IllegalArgumentException("invalid path: " + name);
        }
        return name;
    }

    /**
     * Splits on both forward and back slashes and matches whole segments only. "a/../b" and
     * "a\..\b" are rejected, while "a..b" and "x/..y" pass.
     */
    private static boolean hasParentSegment(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getTicket() {
        try {
            return fileStorageService.getTicket();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        }
    }

    @Override
    public boolean exists(String path) {
        try {
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("exists-getRealPath", oriPath, path);

            return fileStorageService.exists(path);
        } catch (KDException e) {
            logger.error("exists:" + path + FAILED, e);
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("call FileServiceImpl#" + "exist err found, path: %s", path));
        }
    }

    @Override
    public long getFileSize(String path) {
        if (FileServiceTenantConfig.DOWNLOAD_EXT_DECIDE_ENABLE.getBooleanTenant()) {
            if (fileServiceType != null && fileServiceType.equals(FileServiceType.IMAGE.name())) {
                if (FileServiceExtFactory.hasImageFileServiceExt()) {
                    logger.info("has ext, return -1");
                    return -1;
                }
            } else if (fileServiceType != null && fileServiceType.equals(FileServiceType.ATTACHMENT.name())) {
                if (FileServiceExtFactory.hasAttachFileServiceExt()) {
                    logger.info("has ext, return -1");
                    return -1;
                }
            }
        }

        try {
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("getFileSize-getRealPath", oriPath, path);
            return fileStorageService.getFileSize(path);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("call FileServiceImpl#" + "getFileSize err found, path: %s", path));
        }
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        String fileName = fileItem.getFileName();
        InputStream compressedInputStream = FileUtil.compressPic(fileName, fileItem.getInputStream(), capacity);
        fileItem.setInputStream(compressedInputStream);
        return this.upload(fileItem);
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
    }

    @Override
    public void removePreview(String id) {
        PreviewServiceFactory.getPreviewService(this).removePreview(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return PreviewServiceFactory.getPreviewService(this).previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path, userAgent, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        return PreviewServiceFactory.getPreviewService(this).previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }

    @Override
    public void deletePreviewCacheWps(String id, Map<String, String> config) {
        PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(id, config);
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, config);
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        if (fileServiceType != null && fileServiceType.equals(FileServiceType.IMAGE.name())) {
            return FileServiceExtFactory.getImageFileServiceExt();
        } else if (fileServiceType != null && fileServiceType.equals(FileServiceType.ATTACHMENT.name())) {
            return FileServiceExtFactory.getAttachFileServiceExt();
        } else {
            return FileServiceExtFactory.getDefaultFileServiceExt();
        }
    }

    @Override
    public void checkServer(String url) {
        //生成临时文件名
        String tempPath = UUID.randomUUID().toString().replace("-", "") + ".png";
        this.exists(tempPath);
    }

    @Override
    public List<String> getFileServerList() {
        String fileServerHttpUrl = fileStorageConfig.getFileServerHttpUrl();
        return new ArrayList<>(Collections.singleton(fileServerHttpUrl));
    }

    /**
     * Logs path mappings only when the JVM system property fileserviceimpl.log.enable is "true",
     * as read by Boolean.getBoolean.
     */
    private void printPath(String action, String origin, String after) {
        if (Boolean.getBoolean("fileserviceimpl.log.enable")) {
            logger.info(String.format("action: %s, origin: %s, after: %s", action, origin, after));
        }
    }

    @SdkInternal
    public void decodeOutputStream(ByteArrayOutputStream tempOutput, OutputStream outputStream, String path) throws
            IOException {
        try {
            try (InputStream inputStream =
                         this.getFileServiceExt().decode(path, new ByteArrayInputStream(tempOutput.toByteArray()))) {
                IOUtils.copy(inputStream, outputStream);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            tempOutput.close();
        }
    }

    @Override
    public FileServiceType _type() {
        return FileServiceType.valueOf(this.fileServiceType);
    }

    @Override
    public boolean supportRestoreFile() {
        return true;
    }

    @Override
    public List<RestoreResult> restoreFiles(List<RestoreParam> restoreParams) {

        List<RestoreResult> restoreResults = new ArrayList<>(restoreParams.size());
        for (RestoreParam restoreParam : restoreParams) {
            RestoreResult result = new RestoreResult();
            result.setResult(true);
            result.setPath(restoreParam.getPath());
            try (InputStream inputStream = this.getInputStream(restoreParam.getBackupPath())) {
                FileItem fileItem = new FileItem(restoreParam.getFileName(),
                        restoreParam.getPath(), inputStream);
                fileItem.setVerified(true);
                result.setUploadedPath(this.upload(fileItem));
            } catch (Exception e) {
                logger.error("Failed to restore the file: " + restoreParam.getPath(), e);
                result.setResult(false);
                result.setMsg(e.getMessage());
            }
            restoreResults.add(result);
        }
        return restoreResults;
    }
}

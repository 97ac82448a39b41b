/*
 * Serves file previews: formats that need no conversion are streamed straight from the file
 * service, and all others are sent to a remote conversion service whose PDF stream or zipped HTML
 * spreadsheet pages come back to the caller. init must run before anything else, because it sets
 * the file service, the two URL dispatchers, the cache flags and the timeout that the other
 * methods read. preview first looks for an already converted copy stored beside the source when
 * caching is enabled and refresh is off. Otherwise it falls back to getYunPanCovertRs, which
 * checks the size, calls yunPanConvert over HTTP, rewrites spreadsheet HTML with
 * transferByReplaceContent and may store the output through saveAndPreview and upload. Results
 * travel in a map keyed by PreviewParams names: a status plus a stream, a spreadsheet result map
 * or error info. The WPS variants hand the downloaded stream to YunHomeService instead.
 */
package kd.bos.fileservice.preview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.fileservice.extension.PreviewExtFactory;
import kd.bos.fileservice.impl.AbstractFileService;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.FileServiceVersion;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.fileservice.impl.YunHomeService;
import kd.bos.fileservice.multiserver.Dispatcher;
import kd.bos.fileservice.multiserver.DispatcherFactory;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.fileservice.spiimpl.FileServiceImpl;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.HeaderUtil;
import kd.bos.fileservice.utils.ParameterUtil;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class DefaultPreviewServiceImpl implements PreviewService {
    private static Log logger = LogFactory.getLog(DefaultPreviewServiceImpl.class);
    /**
     * Window and target name that is searched for in converted spreadsheet HTML and replaced by a
     * timestamped value in transferByReplaceContent.
     */
    private static final String SHEET_FRAME_NAME = "frSheet";
    private static final String COOKIE = "Cookie";
    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";
    private static final String PREVIEW_CACHE_REFRESH = "filepreview.refresh.enable";
    /**
     * JVM temp directory where transferByReplaceContent writes its intermediate copy and rewritten
     * zip files.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    private FileService fileService;
    private Dispatcher fileServerDispatcher;
    private Dispatcher previewServerDispatcher;
    private YunHomeService yunHomeService;
    /**
     * Set in init only when attachment preview caching is on and the service is an
     * AttachmentFileService. It gates both the cache lookup in preview and the save-back in
     * getYunPanCovertRs.
     */
    private boolean isPreviewcacheEnable;
    /**
     * Read from a system property. When true, preview skips the cache lookup and always
     * reconverts, but the converted output can still be saved when caching is enabled.
     */
    private boolean isPreviewcacheRefresh;
    /**
     * Timeout in seconds, multiplied by 1000 for the upload call and for the conversion request's
     * socket and connect timeouts.
     */
    private int uploadTimeout;

    @Override
    public void init(FileService fileService) {
        this.fileService = fileService;
        this.isPreviewcacheEnable = AttachmentFileService.isPreviewcacheEnable() && fileService instanceof AttachmentFileService;
        this.isPreviewcacheRefresh = Boolean.parseBoolean(System.getProperty(PREVIEW_CACHE_REFRESH));
        this.uploadTimeout = AttachmentFileService.getUploadTimeout();
        this.fileServerDispatcher = DispatcherFactory.build("attachmentServer.url", BosErrorCode.fileServerNotConfigured);
        this.previewServerDispatcher = DispatcherFactory.build("yunpan.previewUrl", BosErrorCode.previewFailed);
        this.yunHomeService = new YunHomeService(fileService);
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        path = path.replaceAll("//", "/");
        InputStream in = null;
        Map<String, Object> result = new HashMap();
        Map<String, Object> previewResult = new HashMap(3);
        // A name without a dot yields the whole name as the extension.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        long startTime = 0L;
        long endTime = 0L;
        // Formats that need no conversion return the raw downloaded stream, passing the user agent
        // along. If a preview extension is registered, the stream is routed through its hook
        // first.
        if (YunHomeService.isNotNeedDeal(ext)) {
            Map<String, String> headerMap = new HashMap();
            if (userAgent != null) {
                headerMap.put("USER-AGENT", userAgent);
            }

            try {
                in = this.fileService.download(path, headerMap, new HashMap());
                if (PreviewExtFactory.hasPreviewExt()) {
                    in = PreviewExtFactory.getPreviewExt().beforePreviewFile(path, in);
                }
            } catch (Exception e) {
                // A failed download or hook call becomes an ERROR status with an error info map as
                // RESULT. No conversion is attempted.
                result = ExceptionUtil.setErrorInfo(e.getMessage());
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                return previewResult;
            }

            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), in);
            // For txt files the detected charset is added under CHARSET next to the same stream.
            if ("txt".equalsIgnoreCase(ext)) {
                previewResult.put(PreviewParams.CHARSET.getEnumName(), FileUtil.getFilecharsetNew(in));
            }

            return previewResult;
        } else {
            // Refresh mode bypasses any cached copy and always reconverts.
            if (this.isPreviewcacheRefresh) {
                previewResult = this.getYunPanCovertRs(path, fileName, ext, userAgent, false);
                return previewResult;
            } else {
                if (this.isPreviewcacheEnable) {
                    startTime = System.currentTimeMillis();
                    // The cached copy is expected next to the source, for example "/a/b.docx"
                    // becomes "/a/b.docx.pdf" and "/a/b.xlsx" becomes "/a/b.xlsx.zip". The
                    // metadata sits at path + ".meta". These suffixes match the names
                    // saveAndPreview uploads under.
                    String previewUrl = path + (!"xls".equalsIgnoreCase(ext) && !"xlsx".equalsIgnoreCase(ext) ? ".pdf" : ".zip");
                    String previewMetaUrl = path + ".meta";

                    try {
                        Map<String, String> headerMap = new HashMap();
                        // These headers ask the file service for the preview copy instead of the
                        // source. Both URLs are UTF-8 URL-encoded, and resHeader collects the
                        // response headers read below.
                        headerMap.put("preview", "true");
                        headerMap.put("preview.url", URLEncoder.encode(previewUrl, StandardCharsets.UTF_8.name()));
                        headerMap.put("preview.metaUrl", URLEncoder.encode(previewMetaUrl, StandardCharsets.UTF_8.name()));
                        Map<String, String> resHeader = new HashMap();
                        in = this.fileService.download(path, headerMap, resHeader);
                        endTime = System.currentTimeMillis();
                        // For non-spreadsheets the cached stream is returned directly as
                        // PDF_SUCCESS, and the lookup time is logged.
                        if (!"xls".equalsIgnoreCase(ext) && !"xlsx".equalsIgnoreCase(ext)) {
                            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                            previewResult.put(PreviewParams.RESULT.getEnumName(), in);
                            logger.info(String.format("从缓存中获取%s所耗费的时间为%s毫秒", fileName, endTime - startTime));
                            return previewResult;
                        }

                        // A spreadsheet cache hit is recognised only by a non-empty cacheId
                        // response header. The zip stream then goes to the Excel previewer, and
                        // its url gets the account id and pageId appended, e.g. "u" becomes
                        // "u?kdcdc=<account>&pageId=<pageId>".
                        String id = resHeader.get("cacheId");
                        if (StringUtils.isNotEmpty(id)) {
                            result = ExcelPreviewFactory.getExcelPreview().preview(id, in);
                            if (result.containsKey("url")) {
                                String accountId = TAUtil.getAccountId();
                                String url = (String) result.get("url");
                                url = url + "?kdcdc=" + accountId;
                                //透传预览页面pageId
                                url =url+ "&pageId=" + result.get("pageId");
                                result.put("url", url);
                            }
                            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                            previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                            logger.info(String.format("从缓存中获取%s所耗费的时间为%s毫秒", fileName, endTime - startTime));
                            return previewResult;
                        }
                        // no cached copy: the downloaded stream is not used
                        in.close();
                    } catch (Exception e) {
                        // Any failure during the cache lookup is only logged, and control falls
                        // through to a fresh conversion.
                        logger.error("无法从文件服务器获取预览数据，执行getYunPanCovertRs方法，进行文件预览云盘转换", e.getMessage());
                    }
                }

                // Reached when caching is disabled, on a cache miss or after a lookup failure.
                previewResult = this.getYunPanCovertRs(path, fileName, ext, userAgent, false);
                return previewResult;
            }
        }
    }

    @Override
    public void removePreview(String id) {
        ExcelPreviewFactory.getExcelPreview().remove(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (YunHomeService.isNotNeedDeal(ext)) {
            InputStream in = DecodeFileFactory.getDecodeService().getDecodeFileStream(cacheIn);
            if (PreviewExtFactory.hasPreviewExt()) {
                in = PreviewExtFactory.getPreviewExt().beforePreviewTempFile(path, in);
            }
            return YunHomeService.getNotNeedTransferRs(in, ext);
        } else {
            String decodeFilePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            return this.getYunPanCovertRs(decodeFilePath, fileName, ext, userAgent, true);
        }
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        String originalPath = path;
        path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        Map<String, Object> result = new HashMap();
        InputStream fileStream = null;
        String error = null;
        Map<String, String> headerMap = new HashMap();
        if (userAgent != null) {
            headerMap.put("USER-AGENT", userAgent);
        }

        try {
            fileStream = this.fileService.download(path, headerMap, new HashMap());
        } catch (Exception e) {
            error = e.getMessage();
        }

        if (error == null && fileStream != null) {
            return this.yunHomeService.transferPreviewStream(config, fileStream, fileName, originalPath);
        } else {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            result.put(PreviewParams.DESCRIPTION.getEnumName(), Resources.getString(error, "AbstractFileService_1", BOS_FILESERVICE_SDK));
            return result;
        }
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        InputStream in = DecodeFileFactory.getDecodeService().getDecodeFileStream(cacheIn);

        Map<String, Object> transferResult;
        try {
            transferResult = this.yunHomeService.transferPreviewStream(config, in, fileName, YunHomeService.getIdFromTempCachePreviewUrl(path));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("stream close error", e);
                }
            }

        }

        return transferResult;
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {
        this.yunHomeService.deletePrevieCache(config, url, true);
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        if (this.fileService instanceof AbstractFileService) {
            ((AbstractFileService) this.fileService).physicalDelete(path);
        } else if (this.fileService instanceof FileServiceImpl) {
            ((FileServiceImpl) this.fileService).physicalDelete(path);
        } else {
            this.fileService.delete(path);
        }

        this.yunHomeService.deletePrevieCache(config, this.fileService.getFileServiceExt().getRealPath(path), false);
    }

    /**
     * Shared conversion path for preview and previewFromCache. temp selects where the source is
     * read (temp cache or file service) and whether the output may be cached back. detail receives
     * the conversion id from yunPanConvert.
     */
    private Map<String, Object> getYunPanCovertRs(String path, String fileName, String ext, String userAgent, boolean temp) {
        InputStream in = null;
        Map<String, Object> result = new HashMap();
        Map<String, Object> previewResult = new HashMap();
        long startTime = System.currentTimeMillis();
        Map<String, String> detail = new HashMap();
        // limitMax is the smaller of the configured maximum and its default, so configuration can
        // lower the ceiling but not raise it. limit is the configured limit capped by limitMax,
        // and 0 means use limitMax. For example, max 200 with default 100 gives limitMax 100, then
        // limit 50 stays 50 while limit 0 becomes 100.
        if (FileServiceConfig.PREVIEW_SIZE_LIMIT_ENABLE.getBoolean()) {
            try {
                long limitMax = Math.min(FileServiceConfig.PREVIEW_SIZE_LIMIT_MAX.getLong(), FileServiceConfig.PREVIEW_SIZE_LIMIT_MAX.getDefault().longValue());
                long limit = Math.min(FileServiceConfig.PREVIEW_SIZE_LIMIT.getLong(), limitMax);
                InputStream checkInputStream;
                if (temp) {
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    checkInputStream = cache.getInputStream(path);
                } else {
                    checkInputStream = this.fileService.getInputStream(path);
                }

                // The check reads a separate stream of the source up to the limit, so the source
                // is read once more before conversion.
                boolean checkResult = checkFileSize(checkInputStream, fileName, limit == 0L ? limitMax : limit);
                if (!checkResult) {
                    previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                    // An oversize file returns ERROR with the effective limit in the exceed info,
                    // and no conversion request is sent.
                    previewResult.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setExceedInfo(limit == 0L ? limitMax : limit));
                    return previewResult;
                }
            } catch (Exception e) {
                result = ExceptionUtil.setErrorInfo(e.getMessage());
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                return previewResult;
            }
        }

        // Any conversion failure, including a non-200 response, is returned as an ERROR map
        // instead of being thrown.
        try {
            in = this.yunPanConvert(path, fileName, userAgent, detail, temp);
        } catch (Exception e) {
            result = ExceptionUtil.setErrorInfo(e.getMessage());
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            return previewResult;
        }

        long endTime = System.currentTimeMillis();
        logger.info(String.format("%s在云盘转换中所耗费的时间为%s毫秒", fileName, endTime - startTime));
        // Spreadsheet output is a zip of HTML pages. When enabled, the frame names are rewritten
        // first.
        if ("xlsx".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext)) {
            // 替换页面中固定的frSheet窗口名
            if (FileServiceConfig.PREVIEW_TRANS_EXCEL_ENABLE.getBoolean()) {
                in = transferByReplaceContent(in, fileName, detail);
            }
            // An id ending in "tip" means transferByReplaceContent replaced an oversize result
            // with a notice page, so that output is never cached. Temp previews are never cached
            // either.
            if (this.isPreviewcacheEnable && !temp && !detail.get("id").endsWith("tip")) {
                previewResult = this.saveAndPreview(in, fileName, path, detail.get("id"));
            } else {
                result = ExcelPreviewFactory.getExcelPreview().preview(detail.get("id"), in);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            }
            // The url is augmented in the same way as a spreadsheet cache hit in preview. Any
            // failure here is only logged, and the unmodified result is returned.
            try {
                Map<String, Object> res = (Map<String, Object>) previewResult.get(PreviewParams.RESULT.getEnumName());
                if (res != null && res.containsKey("url")) {
                    String url = (String) res.get("url");
                    if (StringUtils.isNotEmpty(url)) {
                        String accountId = TAUtil.getAccountId();
                        url = url + "?kdcdc=" + accountId;
                        //透传预览页面pageId
                        url =url+ "&pageId=" + res.get("pageId");
                        // 更新 map 中的 url 键值对
                        res.put("url", url);
                        previewResult.put(PreviewParams.RESULT.getEnumName(), res);
                    }
                }
            } catch (Exception e) {
                logger.error("Error concatenating kdcdc: " + e.getMessage());
            }
        } else if (this.isPreviewcacheEnable && !temp) {
            previewResult = this.saveAndPreview(in, fileName, path, null);
        } else {
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), in);
        }

        return previewResult;
    }

    /**
     * Adds the service ticket as a cookie on the conversion request only when the file service
     * requires authentication.
     */
    private void setCookie(HttpGet get) {
        if (this.fileService.needAuth()) {
            String ticket = this.fileService.getTicket();
            get.addHeader(COOKIE, "ticket=" + ticket);
        }
    }

    /**
     * Loads the session utility by name through reflection and encrypts the given temp cache URL.
     * It then appends "source=preview" using the separator RevProxyUtil picks for that URL. Any
     * failure is wrapped in a KDException.
     */
    private String getTempDownloadUrl(String path) {
        try {
            Class<?> clazzEncreptSessionUtils = Class.forName("kd.bos.session.EncreptSessionUtils");
            Method encryptSession = clazzEncreptSessionUtils.getMethod("encryptSession", String.class);
            String downUrl = (String) encryptSession.invoke(clazzEncreptSessionUtils.newInstance(), path);
            downUrl += RevProxyUtil.getHttpParamCollectFlag(downUrl) + "source=preview";
            if (isLog()) {
                logger.info("yunpan getTempDownloadUrl=" + downUrl);
            }
            return downUrl;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.fileserviceException, "getTempDownloadUrl error", e);
        }
    }

    /**
     * Turns a stored path into a full attachment URL through a reflectively loaded URL service,
     * then encrypts it and tags it with "source=preview" like getTempDownloadUrl.
     */
    private String getDownloadUrl(String path) {
        try {
            Class<?> clazzUrlService = Class.forName("kd.bos.url.UrlService");
            Method getAttachmentFullUrl = clazzUrlService.getMethod("getAttachmentFullUrl", String.class);
            String url = (String) getAttachmentFullUrl.invoke(clazzUrlService.newInstance(), path);
            Class<?> clazzEncreptSessionUtils = Class.forName("kd.bos.session.EncreptSessionUtils");
            Method encryptSession = clazzEncreptSessionUtils.getMethod("encryptSession", String.class);
            String downUrl = (String) encryptSession.invoke(clazzEncreptSessionUtils.newInstance(), url);
            downUrl += RevProxyUtil.getHttpParamCollectFlag(downUrl) + "source=preview";
            if (isLog()) {
                logger.info("yunpan downLoadUrl=" + downUrl);
            }

            return downUrl;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.fileserviceException, "getDownloadUrl error", e);
        }
    }

    /**
     * Saves converted output back to the file server next to the source, using ".zip" when an
     * Excel id is given and ".pdf" otherwise, which are the names preview looks up. The stream is
     * first written to disk because the bytes are needed twice: once for the upload and once for
     * the response.
     */
    public Map<String, Object> saveAndPreview(InputStream in, String fileName, String path, String excelId) {
        if (excelId != null) {
            fileName = fileName + ".zip";
            path = path + ".zip";
        } else {
            fileName = fileName + ".pdf";
            path = path + ".pdf";
        }

        Map<String, Object> result = new HashMap();
        Map<String, Object> previewResult = new HashMap();
        String tmpfilePath = null;
        InputStream tempFileStream = null;

        try {
            // The incoming stream is closed in finally whether or not the disk write succeeded. A
            // write failure returns ERROR without any upload.
            tmpfilePath = FileUtil.writeFileToDisk(in, fileName);
            tempFileStream = new FileInputStream(tmpfilePath);
        } catch (Exception e) {
            result = ExceptionUtil.setErrorInfo(Resources.getString("云盘转换流缓存到磁盘中失败:", "AbstractFileService_12", BOS_FILESERVICE_SDK) + e);
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            return previewResult;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.error(e);
            }

        }

        // The uploadCache header marks the upload as a cached preview. For spreadsheets, the id is
        // sent under cacheId, the same key preview reads from the lookup's response headers.
        FileItem fileItem = new FileItem(fileName, path, tempFileStream);
        HashMap headers = new HashMap();
        headers.put("uploadCache", "true");
        if (excelId != null) {
            headers.put("cacheId", excelId);
        }

        // An upload failure is only logged, and the preview is still served from the temp file.
        // Both the item and the first file stream are closed before the file is reopened.
        try {
            try {
                this.upload(fileItem, headers);
            } catch (Exception e) {
                logger.error("Save cache file to FileServer error.", e);
            } finally {
                fileItem.close();
                if (tempFileStream != null) {
                    tempFileStream.close();
                }

            }

            in = new FileInputStream(tmpfilePath);
            // The reopened stream and the temp file path are handed to FileTimeoutUtil.removeFile
            // with a 120000 ms timeout.
            FileTimeoutUtil.removeFile(tmpfilePath, in, 120000L);
            if (excelId != null) {
                result = ExcelPreviewFactory.getExcelPreview().preview(excelId, in);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            } else {
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), in);
            }

            return previewResult;
        } catch (Exception e) {
            result = ExceptionUtil.setErrorInfo(Resources.getString("云盘转换流缓存到磁盘中失败:", "AbstractFileService_12", BOS_FILESERVICE_SDK) + e);
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            return previewResult;
        }
    }

    /**
     * The file server base comes from the dispatcher, and "file/upload.do" is appended with a
     * slash only if the base lacks one. The request fields carry the version, target url, file
     * name and overwrite flag, any extra headers, and the ticket when authentication is needed.
     */
    private String upload(FileItem item, Map<String, String> headers) {
        String httpUrlPrefix = this.fileServerDispatcher.select();
        String httpUploadUrlPrefix = httpUrlPrefix + (httpUrlPrefix.endsWith("/") ? "" : "/") + "file/upload.do";
        Map<String, String> arg = new HashMap();
        arg.put("version", FileServiceVersion.VERSION1.toString());
        arg.put("url", item.getPath());
        arg.put("fileName", item.getFileName());
        arg.put("createNewFileWhenExists", String.valueOf(item.isCreateNewFileWhenExists()));
        if (headers != null) {
            arg.putAll(headers);
        }

        try {
            // A name whose last dot is missing or at index 0 is rejected, so "a.pdf" passes while
            // ".pdf" and "pdf" fail. Names from saveAndPreview always end in ".zip" or ".pdf".
            if (item.getFileName() != null && item.getFileName().lastIndexOf(".") <= 0) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[]{"upload file " + item.getPath() + Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0", BOS_FILESERVICE_SDK)});
            } else {
                if (this.fileService.needAuth()) {
                    arg.put("ticket", this.fileService.getTicket());
                }

                Map<String, String> result = HttpFileClient.sendFile(httpUploadUrlPrefix, this.uploadTimeout * 1000, item.getInputStream(), arg);
                item.close();
                // A null reply from sendFile is reported as a timeout. An empty url with a
                // non-empty description is reported as a failure with that description.
                if (result == null) {
                    throw new KDException(BosErrorCode.uploadFailed, new Object[]{"upload timeout within " + this.uploadTimeout + " seconds" + item.getPath()});
                } else {
                    String url = result.get("url");
                    if (StringUtils.isEmpty(url)) {
                        String description = result.get("description");
                        if (StringUtils.isNotEmpty(description)) {
                            throw new KDException(BosErrorCode.uploadFailed, new Object[]{"upload " + item.getPath() + " failed. description:" + description});
                        }
                    }

                    url = this.fileService.getFileServiceExt().save(url);
                    return url;
                }
            }
        } catch (KDException e) {
            // KDExceptions pass through unchanged, and other exceptions are wrapped as upload
            // failures. The item is also closed in finally.
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{"upload " + item.getPath() + " failed."});
        } finally {
            item.close();
        }
    }

    /**
     * Builds the conversion request, sends it and returns the response body stream, which the
     * caller then owns. It throws a KDException when no host is configured, encoding fails, the
     * request fails, the body is missing or the status is not 200.
     */
    private InputStream yunPanConvert(String path, String fileName, String userAgent, Map<String, String> rs, boolean temp) {
        String previewUrlPrefix = null;
        InputStream in = null;
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);

        try {
            previewUrlPrefix = this.previewServerDispatcher.select();
        } catch (KDException e) {
            throw new KDException(BosErrorCode.previewFailed, BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_0", "访问云盘接口服务的ip没有配置,或是配置的地址不可用"), e);
        }

        Map<String, Object> paramResult = new HashMap();
        // The request URI is the selected conversion host plus "api/officeToPdf?", with a slash
        // inserted only when the host lacks a trailing one.
        StringBuilder uri = (new StringBuilder(previewUrlPrefix)).append(previewUrlPrefix.endsWith("/") ? "" : "/").append("api/officeToPdf?");

        try {
            String fileDownloadUrl = "";
            // With a preview extension, the source is read, passed through the hook and re-saved
            // in the temp cache with the extension's URL timeout, and that URL is encrypted. A
            // temp preview without an extension sends the encoded temp path as it is.
            if (temp) {
                if (isLog()) {
                    logger.info("yunpan temp downLoadUrl=" + path);
                }
                if (PreviewExtFactory.hasPreviewExt()) {
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    InputStream inputStream = cache.getInputStream(path);
                    inputStream = PreviewExtFactory.getPreviewExt().beforePreviewTempFile(path, inputStream);
                    String tempFileUrl = cache.saveAsFullUrl(fileName, inputStream, PreviewExtFactory.getUrlTimeoutSec());
                    fileDownloadUrl = URLEncoder.encode(this.getTempDownloadUrl(tempFileUrl), StandardCharsets.UTF_8.name());
                } else {
                    fileDownloadUrl = URLEncoder.encode(path, StandardCharsets.UTF_8.name());
                }
            } else if (PreviewExtFactory.hasPreviewExt()) {
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                InputStream inputStream = this.fileService.getInputStream(path);
                inputStream = PreviewExtFactory.getPreviewExt().beforePreviewFile(path, inputStream);
                String tempFileUrl = cache.saveAsFullUrl(fileName, inputStream, PreviewExtFactory.getUrlTimeoutSec());
                fileDownloadUrl = URLEncoder.encode(this.getTempDownloadUrl(tempFileUrl), StandardCharsets.UTF_8.name());
            } else {
                // Without an extension, the stored path is encoded, turned into an encrypted
                // attachment download URL and encoded again as a query value.
                fileDownloadUrl = URLEncoder.encode(this.getDownloadUrl(URLEncoder.encode(path, StandardCharsets.UTF_8.name())), StandardCharsets.UTF_8.name());
            }

            // concatUrl returns the completed "uri" and the conversion "id". The id is copied into
            // rs so the caller can name the spreadsheet preview.
            paramResult = ParameterUtil.concatUrl(uri, fileName, ext, fileDownloadUrl);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.previewFailed, new Object[]{BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_1", "filename或download_url encode出错:", new Object[0]) + e});
        }

        uri = (StringBuilder) paramResult.get("uri");
        String id = (String) paramResult.get("id");
        rs.put("id", id);
        CloseableHttpClient client = HttpFileClient.getHttpClient(previewUrlPrefix);
        HttpGet get = new HttpGet(uri.toString());
        // The same timeout in seconds bounds both the connection and socket reads.
        get.setConfig(RequestConfig.custom().setSocketTimeout(this.uploadTimeout * 1000).setConnectTimeout(this.uploadTimeout * 1000).build());
        this.setCookie(get);
        HeaderUtil.setHttpGet(get, userAgent);
        HttpResponse response;
        try {
            response = client.execute(get);
            in = response.getEntity().getContent();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.previewFailed, new Object[]{BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_2", "云盘服务响应失败:", new Object[0]) + e.getMessage()});
        }

        if (in == null) {
            throw new KDException(BosErrorCode.previewFailed, new Object[]{BosRes.get(BOS_FILESERVICE_SDK, "DefaultPreviewServiceImpl_3", "从云盘中未获取到pdf流数据,pdf转换失败:", new Object[0])});
        } else {
            int statusCode = response.getStatusLine().getStatusCode();
            // On a non-200 status the body is logged only when debug logging is on, the stream is
            // closed, and the status is mapped to a message by getErrorMsg.
            if (statusCode != 200) {
                try {
                    if (isLog()) {
                        logger.error("yunpan return msg:" + IOUtils.toString(in, "utf-8"));
                    }

                    in.close();
                } catch (IOException e) {
                    logger.error("logger error info fail");
                }

                throw new KDException(BosErrorCode.previewFailed, new Object[]{this.getErrorMsg(statusCode)});
            } else {
                return in;
            }
        }
    }

    /**
     * Counts bytes in 1024-byte reads and stops as soon as the running total exceeds the limit, so
     * a file exactly at the limit passes. For example, with a limit of 2048, a 2048-byte file
     * gives true and a 2049-byte file gives false. The stream is closed in every case.
     */
    private static boolean checkFileSize(InputStream inputStream, String fileName, Long limitSize) {
        long totalBytesRead = 0L;

        try {
            byte[] buffer = new byte[1024];

            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                totalBytesRead += (long) read;
                if (totalBytesRead > limitSize) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            // Read errors are rethrown unchecked with the file name, and getYunPanCovertRs turns
            // them into an ERROR result.
            throw new RuntimeException("checkFileSize error fileName=" + fileName, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * Sums ZipEntry.getSize, the declared uncompressed size, over the non-directory entries, and
     * returns 0 for a null zip. Used to judge spreadsheet output size before unpacking it.
     */
    public static long totalZipFileSize(ZipFile zipFile) {
        long total = 0L;
        if (zipFile != null) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                if (!ze.isDirectory()) {
                    total += ze.getSize();
                }
            }
        }

        return total;
    }

    /**
     * Copies the converted zip to a temp file, reopens it as a ZipFile and writes a new zip in
     * which every fixed "frSheet" frame name in the HTML pages becomes "frSheet" plus the current
     * millis. Each conversion thus gets its own frame name. The returned stream reads the
     * rewritten zip.
     */
    private static InputStream transferByReplaceContent(InputStream source, String fileName, Map<String, String> detail) {
        String value = SHEET_FRAME_NAME + System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String tempFilePath = FileUtils.checkFileUrl(TEMP_DIR + "/tempExcel" + uuid);
        String targetFilePath = FileUtils.checkFileUrl(TEMP_DIR + "/tempTarget" + uuid);

        OutputStream out;
        try {
            out = new FileOutputStream(targetFilePath);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("transferByReplaceContent error fileName=" + fileName, e);
        }

        // Entry names, HTML text and the tip page all use GBK, so the rewritten text is re-encoded
        // with the same charset it was decoded with.
        ZipOutputStream zos = new ZipOutputStream(out, Charset.forName("GBK"));
        ZipFile zipFile = null;

        try {
            long limitSize = FileServiceConfig.PREVIEW_SIZE_LIMIT_4_EXCEL.getLong();
            // A non-positive configured Excel limit falls back to the default.
            limitSize = limitSize <= 0L ? FileServiceConfig.PREVIEW_SIZE_LIMIT_4_EXCEL.getDefault().longValue() : limitSize;
            File tempFile = new File(tempFilePath);
            // The source copy's path is handed to FileTimeoutUtil.removeFile with no stream and a
            // 120000 ms timeout.
            FileTimeoutUtil.removeFile(tempFilePath, null, 120000L);
            org.apache.commons.io.FileUtils.copyToFile(source, tempFile);
            zipFile = new ZipFile(tempFile);
            long totalSize = totalZipFileSize(zipFile);
            // Oversize output is replaced by a single HTML tip entry. The "tip" suffix added to
            // the shared id is what getYunPanCovertRs checks to skip caching.
            if (totalSize > limitSize) {
                String tipHtml = tipHtml(limitSize, totalSize);
                String id = detail.get("id") + "tip";
                detail.put("id", id);
                zos.putNextEntry(new ZipEntry(detail.get("id") + ".html"));
                zos.write(tipHtml.getBytes(Charset.forName("GBK")));
                zos.closeEntry();
            } else {
                Enumeration e = zipFile.entries();

                while (e.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) e.nextElement();
                    String name = ze.getName();
                    zos.putNextEntry(new ZipEntry(name));
                    InputStream currentFileInputStream = zipFile.getInputStream(ze);
                    String line;
                    // HTML entries are rewritten line by line. Names containing "sheet" change the
                    // window.name check, names containing "tabstrip" change link targets, and all
                    // others change name attributes plus the backslash-escaped target and name
                    // forms. A name containing both "sheet" and "tabstrip" takes the sheet branch.
                    if (name.endsWith(".html") || name.endsWith(".htm")) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(currentFileInputStream, Charset.forName("GBK")));
                        if (name.contains("sheet")) {
                            while ((line = reader.readLine()) != null) {
                                String newLine = line.replace("window.name!=\"frSheet\"", "window.name!=\"" + value + "\"");
                                zos.write(newLine.getBytes(Charset.forName("GBK")));
                                // Each line is written back followed by the platform line
                                // separator, so original line endings are not kept.
                                zos.write(System.getProperty("line.separator").getBytes());
                            }
                        } else if (name.contains("tabstrip")) {
                            while ((line = reader.readLine()) != null) {
                                String newLine = line.replace("target=\"frSheet\"", "target=\"" + value + "\"");
                                zos.write(newLine.getBytes(Charset.forName("GBK")));
                                zos.write(System.getProperty("line.separator").getBytes());
                            }
                        } else {
                            while ((line = reader.readLine()) != null) {
                                String line1 = line.replace("name=\"frSheet\"", "name=\"" + value + "\"");
                                String line2 = line1.replace("target=\\\"frSheet\\\"", "target=\\\"" + value + "\\\"");
                                String line3 = line2.replace("name=\\\"frSheet\\\"", "name=\\\"" + value + "\\\"");
                                zos.write(line3.getBytes(Charset.forName("GBK")));
                                zos.write(System.getProperty("line.separator").getBytes());
                            }
                        }

                        reader.close();
                    } else {
                        // Non-HTML entries are copied unchanged in 8196-byte chunks.
                        byte[] buf = new byte[8196];

                        int size;
                        while ((size = currentFileInputStream.read(buf)) > 0) {
                            zos.write(buf, 0, size);
                        }
                    }

                    zos.closeEntry();
                }
            }

            InputStream in = new FileInputStream(targetFilePath);
            // The result stream and its file path are handed to FileTimeoutUtil.removeFile with a
            // 120000 ms timeout.
            FileTimeoutUtil.removeFile(targetFilePath, in, 120000L);
            return in;
        } catch (Exception e) {
            throw new RuntimeException("transferByReplaceContent error fileName=" + fileName, e);
        } finally {
            // The zip output and the opened ZipFile are closed even on failure, and close errors
            // are ignored.
            try {
                zos.close();
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
            }

        }
    }

    /**
     * Maps the conversion service's status to a localized message. Codes 401, 402, 502 and 503
     * have their own messages, and any other code gets a generic message that includes the code.
     */
    private String getErrorMsg(Integer statusCode) {
        switch (statusCode) {
            case 401:
                return Resources.getString("云盘服务响应401,URL传参错误,请检查sdk代码", "AbstractFileService_7", BOS_FILESERVICE_SDK);
            case 402:
                return Resources.getString("云盘服务响应402,云盘服务下载文档失败", "AbstractFileService_8", BOS_FILESERVICE_SDK);
            case 502:
                return Resources.getString("云盘服务响应502,文件已被加密,无法进行pdf转换,预览失败", "AbstractFileService_9", BOS_FILESERVICE_SDK);
            case 503:
                return Resources.getString("云盘服务响应503,文件转换失败,请查看云盘日志", "AbstractFileService_10", BOS_FILESERVICE_SDK);
            default:
                return Resources.getString("云盘服务响应" + statusCode + ",文件无法进行pdf转换,预览失败", "AbstractFileService_11", BOS_FILESERVICE_SDK);
        }
    }

    /**
     * True only when the system property "yunpan.debug.enable.log" is set to "true". It gates the
     * URL and error body logging.
     */
    private static boolean isLog() {
        return Boolean.getBoolean("yunpan.debug.enable.log");
    }

    /**
     * Builds the notice page shown instead of oversize spreadsheet output. Sizes are shown in
     * megabytes, dividing by 1048576 with two decimals rounded up, so 10485761 bytes shows as
     * 10.01M.
     */
    private static String tipHtml(long limitSize, long totalSize) {
        return "<!DOCTYPE html>\n<html>\n<head>\n    <title>Tips Page</title>\n    <style>\n        body {\n            display: flex;\n            justify-content: center;\n            align-items: center;\n            height: 100vh;\n            margin: 0;\n            background-color: #f7f7f7;\n            font-family: Arial, sans-serif;\n        }\n        \n        .container {\n            max-width: 400px;\n            text-align: center;\n            padding: 20px;\n            background-color: #ffffff;\n            border-radius: 8px;\n            box-shadow: 0 2px 5px rgba(0, 0, 0, 0.1);\n        }\n        \n        h1 {\n            color: #333333;\n            font-size: 24px;\n            margin-bottom: 10px;\n        }\n        \n        p {\n            color: #666666;\n            font-size: 16px;\n            margin-bottom: 20px;\n        }\n        \n        .btn {\n            display: inline-block;\n            padding: 10px 20px;\n            background-color: #007bff;\n            color: #ffffff;\n            text-decoration: none;\n            border-radius: 4px;\n            transition: background-color 0.3s ease;\n        }\n        \n        .btn:hover {\n            background-color: #0056b3;\n        }\n    </style>\n</head>\n<body>\n    <div class=\"container\">\n        <h1>Tips</h1>\n        <p>Exceeded the preview limit, please download to view</p>\n        <p>System Excel content limit is：" + BigDecimal.valueOf(limitSize).divide(BigDecimal.valueOf(1048576L), 2, RoundingMode.UP) + "M</p>\n        <p>Current Excel content size is：" + BigDecimal.valueOf(totalSize).divide(BigDecimal.valueOf(1048576L), 2, RoundingMode.UP) + "M</p>\n    </div>\n</body>\n</html>\n";
    }
}

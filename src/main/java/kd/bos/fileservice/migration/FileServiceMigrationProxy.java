/*
 * Routes each FileService call between a local file server and an object storage service, based on
 * a migration state fixed at construction. Uploads, upload limits and capability queries always go
 * to storage, and upload paths are converted in place first. While migration is in progress, reads
 * try the local service with the raw path and fall back to storage with a path converted by
 * AdaptionUtil.getDownloadPath. Once migration is complete, only storage is used. Deletes, auth
 * and ticket queries that cannot be answered during migration call migrationException, which logs
 * and throws. Batch downloads build a zip by calling this class's own download for each file, so
 * they follow the same routing.
 */
package kd.bos.fileservice.migration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.TempTransResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 迁移的文件服务代理类
 *
 * 上传始终写入存储空间，并进行路径转换
 * 正在迁移：读取时优先使用本地文件服务，不存在时转换路径后读取存储空间
 * 迁移完成：只使用存储空间，并进行路径转换
 */
public class FileServiceMigrationProxy implements FileService {

    private static final Log logger = LogFactory.getLog(FileServiceMigrationProxy.class);
    /**
     * Returned unchanged by _type; no call is routed by it.
     */
    private final FileServiceType fileServiceType;
    //本地服务
    private final FileService fileserverService;
    //存储空间服务
    private final FileService obsService;

    // 迁移的状态
    private final MigrationState migrationState;


    /**
     * Arguments are stored without checks, so a null service or state fails only when a method
     * first uses it.
     */
    public FileServiceMigrationProxy(FileServiceType fileServiceType, MigrationState migrationState,
                                     FileService fileserverService, FileService obsService) {
        this.fileserverService = fileserverService;
        this.obsService = obsService;
        this.fileServiceType = fileServiceType;
        this.migrationState = migrationState;
    }

    @Override
    public String upload(FileItem fileItem) {
        // The path is converted in place on the caller's FileItem, so after the call the caller
        // holds the converted path.
        String path = AdaptionUtil.getUploadPath(fileItem.getPath());
        fileItem.setPath(path);
        return this.obsService.upload(fileItem);
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        // Every item's path is converted before the single batch call, so storage never sees a mix
        // of raw and converted paths.
        for (FileItem fileItem : fileItems) {
            String path = AdaptionUtil.getUploadPath(fileItem.getPath());
            fileItem.setPath(path);
        }
        return obsService.upload(fileItems);
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        // Same in-place path conversion as upload; capacity is passed on unchanged.
        String path = AdaptionUtil.getUploadPath(fileItem.getPath());
        fileItem.setPath(path);
        return obsService.compressPicUpload(fileItem, capacity);
    }

    @Override
    @Deprecated
    public int getMaxUploadSize() {
        // Upload limits and extension lists come from storage alone, since uploads never reach the
        // local service.
        return this.obsService.getMaxUploadSize();
    }

    @Override
    public long maxUploadSize() {
        return this.obsService.maxUploadSize();
    }

    @Override
    public List<String> getAllowExtensions() {
        return this.obsService.getAllowExtensions();
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return this.obsService.getForbiddenExtensions();
    }

    @Override
    public List<String> getFileServerList() {
        // Only storage's servers are reported, even while files are still being served locally.
        return this.obsService.getFileServerList();
    }

    @Override
    public void checkServer(String url) {
        this.obsService.checkServer(url);
    }

    @Override
    public boolean supportTempfile() {
        return this.obsService.supportTempfile();
    }

    @Override
    public boolean supportTempTransToPersist() {
        return this.obsService.supportTempTransToPersist();
    }

    @Override
    public boolean supportRestoreFile() {
        // Restore is reported as unavailable during migration, which matches restoreFiles refusing
        // in that state.
        switch (migrationState) {
            case IN_PROGRESS:
                return false;
            case COMPLETED:
                return true;
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public List<RestoreResult> restoreFiles(List<RestoreParam> restoreParams) {
        switch (migrationState) {
            case IN_PROGRESS:
                // migrationException always throws, so the fall-through into COMPLETED is never
                // reached from here.
                migrationException("restoreFiles");
            case COMPLETED:
                break;
            default:
                logger.error("Unknown the migration state:" + migrationState.getName());
                throw new KDException(BosErrorCode.fileMigrationException,"Unknown the migration state:" + migrationState.getName());
        }
        // Both the current and backup paths of each parameter are converted in place, so the
        // caller's RestoreParam objects hold storage paths after the call.
        restoreParams.forEach(param -> {
            param.setPath(AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(),param.getPath()));
            param.setBackupPath(AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(),param.getBackupPath()));
        });
        return obsService.restoreFiles(restoreParams);
    }

    @Override
    public List<TempTransResult> moveTempFile(List<FileItem> persistFileItems) {
        // Temp items go to storage with their paths as given; no conversion happens here.
        return this.obsService.moveTempFile(persistFileItems);
    }


    @Override
    public void download(String path, OutputStream out, String userAgent) {
        // When both services hold the file, the local copy is read. Only a local miss sends the
        // converted path to storage.
        switch (migrationState) {
            case IN_PROGRESS:
                if (fileserverService.exists(path)) {
                    fileserverService.download(path, out, userAgent);
                } else {
                    // The local check always uses the raw path; only the storage branch converts
                    // it.
                    path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                    obsService.download(path, out, userAgent);
                }
                return;
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                obsService.download(path, out, userAgent);
                return;
        }
        // Reached only for a state other than the two handled cases; it is logged and thrown
        // rather than silently ignored.
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        // Same local-first routing as the OutputStream overload, writing into the servlet response
        // instead.
        switch (migrationState) {
            case IN_PROGRESS:
                if (fileserverService.exists(path)) {
                    fileserverService.download(path, servletResponse, userAgent);
                } else {
                    path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                    obsService.download(path, servletResponse, userAgent);
                }
                return;
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                obsService.download(path, servletResponse, userAgent);
                return;
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        // The result map comes from whichever service answered; the two are never merged.
        switch (migrationState) {
            case IN_PROGRESS:
                if (fileserverService.exists(path)) {
                    return fileserverService.download(path, userAgent, ext);
                }
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.download(path, userAgent, ext);
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.download(path, userAgent, ext);
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }


    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        // header and resHeader pass through unchanged, and the returned stream comes from
        // whichever service answered; closing it is the caller's job.
        switch (migrationState) {
            case IN_PROGRESS:
                if (fileserverService.exists(path)) {
                    return fileserverService.download(path, header, resHeader);
                }
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.download(path, header, resHeader);
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.download(path, header, resHeader);
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }


    @Override
    public InputStream getInputStream(String path) {
        // Same local-first rule; the local existence check runs before any stream is opened.
        switch (migrationState) {
            case IN_PROGRESS:
                if (fileserverService.exists(path)) {
                    return fileserverService.getInputStream(path);
                }
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.getInputStream(path);
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.getInputStream(path);
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zout = null;
        try {
            // The zip entry-name encoding can be overridden with this system property and defaults
            // to UTF-8.
            String encoding = System.getProperty("fileservice.batchdownload.encoding", "UTF-8");
            zout = new ZipOutputStream(out);

            zout.setEncoding(encoding);
            // Top-level files are written before top-level directories, both with an empty prefix
            // so their entries sit at the zip root.
            filesZip(request.getFiles(), zout, userAgent, "");
            dirsZip(request.getDirs(), zout, userAgent, "");

        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the zip writes its central directory, and this runs even after a failed
            // entry; a close failure is only logged.
            if (zout != null) {
                try {
                    zout.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
        // Null arrays and null elements are skipped, so a request without files adds no entries.
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                if (file != null) {
                    simpleFileZip(file, out, userAgent, path);
                }
            }
        }
    }

    private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent,
                               String dir) {
        try {
            String entryName = file.getName();
            // Example: dir "a/b" and name "x.txt" give entry "a/b/x.txt"; at the root dir is ""
            // and the entry is just "x.txt".
            if (!"".equals(dir)) {
                entryName = dir + "/" + entryName;
            }
            ZipEntry entry = new ZipEntry(entryName);
            out.putNextEntry(entry);
            // Goes through this proxy's own download, so each file follows the migration routing
            // and its bytes are written straight into the open entry.
            download(file.getUrl(), out, userAgent);
            out.closeEntry();

        } catch (Exception e) {

            // Any failure, including an unknown-state error, aborts the whole zip and is rethrown
            // as downloadFailed carrying the file URL.
            throw new KDException(e, BosErrorCode.downloadFailed, file.getUrl());
        }
    }

    private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
        // Example: path "" and dir "docs" give prefix "docs"; a subdirectory "img" inside it gets
        // "docs/img". A directory's files are written before its subdirectories.
        String dirName = dir.getName();
        filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirName : path + "/" + dirName);
        dirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirName : path + "/" + dirName);
    }

    private void dirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
        // Recursion depth follows the nesting of directories in the request; a null array adds
        // nothing.
        if (dirs != null) {
            for (BatchDownloadRequest.Dir dir : dirs) {
                simpleDirZip(dir, out, userAgent, path);
            }
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        OutputStream out = null;
        try {
            // batchDownload declares no checked exception, so the catch only sees an IOException
            // from getOutputStream, which is wrapped as downloadFailed.
            out = servletResponse.getOutputStream();
            batchDownload(request, out, userAgent);

        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed);
        } finally {
            // The response stream is closed after the zip has been finished; close errors are only
            // logged.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public long getFileSize(String path) {
        // Size is taken from the local service when the raw path exists there, otherwise from
        // storage with the converted path.
        switch (migrationState) {
            case IN_PROGRESS:
                if (fileserverService.exists(path)) {
                    return fileserverService.getFileSize(path);
                }
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.getFileSize(path);
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.getFileSize(path);
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }


    @Override
    public void delete(String path) {
        // A plain path delete uses the same routing as the FileDeleteItem form, and its returned
        // string is discarded.
        delete(new FileDeleteItem(path));
    }

    @Override
    public String delete(FileDeleteItem fileDeleteItem) {
        // Converted once up front because both branches check or delete the storage path.
        String adaptedPath = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), fileDeleteItem.getPath());
        switch (migrationState) {
            case IN_PROGRESS:
                // If storage already holds the file, the local copy is removed permanently and the
                // item, now carrying the converted path, is deleted through storage, whose result
                // is returned.
                if (this.obsService.exists(adaptedPath)) {
                    this.fileserverService.physicalDelete(fileDeleteItem.getPath());
                    fileDeleteItem.setPath(adaptedPath);
                    return obsService.delete(fileDeleteItem);
                }
                // A file found only locally is not yet in storage, so deleting it is refused with
                // an exception. A file on neither service yields null.
                if (fileserverService.exists(fileDeleteItem.getPath())) {
                    migrationException("delete");
                }
                return null;
            case COMPLETED:
                // The caller's item is changed to hold the converted path.
                fileDeleteItem.setPath(adaptedPath);
                return this.obsService.delete(fileDeleteItem);
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public void physicalDelete(String path) {
        // Computed before the switch because both branches need it.
        String adaptedPath = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
        switch (migrationState) {
            case IN_PROGRESS:
                // The storage copy is deleted before the local one, so if the storage delete
                // throws, the local file stays. A file only found locally is refused; a file on
                // neither service is a silent no-op.
                if (obsService.exists(adaptedPath)) {
                    obsService.physicalDelete(adaptedPath);
                    fileserverService.physicalDelete(path);
                } else {
                    if (fileserverService.exists(path)) {
                        migrationException("physicalDelete");
                    }
                }
                return;
            case COMPLETED:
                obsService.physicalDelete(adaptedPath);
                return;
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public boolean exists(String path) {
        switch (migrationState) {
            case IN_PROGRESS:
                // A local hit returns true without touching storage; only a local miss checks the
                // converted path in storage.
                if (fileserverService.exists(path)) {
                    return true;
                }
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.exists(path);
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.exists(path);
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public FileServiceType _type() {
        return fileServiceType;
    }

    /**
     * Always throws after logging a warning, so nothing after a call to it runs. The method name
     * is included in both messages.
     */
    private void migrationException(String method) {
        logger.warn("The method[" + method + "] cannot be called when the system is migrating files.");
        throw new KDException(BosErrorCode.fileMigrationException, "The method[" + method + "] cannot be called when the system is migrating files.");
    }

    @Override
    public String getTicket() {
        // The migrating supplier never returns normally; the return null exists only to satisfy
        // the Supplier type.
        Supplier<String> migrating = () -> {
            migrationException("getTicket");
            return null;
        };
        Supplier<String> current = obsService::getTicket;
        // MigrationStateControl.fromState receives the state and both suppliers, and the one it
        // returns is invoked at once.
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).get();
    }

    @Override
    public String getPublicKey() {
        Supplier<String> migrating = () -> {
            migrationException("getPublicKey");
            return null;
        };
        Supplier<String> current = obsService::getPublicKey;
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).get();
    }

    @Override
    public boolean needAuth() {
        // The Boolean from the chosen supplier is unboxed on return.
        Supplier<Boolean> migrating = () -> {
            migrationException("needAuth");
            return null;
        };
        Supplier<Boolean> current = obsService::needAuth;
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).get();
    }

    @Override
    public String authUserName() {
        Supplier<String> migrating = () -> {
            migrationException("authUserName");
            return null;
        };
        Supplier<String> current = obsService::authUserName;
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).get();
    }

    @Override
    public String authPassWord() {
        // Credentials come only from storage; during migration the call is refused rather than
        // answered by the local service.
        Supplier<String> migrating = () -> {
            migrationException("authPassWord");
            return null;
        };
        Supplier<String> current = obsService::authPassWord;
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).get();
    }

    @Override
    public String getHttpUrlPrefix() {
        // The URL prefix is also refused during migration, so callers that build direct links must
        // handle the exception.
        Supplier<String> migrating = () -> {
            migrationException("getHttpUrlPrefix");
            return null;
        };
        Supplier<String> current = obsService::getHttpUrlPrefix;
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).get();
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        // The same extension object drives every path conversion in this class, so callers and
        // conversions see storage's settings.
        return this.obsService.getFileServiceExt();
    }

    @Override
    public boolean _existsNopm(String path) {
        // Unlike exists, this variant does not fall back to the local service; it refuses during
        // migration.
        Function<String, Boolean> migrating = s -> {
            migrationException("_existsNopm");
            return null;
        };
        // Converts the path, then checks storage only.
        Function<String, Boolean> current = (s) ->{
            s = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), s);
            return obsService._existsNopm(s);
        };
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).apply(path);
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        // The migrating closure mirrors download: the raw path on the local service first,
        // otherwise the converted path on storage. fileName and userAgent pass through untouched.
        MigrationStateControl.TriFunction<String, String, String, Map<String, Object>> migrating = (s1, s2, s3) -> {
            if (fileserverService.exists(s2)) {
                return fileserverService.preview(s1, s2, s3);
            }
            s2 = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), s2);
            return obsService.preview(s1, s2, s3);
        };
        MigrationStateControl.TriFunction<String, String, String, Map<String, Object>> current = (s1, s2, s3) -> {
            s2 = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), s2);
            return obsService.preview(s1, s2, s3);
        };
        return MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).apply(fileName, path, userAgent);
    }


    @Override
    public void removePreview(String id) {
        // The migrating branch removes preview ids from the local service only, and the current
        // branch from storage only, so an id held by the other service is not touched.
        Consumer<String> migrating = fileserverService::removePreview;
        Consumer<String> current = obsService::removePreview;

        MigrationStateControl.fromState(
                migrationState,
                migrating,
                current
        ).accept(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        // Cached previews go to storage with the path unconverted.
        return this.obsService.previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        switch (migrationState) {
            case IN_PROGRESS:
                // Same local-first routing as download; config passes through unchanged.
                if (fileserverService.exists(path)) {
                    return fileserverService.previewWPS(fileName, path, userAgent, config);
                }
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.previewWPS(fileName, path, userAgent, config);
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                return obsService.previewWPS(fileName, path, userAgent, config);
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        // Sent to storage directly with the raw path, whatever the state.
        return this.obsService.previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {

        switch (migrationState) {
            case IN_PROGRESS:
                // Both services get the same unconverted url, local first. A local failure
                // propagates, and storage is then not cleaned.
                fileserverService.deletePreviewCacheWps(url, config);
                obsService.deletePreviewCacheWps(url, config);
                return;
            case COMPLETED:
                obsService.deletePreviewCacheWps(url, config);
                return;
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        switch (migrationState) {
            case IN_PROGRESS:
                // Only the local delete is guarded; a storage failure still reaches the caller.
                try {
                    fileserverService.deletePreviewWps(path, config);
                } catch (Exception e) {
                    // 本地服务删除失败时忽略，继续删除存储空间中的预览
                }
                // The conversion happens after the local call, so the local service gets the raw
                // path.
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                obsService.deletePreviewWps(path, config);
                return;
            case COMPLETED:
                path = AdaptionUtil.getDownloadPath(obsService.getFileServiceExt(), path);
                obsService.deletePreviewWps(path, config);
                return;
        }
        logger.error("Unknown the migration state:" + migrationState.getName());
        throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());

    }


    private void printPath(String action, String origin, String after) {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // so this logging is off unless the property is set.
        if (Boolean.getBoolean("fileserviceimpl.log.enable")) {
            logger.info(String.format("action: %s, origin: %s, after: %s", action, origin, after));
        }
    }
}

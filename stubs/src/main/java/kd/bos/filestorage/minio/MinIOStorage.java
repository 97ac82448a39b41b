package kd.bos.filestorage.minio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;

/**
 * Stand-in for the host platform's MinIO storage and the object-store server behind it: objects
 * are files in a folder per bucket/container, under the setting "minio.standin.dir" (default:
 * java.io.tmpdir/minio-standin). No ticket and no extension lists.
 */
public class MinIOStorage implements FileStorageService {
    private FileStorageConfig config;

    @Override
    public void setConfig(FileStorageConfig config) {
        this.config = config;
    }

    private File bucket() {
        String container = config.getContainer();
        if (container == null || container.isEmpty()) {
            throw new KDException(BosErrorCode.fileServerNotConfigured, "bucket/container is required");
        }
        File root = new File(System.getProperty("minio.standin.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "minio-standin"));
        return new File(root, container);
    }

    private File object(String path) {
        File bucket = bucket();
        File file = new File(bucket, path.startsWith("/") ? path.substring(1) : path);
        try {
            if (!file.getCanonicalPath().startsWith(bucket.getCanonicalPath() + File.separator)) {
                throw new KDException(BosErrorCode.pathValidationFailed, "Invalid object key: " + path);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.pathValidationFailed, path);
        }
        return file;
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getAllowExtensions() {
        return new ArrayList<>();
    }

    @Override
    public String getTicket() {
        return null;
    }

    @Override
    public String upload(InputStream in, String path, String fileName, boolean createNewFileWhenExists,
            Map<String, String> headers) throws IOException {
        String key = path == null || path.isEmpty() ? fileName : path;
        File file = object(key);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return key;
    }

    @Override
    public InputStream getInputStream(String path, String userAgent) throws IOException {
        File file = object(path);
        if (!file.isFile()) {
            throw new KDException(BosErrorCode.downloadFailed, "Object not exist: " + path);
        }
        return new FileInputStream(file);
    }

    @Override
    public void delete(String path) throws IOException {
        Files.deleteIfExists(object(path).toPath());
    }

    @Override
    public boolean exists(String path) {
        return object(path).isFile();
    }

    @Override
    public void close() {
    }
}

package kd.bos.filestorage.spi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's storage SPI that FileServiceImpl drives.
 */
public interface FileStorageService {

    void setConfig(FileStorageConfig config);

    List<String> getForbiddenExtensions() throws Exception;

    List<String> getAllowExtensions() throws Exception;

    String getTicket() throws Exception;

    /**
     * Stores the stream and answers the path it was stored under.
     */
    String upload(InputStream in, String path, String fileName, boolean createNewFileWhenExists,
            Map<String, String> headers) throws Exception;

    InputStream getInputStream(String path, String userAgent) throws Exception;

    void delete(String path) throws Exception;

    boolean exists(String path) throws Exception;

    void close() throws IOException;

    /**
     * Counts the bytes of the stored file.
     */
    default long getFileSize(String path) throws Exception {
        try (InputStream in = getInputStream(path, null)) {
            long size = 0;
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1;) {
                size += len;
            }
            return size;
        }
    }
}

/*
 * An id is a random UUID without dashes, and fileOf accepts only that 32-hex-digit form, so every
 * id names a file directly in the folder; URLs use the first attachmentServer.url entry before any
 * "||".
 */
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Stand-in for the host platform's temp file cache. Files are kept on disk in the folder of the
 * setting "tempfile.cache.dir" (default: java.io.tmpdir/kd-tempfile-cache), which the file-server
 * stand-in serves at /tempfile/download.do?id=..., so the URL answered here fetches the file.
 */
public class TempFileCache {

    public static File getDir() {
        File dir = new File(System.getProperty("tempfile.cache.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "kd-tempfile-cache"));
        dir.mkdirs();
        return dir;
    }

    /**
     * The file that an id of this cache names.
     */
    public static File fileOf(String id) {
        if (id == null || !id.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("unknown temp file id: " + id);
        }
        return new File(getDir(), id);
    }

    /**
     * Stores the stream under a new id and answers the file server's URL that serves it. The name
     * and the timeout are not kept here.
     */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try (InputStream input = in) {
            Files.copy(input, fileOf(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String server = System.getProperty("attachmentServer.url", "").split("\\|\\|")[0].trim();
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/tempfile/download.do?id=" + id;
    }

    /**
     * Opens the file that a URL of this cache (its "id" parameter) names.
     */
    public InputStream getInputStream(String url) {
        String id = null;
        int index = url.indexOf('?');
        for (String pair : url.substring(index + 1).split("&")) {
            if (pair.startsWith("id=")) {
                id = pair.substring(3);
            }
        }
        try {
            return new FileInputStream(fileOf(id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

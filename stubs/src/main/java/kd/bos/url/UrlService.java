package kd.bos.url;

/**
 * Stand-in for the host platform's URL service: a file's full URL is the attachment file
 * server's own download address for it (the first server of "attachmentServer.url").
 */
public class UrlService {

    /**
     * The path comes URL-encoded, as the file server's download address takes it.
     */
    public String getAttachmentFullUrl(String path) {
        String server = System.getProperty("attachmentServer.url", "").split("\\|\\|")[0].trim();
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + (path.startsWith("/") ? "" : "/") + path;
    }
}

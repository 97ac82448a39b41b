package kd.bos.exception;

/**
 * Stand-in for the host platform's error codes: the ones the file service throws.
 */
public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode createDirectoryFailed = new ErrorCode("bos.createDirectoryFailed", "Create directory failed: {0}");
    public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "Delete failed: {0}");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "Download failed: {0}");
    public static final ErrorCode fileMigrationException = new ErrorCode("bos.fileMigrationException", "File migration error: {0}");
    public static final ErrorCode fileServerNotConfigured = new ErrorCode("bos.fileServerNotConfigured", "File server not configured: {0}");
    public static final ErrorCode fileserviceException = new ErrorCode("bos.fileserviceException", "File service error: {0}");
    public static final ErrorCode getTicketFailed = new ErrorCode("bos.getTicketFailed", "Get ticket failed: {0}");
    public static final ErrorCode pathValidationFailed = new ErrorCode("bos.pathValidationFailed", "Path validation failed: {0}");
    public static final ErrorCode previewFailed = new ErrorCode("bos.previewFailed", "Preview failed: {0}");
    public static final ErrorCode restoreFailed = new ErrorCode("bos.restoreFailed", "Restore failed: {0}");
    public static final ErrorCode uploadExtentionNotAllowed = new ErrorCode("bos.uploadExtentionNotAllowed", "Extension not allowed: {0}");
    public static final ErrorCode uploadFailed = new ErrorCode("bos.uploadFailed", "Upload failed: {0}");
}

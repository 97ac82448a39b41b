package kd.bos.filestorage.spi;

/**
 * Stand-in for the host platform's storage configuration handed to a FileStorageService.
 */
public class FileStorageConfig {
    private final String fileServerHttpUrl;
    private final String authUserName;
    private final String authPassWord;
    private final String container;
    private final String authType;
    private final int uploadTimeout;
    private int maxUploadSize;
    private final boolean previewCacheEnable;
    private final String previewUrl;

    public FileStorageConfig(String fileServerHttpUrl, String authUserName, String authPassWord, String container,
            String authType, int uploadTimeout, int maxUploadSize, boolean previewCacheEnable, String previewUrl) {
        this.fileServerHttpUrl = fileServerHttpUrl;
        this.authUserName = authUserName;
        this.authPassWord = authPassWord;
        this.container = container;
        this.authType = authType;
        this.uploadTimeout = uploadTimeout;
        this.maxUploadSize = maxUploadSize;
        this.previewCacheEnable = previewCacheEnable;
        this.previewUrl = previewUrl;
    }

    public String getFileServerHttpUrl() {
        return fileServerHttpUrl;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getAuthPassWord() {
        return authPassWord;
    }

    public String getContainer() {
        return container;
    }

    public String getAuthType() {
        return authType;
    }

    public int getUploadTimeout() {
        return uploadTimeout;
    }

    public int getMaxUploadSize() {
        return maxUploadSize;
    }

    public void setMaxUploadSize(int maxUploadSize) {
        this.maxUploadSize = maxUploadSize;
    }

    public boolean isPreviewCacheEnable() {
        return previewCacheEnable;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}

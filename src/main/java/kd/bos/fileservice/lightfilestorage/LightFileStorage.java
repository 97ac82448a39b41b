/*
 * Stores uploaded files on local disk under a "filestorage" directory inside the JVM working
 * directory. Upload resolves the caller's path against that root and checks that it stays inside
 * it. It then checks the extension against configured forbidden and allowed lists, copies the
 * stream, and returns the path relative to the root. Reads, existence checks and deletes resolve
 * paths through getAbsolutePath, which accepts a path already under the root or one relative to
 * it, and rejects anything outside. The root and the size limit are set once, in the static
 * initializer, for all instances.
 */
package kd.bos.fileservice.lightfilestorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

public class LightFileStorage implements FileStorageService {

    private FileStorageConfig fileStorageConfig;
    private static String rootPath;
    private static int maxUploadSize;
    private static final String STORAGE_DIR = "filestorage";
    private static final String SEPARATOR = "/";
    private static Log logger = LogFactory.getLog(LightFileStorage.class);
    private static final String DEFAULT_ALLOW_EXTENSION =
            "sm2,html,svg,xmind,jar,rar,zip,jpg,jpeg,gif,png,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tga,tif,wmf,txt,pdf,doc,docx,xls,xlsx,ppt,pptx,mkv,mp4,ai,avi,flv,rmvb,p12,cer,pem,crt,pfx,rft,dat,key,msg,cad,btw,wps,et,prn,ico,dwg,mod,csv,rtf,dps,vsd,bmp,cur,wmv,swf,wav,mpeg,aif,mdi,mpg,ttf,ttc,jmx,process,scheme,ks,dts,json,ofd,properties,xlsm,xml,otf,kdrle,sql,docm,mpp,ipkg,vr,yaml,mp3,webm,keystore,jks,data,lic,lrmx";
    private static final String ALLOW_EXTENSION_KEY = "lightStorage.allowExtension";
    private static final String FORBIDDEN_EXTENSION_KEY = "lightStorage.forbiddenExtension";

    static {
        String userDir = System.getProperty("user.dir");
        String path = userDir + File.separator + STORAGE_DIR;
        rootPath = FilenameUtils.normalize(path);
        // The limit comes from the attachmentServer.maxFileSize property, defaulting to 52428800
        // bytes (50 × 1024 × 1024). It is capped at Integer.MAX_VALUE before the int cast, so
        // 3000000000 becomes 2147483647 instead of wrapping negative. A non-numeric value throws
        // during class initialization.
        maxUploadSize = (int) Math.min(Integer.MAX_VALUE, Long.parseLong(System.getProperty("attachmentServer.maxFileSize", "52428800")));
    }

    @Override
    public void setConfig(FileStorageConfig fileStorageConfig) {
        this.fileStorageConfig = fileStorageConfig;
        // Replaces whatever upload limit the supplied config carried with the static one, so the
        // config must not be null.
        this.fileStorageConfig.setMaxUploadSize(maxUploadSize);
    }

    @Override
    public List<String> getForbiddenExtensions() throws Exception {
        // Read from configuration on every call, so a changed setting applies to the next upload;
        // with the key unset the list is empty and nothing is forbidden.
        return new ArrayList<>(Arrays.asList(StringUtils.split(ConfigurationUtil.getString(FORBIDDEN_EXTENSION_KEY, ""), true, ',')));
    }

    @Override
    public List<String> getAllowExtensions() throws Exception {
        // Falls back to DEFAULT_ALLOW_EXTENSION only when the key is unset.
        return new ArrayList<>(Arrays.asList(StringUtils.split(ConfigurationUtil.getString(ALLOW_EXTENSION_KEY, DEFAULT_ALLOW_EXTENSION), true, ',')));
    }

    @Override
    public String getTicket() throws Exception {
        return null;
    }

    @Override
    public String upload(InputStream inputStream, String path, String fileName, final boolean isCreateNewFileWhenExists, final Map<String, String> headers) throws Exception {
        String filePath = createFilePath(path, fileName);
        if (!isPathValid(filePath)) {
            throw new KDException(BosErrorCode.pathValidationFailed, "Invalid file path: " + path);
        }
        // The extension is checked before the output stream is opened, so a rejected upload writes
        // no file.
        this.checkExtension(filePath);
        // FileOutputStream truncates any existing file at filePath and writes over it.
        try (FileOutputStream fos = new FileOutputStream(filePath); BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            byte[] writeByte = new byte[8192];
            int len;
            while ((len = inputStream.read(writeByte)) != -1) {
                bos.write(writeByte, 0, len);
            }
            bos.flush();
        }
        // filePath always begins with rootPath plus "/", so this strips that prefix; with root
        // /app/filestorage and path "a/b.txt" the result is "a/b.txt", which getAbsolutePath
        // accepts later.
        return filePath.substring(rootPath.length() + 1);
    }

    @Override
    public InputStream getInputStream(String path, String userAgent) throws Exception {
        String absolutePath = this.getAbsolutePath(path);
        File file = new File(absolutePath);
        if (!file.exists()) {
            throw new KDException(BosErrorCode.downloadFailed, "File not exist: " + path);
        }
        // The caller owns the returned stream and must close it.
        return new FileInputStream(file);
    }

    /**
     * No existence check here: a missing file surfaces as FileNotFoundException from the
     * FileInputStream. The target stream is flushed but left open for the caller.
     */
    public void download(String path, OutputStream out, String userAgent) throws Exception {
        String absolutePath = this.getAbsolutePath(path);
        try (FileInputStream fis = new FileInputStream(absolutePath); BufferedInputStream bis = new BufferedInputStream(fis)) {
            byte[] writeByte = new byte[8192];
            int len;
            while ((len = bis.read(writeByte)) != -1) {
                out.write(writeByte, 0, len);
            }
            out.flush();
        }
    }

    @Override
    public void delete(String path) throws Exception {
        String absolutePath = this.getAbsolutePath(path);
        File file = new File(absolutePath);
        // After a successful delete the whole tree from the root is swept, not just the file's own
        // parent.
        if (file.delete()) {
            File rootFile = new File(rootPath);
            deleteEmptyDir(rootFile);
        } else {
            // A failed or missing file is only logged; the caller gets no exception.
            logger.error("Delete file fail :" + absolutePath);
        }
    }

    @Override
    public boolean exists(String path) throws Exception {
        String absolutePath = this.getAbsolutePath(path);
        File file = new File(absolutePath);
        return file.exists();
    }

    @Override
    public void close() throws IOException {
    }

    // Recursively tries to delete directories; only empty ones can actually be removed.
    private static void deleteEmptyDir(File dir) {
        if (!dir.exists()) {
            return;
        }
        if (dir.isFile()) {
            return;
        }
        // Children are visited first so a directory emptied by the recursion can be removed on its
        // own delete attempt.
        for (File file : dir.listFiles()) {
            deleteEmptyDir(file);
        }
        // Every non-empty directory, the root included, fails here and logs an error; an empty
        // root is removed too.
        if (!dir.delete()) {
            logger.error("delete dir fail");
        }
    }

    /**
     * When targetPath is given, fileName is ignored and targetPath names the file itself. For
     * "\\docs\\a.txt" the backslashes become "/", the leading "/" is dropped, filePath is
     * root/docs/a.txt and root/docs is created. Without a "/" past position zero, saveDir is empty
     * and only the root is ensured.
     */
    private String createFilePath(String targetPath, String fileName) {
        String saveRootPath = rootPath;
        String filePath = saveRootPath;
        if (StringUtils.isNotEmpty(targetPath)) {
            targetPath = targetPath.replaceAll("\\\\", SEPARATOR);
            if (targetPath.startsWith(SEPARATOR)) {
                targetPath = targetPath.substring(1);
            }
            filePath = filePath + SEPARATOR + targetPath;
            String saveDir;
            int index = targetPath.lastIndexOf(SEPARATOR);
            if (index > 0) {
                saveDir = targetPath.substring(0, index);
            } else {
                saveDir = "";
            }
            saveRootPath = saveRootPath + SEPARATOR + saveDir;
        } else {
            filePath = filePath + SEPARATOR + fileName;
        }
        File dir = new File(saveRootPath);
        // A path that leaves the root gets no directories; upload then rejects it.
        if (!dir.exists() && isPathValid(filePath)) {
            dir.mkdirs();
        }
        return filePath;
    }

    /**
     * Converts separators to the platform's; on a platform whose separator is neither, it returns
     * an empty string.
     */
    private String formatPath(String path) {
        String format = "";
        if ("\\".equals(File.separator)) {
            format = path.replaceAll("/", "\\\\");
        }
        if ("/".equals(File.separator)) {
            format = path.replaceAll("\\\\", "/");
        }
        return format;
    }

    private String getAbsolutePath(String path) {
        String absolutePath;
        // A path already under the root is used as is; anything else is treated as relative to the
        // root and must still land inside it after joining.
        if (this.isPathValid(path)) {
            absolutePath = this.formatPath(path);
        } else {
            absolutePath = rootPath + File.separator + path;
            absolutePath = this.formatPath(absolutePath);
            if (!isPathValid(absolutePath)) {
                throw new KDException(BosErrorCode.pathValidationFailed, "Invalid file path: " + path);
            }
        }
        return absolutePath;
    }

    private boolean isPathValid(String path) {
        // normalize collapses "." and ".." segments and returns null when ".." climbs above the
        // start, as in "../x", which the emptiness check then rejects.
        path = FilenameUtils.normalize(path);
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File root = new File(rootPath);
        String filePath = file.getAbsolutePath();
        String rootAbsolutePath = root.getAbsolutePath();
        // The path must be the root itself or lie inside it, not in a sibling sharing the prefix.
        return filePath.equals(rootAbsolutePath) || filePath.startsWith(rootAbsolutePath + File.separator);
    }

    private void checkExtension(String path) throws Exception {
        String extension = "";
        String fileName = path;
        int index;
        // Only "/" is searched, which works because createFilePath joins with "/".
        if ((index = path.lastIndexOf(SEPARATOR)) != -1) {
            fileName = path.substring(index + 1);
        }
        if (StringUtils.isNotEmpty(fileName)) {
            extension = fileName;
            // With no dot the whole file name is compared, so a file named "pdf" passes as
            // extension "pdf"; "report.PDF" yields "PDF", which matches "pdf" because comparisons
            // ignore case.
            int dotIndex = extension.lastIndexOf(".");
            if (dotIndex >= 0) {
                extension = fileName.substring(dotIndex + 1);
            }
        }
        List<String> forbiddenExts = this.getForbiddenExtensions();
        List<String> allowExts = this.getAllowExtensions();
        // Forbidden entries are checked first, so an extension on both lists is rejected.
        if (forbiddenExts != null && !forbiddenExts.isEmpty()) {
            for (String forbiddenExt : forbiddenExts) {
                if (forbiddenExt.equalsIgnoreCase(extension)) {
                    throw new KDException(BosErrorCode.uploadExtentionNotAllowed, "Current file extenstion is forbidden. ext:'" + extension + "'");
                }
            }
        }
        // An empty allowed list places no limit beyond the forbidden list.
        if (allowExts == null || allowExts.isEmpty()) {
            return;
        }
        boolean isAllowExt = false;
        for (String allowExt : allowExts) {
            if (allowExt.equalsIgnoreCase(extension)) {
                isAllowExt = true;
                break;
            }
        }

        if (!isAllowExt) {
            throw new KDException(BosErrorCode.uploadExtentionNotAllowed, "Current file extenstion is forbidden. ext:'" + extension + "'");
        }
    }
}

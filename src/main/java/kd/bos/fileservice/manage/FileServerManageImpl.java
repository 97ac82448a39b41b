/*
 * Manages one kind of file server by calling its HTTP management endpoints and turning the JSON
 * replies into result objects. The constructor picks the FileService for the given type, and every
 * request reads that service's URL prefix and, when it needs authorization, its ticket, which is
 * sent as a cookie. Each public query goes through executeHttpGetRequest or
 * executeHttpPostRequest, which hand back the status code and body. A status other than 200
 * becomes a KDException carrying the body, and getDataStr pulls out the "data" field.
 * getFileServerMsgInfo combines local deployment checks, a server version check and the scan depth
 * into one status object.
 */
package kd.bos.fileservice.manage;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.impl.FileServiceVersion;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 文件服务管理实现类
 */
public class FileServerManageImpl implements FileServerManage {
    /**
     * Header name used by every setCookie overload, whose value has the form "ticket=" followed by
     * the service ticket.
     */
    private static final String COOKIE = "Cookie";
    /**
     * ERROR, STATUS, DESCRIPTION and DATA are the status value and keys that getDataStr reads from
     * each reply's JSON object.
     */
    private static final String ERROR = "error";
    /**
     * One charset serves both for URL-encoding GET parameter values and for decoding every
     * response body.
     */
    private static final String UTF_8 = "utf-8";
    private static final String STATUS = "status";
    private static final String DESCRIPTION = "description";
    public static final String DATA = "data";
    private static Log logger = LogFactory.getLog(FileServerManageImpl.class);
    /**
     * Fixed at construction; isDefaultFileStorage uses it to decide which default-storage check
     * applies.
     */
    private FileServiceType fileServiceType;
    /**
     * Supplies the URL prefix, needAuth flag and ticket for every request, so all calls from one
     * instance go to the same server.
     */
    private FileService fileService;
    // 常见的路径穿越方式
    static Set<String> traversalPatterns = new HashSet<>(Arrays.asList("..", "%2e%2e", "%252e%252e", "..%2f", "..%5c", "%2e%2e/", "%2e%2e\\"));

    /**
     * Only ATTACHMENT, IMAGE and ERECEIPT get a service; LIGHT and TEMP_FILE reach the else branch
     * and throw KDException.
     */
    public FileServerManageImpl(FileServiceType fileServiceType) {
        this.fileServiceType = fileServiceType;
        if (FileServiceType.ATTACHMENT == fileServiceType) {
            fileService = FileServiceFactory.getAttachmentFileService();
        } else if (FileServiceType.IMAGE == fileServiceType) {
            fileService = FileServiceFactory.getImageFileService();
        } else if (FileServiceType.ERECEIPT == fileServiceType) {// 电子回单
            fileService = FileServiceFactory.getEreceiptService();
        } else {
            throw new KDException(BosErrorCode.bOS, "unsupported fileServiceType:" + fileServiceType.toString());
        }
    }

    @Override
    public FileServerMsgInfo getFileServerMsgInfo() {
        boolean isAvailable = true;
        String availableMsg = Resources.getString("文件服务器正常运行中！", "FileServerManageImpl_3");
        // Stays VERSION1 in the result whenever the version request is skipped or throws.
        FileServiceVersion fileServiceVersion = FileServiceVersion.VERSION1;
        // The else-if means a lightweight deployment reports only its own message, even if the
        // storage is also custom.
        if (Instance.isLightWeightDeploy()) {
            isAvailable = false;
            availableMsg = Resources.getString("轻量级环境不支持附件管理服务！", "FileServerManageImpl_0");
        } else if (!isDefaultFileStorage()) {
            isAvailable = false;
            availableMsg = Resources.getString("二开自定义文件存储不支持附件管理服务！", "FileServerManageImpl_1");
        }

        // The version check runs only while the service is still available, so an earlier
        // check's message is kept. If the version is too low, or the call throws, its message is used.
        if (isAvailable) {
            try {
                fileServiceVersion = getFileServerVersion();
                // A negative myCompareTo means the server is older than VERSION5; a server
                // answering 404 for the version call yields VERSION1 and so fails here.
                if (fileServiceVersion.myCompareTo(FileServiceVersion.VERSION5) < 0) {
                    isAvailable = false;
                    availableMsg = String.format(Resources.getString("服务端版本过低，请升级文件服务器到%s版本以上！",
                            "FileServerManageImpl_2"), FileServiceVersion.VERSION5);
                }
            } catch (Exception e) {
                isAvailable = false;
                availableMsg = e.getMessage();
                logger.error(e);
            }
        }
        FileServerMsgInfo fileServerMsgInfo = new FileServerMsgInfo();
        fileServerMsgInfo.setAvailable(isAvailable);
        fileServerMsgInfo.setFileServiceVersion(fileServiceVersion);
        fileServerMsgInfo.setAvailableMsg(availableMsg);
        // Issues its own request even when the server was found unavailable;
        // getMaxDirectoryScanDepth swallows every error and falls back to 5, so this line cannot
        // stop the result from being built.
        fileServerMsgInfo.setMaxDirectoryScanDepth(getMaxDirectoryScanDepth());
        return fileServerMsgInfo;
    }

    @Override
    public List<DiskUrlInfo> getDiskUrlInfoList(boolean withSpaceMsg) throws IOException {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("withSpaceMsg", withSpaceMsg);
        ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getDiskUrlInfos.do", paramsMap, HttpFileClient.getReadTimeout());
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        String data = getDataStr(respStr);
        // Callers get an empty list, never null, when the reply has no data.
        List<DiskUrlInfo> diskUrlInfoList = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(data)) {
            diskUrlInfoList = (List<DiskUrlInfo>) JSONUtils.cast(data, true, List.class, DiskUrlInfo.class);
        }
        return diskUrlInfoList;
    }

    @Override
    public String getFileMsgTreeJsonData(String diskUrl, int depth) {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("diskUrl", diskUrl);
        paramsMap.put("depth", depth);
        // read超时设置为60000
        ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getFileMsgInfoTree.do", paramsMap, 60000);
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        return getDataStr(respStr);
    }

    @Override
    public FileMsgInfo getFileMsgInfo(String diskUrl, String filePath) throws IOException {
        // A null filePath skips validation and is still put into the map, so executeHttpGetRequest
        // sends it as the literal text "null".
        if (filePath != null && !validateFilePath(filePath)) {
            throw new KDException(BosErrorCode.fileserviceException, "Illegal filePath");
        }
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("diskUrl", diskUrl);
        paramsMap.put("filePath", filePath);
        ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getFileMsgInfo.do", paramsMap, 60000);
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        String data = getDataStr(respStr);
        // Stays null when the reply carries no data, so callers must handle a null result.
        FileMsgInfo fileMsgInfo = null;
        if (StringUtils.isNotEmpty(data)) {
            fileMsgInfo = (FileMsgInfo) JSONUtils.cast(data, true, FileMsgInfo.class);
        }
        return fileMsgInfo;
    }

    @Override
    public List<FileMsgInfo> getChildrenFileMsgInfoList(String diskUrl, String filePath) throws IOException {
        // Unlike getFileMsgInfo, a null or empty path is rejected here before any request is sent.
        if (StringUtils.isEmpty(filePath) || !validateFilePath(filePath)) {
            throw new KDException(BosErrorCode.fileserviceException, "Illegal filePath");
        }
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("diskUrl", diskUrl);
        paramsMap.put("filePath", filePath);
        ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getChildrenFileMsgInfos.do", paramsMap, 60000);
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        String data = getDataStr(respStr);
        List<FileMsgInfo> fileMsgInfoList = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(data)) {
            fileMsgInfoList = (List<FileMsgInfo>) JSONUtils.cast(data, true, List.class, FileMsgInfo.class);
        }
        return fileMsgInfoList;
    }

    /**
     * Plain substring matching against traversalPatterns, so besides "a/../b" any name with two
     * dots in a row, such as "report..txt", also returns false.
     */
    private boolean validateFilePath(String filePath) {
        for (String traversalPattern : traversalPatterns) {
            if (filePath.contains(traversalPattern)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<FileMsgInfo> getMatchFileMsgInfoList(String diskUrl, String matchRules, int depth) throws IOException {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("diskUrl", diskUrl);
        paramsMap.put("matchRules", matchRules);
        paramsMap.put("depth", depth);
        // read超时设置为120000
        ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getMatchFileMsgInfos.do", paramsMap, 120000);
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        String data = getDataStr(respStr);
        List<FileMsgInfo> fileMsgInfoList = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(data)) {
            fileMsgInfoList = (List<FileMsgInfo>) JSONUtils.cast(data, true, List.class, FileMsgInfo.class);
        }
        return fileMsgInfoList;
    }

    @Override
    public String buildCopyScript(String diskUrl, String targetDiskUrl, String... filePaths) {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("diskUrl", diskUrl);
        paramsMap.put("targetDiskUrl", targetDiskUrl);
        paramsMap.put("filePaths", buildParamOfFilePaths(filePaths));
        // read超时设置为120000
        ResponseInfo responseInfo = executeHttpPostRequest("/fileServerManage/buildCopyScript.do", paramsMap, 120000);
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        return getDataStr(respStr);
    }

    @Override
    public String buildRmScript(String diskUrl, String... filePaths) {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("diskUrl", diskUrl);
        paramsMap.put("filePaths", buildParamOfFilePaths(filePaths));
        // read超时设置为120000
        ResponseInfo responseInfo = executeHttpPostRequest("/fileServerManage/buildRmScript.do", paramsMap, 120000);
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        return getDataStr(respStr);
    }

    /**
     * Joins the paths with commas and no escaping or trimming: {"a/b", "c"} gives "a/b,c", one
     * path gives it unchanged, and no paths give "".
     */
    private String buildParamOfFilePaths(String... filePaths) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filePaths.length; i++) {
            sb.append(filePaths[i]);
            if (i != filePaths.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Any failure falls back to a depth of 5, including a non-200 status, an error reply, a
     * network failure or data that is not an integer (NumberFormatException is caught too).
     */
    private int getMaxDirectoryScanDepth() {
        try {
            ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getMaxDirectoryScanDepth.do", null, HttpFileClient.getReadTimeout());
            String respStr = responseInfo.getResponseStr();
            int statusCode = responseInfo.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new KDException(BosErrorCode.fileserviceException, respStr);
            }
            String data = getDataStr(respStr);
            if (StringUtils.isNotEmpty(data)) {
                return Integer.parseInt(data);
            } else {
                // A reply without data also means the default depth of 5.
                return 5;
            }
        } catch (Exception e) {
            logger.error(e);
            return 5;
        }
    }

    /**
     * Throws for any status except 200 and 404, so callers must catch it; getFileServerMsgInfo
     * turns that exception into an unavailable status.
     */
    private FileServiceVersion getFileServerVersion() {
        ResponseInfo responseInfo = executeHttpGetRequest("/fileServerManage/getVersion.do", null, HttpFileClient.getReadTimeout());
        String respStr = responseInfo.getResponseStr();
        int statusCode = responseInfo.getStatusCode();
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            // 如果是404的错误代码，就认为是当前版本还没有添加版本，直接返回1版本
            return FileServiceVersion.VERSION1;
        }
        if (statusCode != HttpStatus.SC_OK) {
            throw new KDException(BosErrorCode.fileserviceException, respStr);
        }
        String data = getDataStr(respStr);
        if (StringUtils.isNotEmpty(data)) {
            return FileServiceVersion.getValueOf(data);
        }
        // A 200 reply without data is treated like an unversioned server.
        return FileServiceVersion.VERSION1;
    }

    /**
     * Returns null when the body cannot be resolved into a map. A reply with status "error" throws
     * only when its description is non-empty; with an empty description it falls through and
     * returns whatever data holds, possibly null.
     */
    private String getDataStr(String respStr) {
        // 响应格式：{"status":"...","description":"...","data":"..."}
        Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
        if (responseMap != null) {
            if (ERROR.equals(responseMap.get(STATUS))) {
                String description = responseMap.get(DESCRIPTION);
                if (!StringUtils.isEmpty(description)) {
                    throw new KDException(BosErrorCode.fileserviceException, description);
                }
            }
            return responseMap.get(DATA);
        }
        return null;
    }

    /**
     * Returns the status and body for every HTTP status and leaves the judging to the caller.
     * KDException passes through unchanged, any other exception is wrapped, and the client and
     * response are closed in finally on every path.
     */
    private ResponseInfo executeHttpPostRequest(String requestPath, Map<String, Object> paramMap, int readTimeOut) {
        String httpUrlPrefix = fileService.getHttpUrlPrefix();
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try {
            // The client is obtained with the prefix as configured, before the trailing slash is
            // removed below.
            client = HttpFileClient.getHttpClient(readTimeOut, httpUrlPrefix);
            StringBuilder uri = new StringBuilder();
            //去掉host末尾的斜杠
            if (httpUrlPrefix.endsWith("/")) {
                httpUrlPrefix = httpUrlPrefix.substring(0, httpUrlPrefix.length() - 1);
            }
            uri.append(httpUrlPrefix);
            if (!requestPath.startsWith("/")) {
                requestPath = "/" + requestPath;
            }
            uri.append(requestPath);
            HttpPost httpPost = new HttpPost(uri.toString());
            setCookie(httpPost);
            // The whole parameter map is serialized as one JSON object and sent as the request
            // body.
            StringEntity params = new StringEntity(JSONUtils.toString(paramMap), ContentType.APPLICATION_JSON);
            httpPost.setEntity(params);
            response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity resEntity = response.getEntity();
            // The body is read even for error statuses, so callers can put the server's text into
            // their exception.
            String respStr = EntityUtils.toString(resEntity, UTF_8);
            return new ResponseInfo(statusCode, respStr);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fileserviceException);
        } finally {
            HttpFileClient.closeClientAndResponse(client, response);
        }
    }

    /**
     * Same flow as executeHttpPostRequest, except that the parameters are encoded into the query
     * string instead of a body.
     */
    private ResponseInfo executeHttpGetRequest(String requestPath, Map<String, Object> paramMap, int readTimeOut) {
        String httpUrlPrefix = fileService.getHttpUrlPrefix();
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try {
            StringBuilder uri = new StringBuilder();
            client = HttpFileClient.getHttpClient(readTimeOut, httpUrlPrefix);
            //去掉host末尾的斜杠
            if (httpUrlPrefix.endsWith("/")) {
                httpUrlPrefix = httpUrlPrefix.substring(0, httpUrlPrefix.length() - 1);
            }
            uri.append(httpUrlPrefix);
            if (!requestPath.startsWith("/")) {
                requestPath = "/" + requestPath;
            }
            uri.append(requestPath);
            // A null or empty map adds no query string, which is how the version and scan-depth
            // requests are sent.
            if (paramMap != null && !paramMap.isEmpty()) {
                int size = 0;
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    // The first entry gets "?" and later ones "&"; HashMap order decides the
                    // sequence, so {diskUrl=d, depth=3} can come out as "?diskUrl=d&depth=3" or
                    // "?depth=3&diskUrl=d".
                    if (size == 0) {
                        uri.append("?");
                    } else {
                        uri.append("&");
                    }
                    // Only the value is encoded, in form encoding, so a space becomes "+" and "/"
                    // becomes "%2F"; the key is appended as is.
                    uri.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), UTF_8));
                    size++;
                }
            }
            HttpGet get = new HttpGet();
            setCookie(get);
            get.setURI(new URI(uri.toString()));
            response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity resEntity = response.getEntity();
            String respStr = EntityUtils.toString(resEntity, UTF_8);
            return new ResponseInfo(statusCode, respStr);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fileserviceException);
        } finally {
            HttpFileClient.closeClientAndResponse(client, response);
        }
    }

    /**
     * 判断当前文件服务器是否默认文件服务器， 如果是二开引入自定义的文件存储实现，不支持新文件服务相关操作
     *
     * @return true：是默认文件服务器，false：非默认文件文件服务器
     */
    private boolean isDefaultFileStorage() {
        // Each check applies only to its own type, so a type with no matching check returns true.
        if (FileServiceType.ATTACHMENT == fileServiceType && !FileServiceFactory.isDefaultAttachmentFileStorageClass()) {
            return false;
        }
        if (FileServiceType.IMAGE == fileServiceType && !FileServiceFactory.isDefaultImageFileStorageClass()) {
            return false;
        }
        if (FileServiceType.ERECEIPT == fileServiceType && !FileServiceFactory.isDefaultEreceiptFileStorageClass()) {
            return false;
        }
        return true;
    }

    /**
     * 设置http请求头
     */
    private void setCookie(HttpGet get) {
        //如果有授权，则添加授权
        if (fileService.needAuth()) {
            // getTicket is called on every request, and the header is added only when needAuth is
            // true.
            String ticket = fileService.getTicket();
            get.addHeader(COOKIE, "ticket=" + ticket);
        }
    }

    /**
     * Same cookie logic as the HttpGet overload, applied to POST requests.
     */
    private void setCookie(HttpPost httpPost) {
        //如果有授权，则添加授权
        if (fileService.needAuth()) {
            String ticket = fileService.getTicket();
            httpPost.addHeader(COOKIE, "ticket=" + ticket);
        }
    }

    /**
     * Writes the cookie into a header map instead of a request; a null map or a service without
     * auth leaves nothing set.
     */
    private void setCookie(Map<String, String> header) {
        if (header != null && fileService.needAuth()) {
            String ticket = fileService.getTicket();
            header.put(COOKIE, "ticket=" + ticket);
        }
    }

    /**
     * Immutable pair of status code and raw body, so each caller can branch on the status itself,
     * as getFileServerVersion does for 404.
     */
    private static class ResponseInfo {
        private int statusCode;
        private String responseStr;

        public ResponseInfo(int statusCode, String responseStr) {
            this.statusCode = statusCode;
            this.responseStr = responseStr;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getResponseStr() {
            return responseStr;
        }
    }
}

/*
 * handle marks each request handled, checks the ticket when a user was given, and passes the path
 * to route, which dispatches the fixed paths, sends /fileServerManage/ paths to a new
 * FileServerManageStub and treats any other path as a download. Tickets are random UUIDs kept in a
 * concurrent set for the life of the instance and never removed; a request's ticket comes from its
 * ticket cookie, or else from the ticket parameter. Every storage path goes through file, which
 * canonicalizes it against the root and refuses both the root itself and anything outside it.
 * Upload, temp-to-persist and restore all write through store. An upload with uploadCache records
 * its cacheId under .cache-meta, and download reads it back as the cacheId header when a preview
 * request finds its cached file. Any exception in a call answers 500 with the exception text, and
 * the RSA public key is generated once per instance, with only its encoded public half served.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Stand-in for the separate file server: a loopback HTTP server that keeps files in a folder and
 * answers every call the client classes make, in their {status, description, data} JSON. It runs
 * on Jetty rather than the JDK server because the client reads headers such as "isFileExist" by
 * their exact case, which the JDK server does not keep.
 * <p>
 * Settings (system properties, read per call): fileserver.stub.allowExtensions (comma list, empty
 * allows all), fileserver.stub.forbiddenExtensions (default exe,bat,cmd,sh), fileserver.stub.version
 * (default 5), fileserver.stub.maxScanDepth (default 5). Started with a user and password, every call
 * but "/", getTicket and getPublicKey needs a ticket from getTicket.
 */
public class FileServerStub extends AbstractHandler {
    private static final String META_DIR = ".cache-meta";
    private final File root;
    private final String user;
    private final String password;
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    private final String publicKey;

    public FileServerStub(File root, String user, String password) throws Exception {
        this.root = root.getCanonicalFile();
        this.user = user;
        this.password = password;
        this.root.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    }

    /**
     * Starts on the loopback port (0 picks a free one) and answers the port.
     */
    public int start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(this);
        server.start();
        return connector.getLocalPort();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        baseRequest.setHandled(true);
        String path = request.getRequestURI();
        try {
            if (user != null && !"/".equals(path) && !path.equals("/login/getTicket.do")
                    && !path.equals("/auth/getPublicKey.do") && !tickets.contains(ticketOf(request))) {
                reply(response, error("invalid ticket"));
            } else {
                route(path, request, response);
            }
        } catch (Exception e) {
            response.setStatus(500);
            response.getOutputStream().write(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(String path, HttpServletRequest request, HttpServletResponse response) throws Exception {
        switch (path) {
            case "/":
                reply(response, ok("file server stand-in"));
                break;
            case "/login/getTicket.do":
                getTicket(request, response);
                break;
            case "/auth/getPublicKey.do":
                reply(response, ok(publicKey));
                break;
            case "/file/upload.do":
                upload(request, response);
                break;
            case "/file/exists.do":
                reply(response, ok(String.valueOf(file(request.getParameter("path")).isFile())));
                break;
            case "/file/getFileSize.do":
                File sized = file(request.getParameter("path"));
                reply(response, sized.isFile() ? ok(String.valueOf(sized.length())) : error("file not found"));
                break;
            case "/file/remove.do":
                Files.deleteIfExists(file(request.getParameter("path")).toPath());
                reply(response, ok(null));
                break;
            case "/file/getAllowExtensions.do":
                reply(response, ok(System.getProperty("fileserver.stub.allowExtensions", "")));
                break;
            case "/file/getForbiddenExtensions.do":
                reply(response, ok(forbiddenExtensions()));
                break;
            case "/tempfile/isSupported.do":
            case "/tempfile/isSupportTempTransToPersist.do":
            case "/recycle/isSupported.do":
                reply(response, ok("true"));
                break;
            case "/tempfile/download.do":
                sendFile(TempFileCache.fileOf(request.getParameter("id")), response);
                break;
            case "/file/transferTempToPersist.do":
                transferTempToPersist(request, response);
                break;
            case "/recycle/restoreFiles.do":
                restoreFiles(request, response);
                break;
            default:
                if (path.startsWith("/fileServerManage/")) {
                    new FileServerManageStub(root).handle(path, request, response);
                } else {
                    download(path, request, response);
                }
        }
    }

    private void getTicket(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> cookies = cookies(request);
        if (user == null || !user.equals(cookies.get("userName")) || !password.equals(cookies.get("passWord"))) {
            reply(response, error("wrong user name or password"));
            return;
        }
        String ticket = UUID.randomUUID().toString();
        tickets.add(ticket);
        reply(response, ok(ticket));
    }

    private void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = request.getParameter("url");
        String name = url == null || url.isEmpty() ? request.getParameter("fileName") : url;
        String ext = FilenameUtils.getExtension(name).toLowerCase();
        List<String> allowed = list(System.getProperty("fileserver.stub.allowExtensions", ""));
        if (list(forbiddenExtensions()).contains(ext) || !allowed.isEmpty() && !allowed.contains(ext)) {
            reply(response, error("extension '" + ext + "' is not allowed"));
            return;
        }
        String stored = store(request.getInputStream(), name, "true".equals(request.getParameter("createNewFileWhenExists")));
        if ("true".equals(request.getParameter("uploadCache")) && request.getParameter("cacheId") != null) {
            File meta = new File(new File(root, META_DIR), stored);
            meta.getParentFile().mkdirs();
            Files.write(meta.toPath(), request.getParameter("cacheId").getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = ok(null);
        answer.put("url", stored);
        reply(response, answer);
    }

    /**
     * Stores under the path; an existing file is replaced, or kept with the new one stored as
     * "name(n).ext" when asked. Answers the stored path.
     */
    private String store(InputStream in, String path, boolean createNewFileWhenExists) throws IOException {
        String stored = path.startsWith("/") ? path : "/" + path;
        File target = file(stored);
        for (int n = 1; createNewFileWhenExists && target.exists(); n++) {
            String ext = FilenameUtils.getExtension(path);
            stored = FilenameUtils.removeExtension(path.startsWith("/") ? path : "/" + path) + "(" + n + ")"
                    + (ext.isEmpty() ? "" : "." + ext);
            target = file(stored);
        }
        target.getParentFile().mkdirs();
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return stored;
    }

    private void download(String rawPath, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = URLDecoder.decode(rawPath.substring(1), "UTF-8");
        if ("true".equals(request.getHeader("preview"))) {
            String previewUrl = URLDecoder.decode(String.valueOf(request.getHeader("preview.url")), "UTF-8");
            File cached = file(previewUrl);
            response.setHeader("fromCache", String.valueOf(cached.isFile()));
            File meta = new File(new File(root, META_DIR), relative(cached));
            if (cached.isFile() && meta.isFile()) {
                response.setHeader("cacheId", new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
            }
            if (cached.isFile()) {
                sendFile(cached, response);
            }
            return;
        }
        File file = file(path);
        if (!file.isFile()) {
            response.setHeader("isFileExist", "false");
            response.getOutputStream().write(("file not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendFile(file, response);
    }

    private void transferTempToPersist(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject body = JSON.parseObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
        JSONArray answer = new JSONArray();
        for (Object item : JSON.parseArray(body.getString("persistFileMapListStr"))) {
            JSONObject persist = (JSONObject) item;
            Map<String, String> result = new HashMap<>();
            try (InputStream in = Files.newInputStream(TempFileCache.fileOf(persist.getString("tempFilePath")).toPath())) {
                result.put("path", store(in, persist.getString("url"), persist.getBooleanValue("createNewFileWhenExists")));
                result.put("result", "success");
            } catch (Exception e) {
                result.put("result", "fail");
                result.put("msg", String.valueOf(e));
            }
            answer.add(result);
        }
        reply(response, answer);
    }

    private void restoreFiles(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONArray answer = new JSONArray();
        for (Object item : JSON.parseArray(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8))) {
            JSONObject restore = (JSONObject) item;
            Map<String, String> result = new HashMap<>();
            result.put("path", restore.getString("path"));
            File backup = file(restore.getString("backupPath"));
            if (backup.isFile()) {
                try (InputStream in = Files.newInputStream(backup.toPath())) {
                    result.put("uploadedPath", store(in, restore.getString("path"), false));
                }
                result.put("result", "success");
            } else {
                result.put("result", "fail");
                result.put("msg", "backup not found: " + restore.getString("backupPath"));
            }
            answer.add(result);
        }
        reply(response, answer);
    }

    /**
     * The file a path names inside the storage folder; a path that leaves it is refused.
     */
    private File file(String path) throws IOException {
        File file = new File(root, path == null ? "" : path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("illegal path: " + path);
        }
        return file;
    }

    private String relative(File file) {
        return file.getPath().substring(root.getPath().length());
    }

    private static String forbiddenExtensions() {
        return System.getProperty("fileserver.stub.forbiddenExtensions", "exe,bat,cmd,sh");
    }

    private static List<String> list(String commaList) {
        List<String> items = new ArrayList<>();
        for (String item : commaList.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim().toLowerCase());
            }
        }
        return items;
    }

    private static String ticketOf(HttpServletRequest request) {
        String ticket = cookies(request).get("ticket");
        return ticket != null ? ticket : String.valueOf(request.getParameter("ticket"));
    }

    private static Map<String, String> cookies(HttpServletRequest request) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : Collections.list(request.getHeaders("Cookie"))) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static void sendFile(File file, HttpServletResponse response) throws IOException {
        if (!file.isFile()) {
            response.sendError(404);
            return;
        }
        response.setContentLengthLong(file.length());
        try (OutputStream out = response.getOutputStream()) {
            FileUtils.copyFile(file, out);
        }
    }

    static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject(new LinkedHashMap<>());
        answer.put("status", "success");
        answer.put("description", "");
        answer.put("data", data);
        return answer;
    }

    static JSONObject error(String description) {
        JSONObject answer = new JSONObject(new LinkedHashMap<>());
        answer.put("status", "error");
        answer.put("description", description);
        return answer;
    }

    static void reply(HttpServletResponse response, Object json) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        response.getOutputStream().write(JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }
}

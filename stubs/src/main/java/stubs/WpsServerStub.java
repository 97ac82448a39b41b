package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the WPS preview server: keeps each file it is sent, under an id derived from the
 * file id it comes with, and shows it back. POST /preview/upload?fileId=..&amp;fileName=.. answers
 * {status, id, url}; GET /preview/view/{id} serves the file; GET /preview/delete?fileId=.. drops it.
 */
public class WpsServerStub {
    private final File dir;
    private HttpServer server;

    public WpsServerStub(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/preview/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = ConversionServerStub.query(exchange.getRequestURI().getRawQuery());
        JSONObject answer = new JSONObject();
        if (path.startsWith("/preview/view/")) {
            File file = new File(dir, path.substring("/preview/view/".length()).replaceAll("[^0-9a-f]", ""));
            ConversionServerStub.send(exchange, file.isFile() ? 200 : 404,
                    file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        String fileId = query.get("fileId");
        String id = fileId == null ? null : DigestUtils.md5Hex(fileId);
        if (id == null) {
            answer.put("status", "error");
            answer.put("description", "fileId is required");
        } else if (path.equals("/preview/upload")) {
            Files.copy(exchange.getRequestBody(), new File(dir, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer.put("status", "success");
            answer.put("id", id);
            answer.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/preview/view/" + id);
        } else if (path.equals("/preview/delete") && Files.deleteIfExists(new File(dir, id).toPath())) {
            answer.put("status", "success");
        } else {
            answer.put("status", "error");
            answer.put("description", "no preview of " + fileId);
        }
        ConversionServerStub.send(exchange, 200, JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }
}

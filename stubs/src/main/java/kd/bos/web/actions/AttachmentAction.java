package kd.bos.web.actions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the host platform's web action for attachments, with the WPS and OnlyOffice
 * callbacks: each answers JSON computed from the request, through the attachment file service.
 * A missing required parameter (or body field) throws IllegalArgumentException.
 */
public class AttachmentAction {

    /** Answers {"name", "size"} of the file named by the "path" parameter. */
    public void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = required(request.getParameter("path"), "path");
        JSONObject info = new JSONObject(new LinkedHashMap<>());
        info.put("name", FilenameUtils.getName(path));
        info.put("size", FileServiceFactory.getAttachmentFileService().getFileSize(path));
        reply(response, info);
    }

    /** Reads the notice {"cmd", ...} and answers {"code":200,"cmd":cmd}. */
    public void onNotifyForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject answer = new JSONObject(new LinkedHashMap<>());
        answer.put("code", 200);
        answer.put("cmd", required(body(request).getString("cmd"), "cmd"));
        reply(response, answer);
    }

    /**
     * Reads the OnlyOffice callback {"status", "url", ...}; when status is 2 (ready to save) or 6
     * (force save), fetches the document at url and stores it under the "path" parameter.
     */
    public void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject callback = body(request);
        String path = required(request.getParameter("path"), "path");
        int status = callback.getIntValue("status");
        if (status == 2 || status == 6) {
            try (InputStream in = new URL(required(callback.getString("url"), "url")).openStream()) {
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(FilenameUtils.getName(path), path, in));
            }
        }
        reply(response, JSON.parseObject("{\"error\":0}"));
    }

    static <T> T required(T value, String name) {
        if (value == null || "".equals(value)) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    private static JSONObject body(HttpServletRequest request) throws IOException {
        return required(JSON.parseObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8)), "body");
    }

    private static void reply(HttpServletResponse response, JSONObject json) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        response.getOutputStream().write(json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}

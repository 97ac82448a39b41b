/*
 * Handles the /fileServerManage/ calls that FileServerStub passes on, with a new instance per call
 * over the same canonical storage folder. The version, scan depth and disk list answer without any
 * disk check. Every other action first merges the query parameters over a JSON body, which is read
 * only for the build actions, and requires diskUrl to equal the folder path. Paths resolve through
 * file, which rejects any that leave the folder, and listings come from children sorted by path.
 * Tree depth counts the levels below the start, match descends only while depth is above one, and
 * the build actions return shell lines with every path single-quoted.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the file server's management calls (/fileServerManage/*), answered from the stand-in's
 * storage folder, which is its one disk. Folders starting with "." are the stand-in's own and are
 * not shown.
 */
class FileServerManageStub {
    private final File root;

    FileServerManageStub(File root) {
        this.root = root;
    }

    void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String action = path.substring("/fileServerManage/".length());
        if (action.equals("getVersion.do")) {
            FileServerStub.reply(response, FileServerStub.ok(System.getProperty("fileserver.stub.version", "5")));
            return;
        }
        if (action.equals("getMaxDirectoryScanDepth.do")) {
            FileServerStub.reply(response, FileServerStub.ok(System.getProperty("fileserver.stub.maxScanDepth", "5")));
            return;
        }
        if (action.equals("getDiskUrlInfos.do")) {
            Map<String, Object> disk = new LinkedHashMap<>();
            disk.put("diskUrl", root.getPath());
            if ("true".equals(request.getParameter("withSpaceMsg"))) {
                disk.put("totalSpace", root.getTotalSpace());
                disk.put("freeSpace", root.getUsableSpace());
            }
            FileServerStub.reply(response, FileServerStub.ok(Arrays.asList(disk)));
            return;
        }
        JSONObject params = action.startsWith("build")
                ? JSON.parseObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8))
                : new JSONObject();
        request.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
        if (!root.getPath().equals(params.getString("diskUrl"))) {
            FileServerStub.reply(response, FileServerStub.error("unknown disk: " + params.getString("diskUrl")));
            return;
        }
        Object data;
        switch (action) {
            case "getFileMsgInfoTree.do":
                data = JSON.toJSONString(tree(root, params.getIntValue("depth")));
                break;
            case "getFileMsgInfo.do":
                data = info(file(params.getString("filePath")));
                break;
            case "getChildrenFileMsgInfos.do":
                List<Object> children = new ArrayList<>();
                for (File child : children(file(params.getString("filePath")))) {
                    children.add(info(child));
                }
                data = children;
                break;
            case "getMatchFileMsgInfos.do":
                List<Object> matches = new ArrayList<>();
                match(root, globs(params.getString("matchRules")), params.getIntValue("depth"), matches);
                data = matches;
                break;
            case "buildCopyScript.do":
            case "buildRmScript.do":
                StringBuilder script = new StringBuilder();
                for (String filePath : params.getString("filePaths").split(",")) {
                    String source = quote(file(filePath).getPath());
                    script.append(action.startsWith("buildCopy")
                            ? "mkdir -p " + quote(FilenameUtils.getFullPathNoEndSeparator(params.getString("targetDiskUrl") + filePath))
                                    + " && cp " + source + " " + quote(params.getString("targetDiskUrl") + filePath)
                            : "rm -f " + source).append('\n');
                }
                data = script.toString();
                break;
            default:
                response.setStatus(404);
                return;
        }
        FileServerStub.reply(response, FileServerStub.ok(data));
    }

    private File file(String filePath) throws IOException {
        File file = new File(root, filePath).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath())) {
            throw new IOException("illegal path: " + filePath);
        }
        return file;
    }

    private static List<File> children(File dir) {
        List<File> children = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().startsWith(".")) {
                children.add(file);
            }
        }
        children.sort(null);
        return children;
    }

    private Map<String, Object> info(File file) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("fileName", file.getName());
        info.put("filePath", file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/'));
        info.put("directory", file.isDirectory());
        info.put("fileSize", file.isFile() ? file.length() : 0L);
        info.put("lastModified", file.lastModified());
        return info;
    }

    private Map<String, Object> tree(File dir, int depth) {
        Map<String, Object> node = info(dir);
        if (dir.isDirectory() && depth > 0) {
            List<Object> children = new ArrayList<>();
            for (File child : children(dir)) {
                children.add(tree(child, depth - 1));
            }
            node.put("children", children);
        }
        return node;
    }

    private void match(File dir, List<Pattern> globs, int depth, List<Object> matches) {
        for (File child : children(dir)) {
            if (child.isDirectory() && depth > 1) {
                match(child, globs, depth - 1, matches);
            } else if (child.isFile() && globs.stream().anyMatch(p -> p.matcher(child.getName()).matches())) {
                matches.add(info(child));
            }
        }
    }

    /**
     * Comma-separated name patterns, "*" standing for any run of characters and "?" for one.
     */
    private static List<Pattern> globs(String rules) {
        List<Pattern> patterns = new ArrayList<>();
        for (String rule : rules.split(",")) {
            String regex = Pattern.quote(rule.trim()).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
            patterns.add(Pattern.compile(regex));
        }
        return patterns;
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}

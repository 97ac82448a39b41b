/*
 * Runs a JDK HttpServer on the loopback address whose one context turns a fetched document into a
 * preview body. convert parses the query, downloads the bytes from downloadUrl and passes them to
 * textOf, which reads them as an Office zip: sheet XML becomes tab-joined rows that resolve
 * shared-string cells, Word and slide paragraphs become lines, and shared strings alone are used
 * only when no sheet part exists. A file that yields no lines falls back to its UTF-8 text split
 * into lines. The lines then go to pdf, which writes one paragraph each in the font at
 * /resources/SIMHEI.TTF, or to htmlZip, which writes three pages with GBK entry names keyed by the
 * id. A failure while building either body answers 503, and stop relies on the server field that
 * start sets.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the document conversion server ("yunpan.previewUrl"), which is a renderer: on
 * GET /api/officeToPdf?fileName=..&amp;ext=..&amp;downloadUrl=..&amp;id=.. it fetches the file from
 * the download URL and answers a plain PDF of the text it finds in it, or for xls/xlsx a zip of
 * HTML pages (a main page, a tab strip and one sheet page, linked through the "frSheet" window
 * name). Missing parameters answer 401, a failed fetch 402.
 */
public class ConversionServerStub {
    private static final Pattern CELL = Pattern.compile("<c\\b([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL);
    private static final Pattern SHARED_STRING = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL);
    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/officeToPdf", this::convert);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void convert(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String ext = query.get("ext");
        if (query.get("downloadUrl") == null || ext == null || query.get("id") == null) {
            send(exchange, 401, "missing parameter".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] file;
        try {
            // the file server answers a missing file with 200 and "isFileExist: false"
            HttpURLConnection connection = (HttpURLConnection) new URL(query.get("downloadUrl")).openConnection();
            if (connection.getResponseCode() != 200 || "false".equals(connection.getHeaderField("isFileExist"))) {
                throw new IOException("status " + connection.getResponseCode() + ", isFileExist "
                        + connection.getHeaderField("isFileExist"));
            }
            try (InputStream in = connection.getInputStream()) {
                file = IOUtils.toByteArray(in);
            }
        } catch (IOException e) {
            send(exchange, 402, ("cannot download the document: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> lines = textOf(file);
        try {
            send(exchange, 200, ext.toLowerCase().startsWith("xls") ? htmlZip(query.get("id"), lines) : pdf(lines));
        } catch (Exception e) {
            send(exchange, 503, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The text of an Office file (the text of its XML parts; a spreadsheet row per line, its
     * cells separated by tabs), or the file read as text.
     */
    private static List<String> textOf(byte[] file) throws IOException {
        List<String> lines = new ArrayList<>();
        List<String> sharedStrings = new ArrayList<>();
        List<String> sheets = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String name = entry.getName();
                if (name.startsWith("xl/worksheets/sheet")) {
                    sheets.add(IOUtils.toString(zip, StandardCharsets.UTF_8));
                } else if (name.equals("xl/sharedStrings.xml")) {
                    Matcher item = SHARED_STRING.matcher(IOUtils.toString(zip, StandardCharsets.UTF_8));
                    while (item.find()) {
                        sharedStrings.add(item.group(1).replaceAll("<[^>]+>", "").trim());
                    }
                } else if (name.equals("word/document.xml") || name.startsWith("ppt/slides/slide")) {
                    String xml = IOUtils.toString(zip, StandardCharsets.UTF_8);
                    for (String text : xml.replaceAll("</(w:p|a:p)>", "\n").replaceAll("<[^>]+>", "").split("\n")) {
                        if (!text.trim().isEmpty()) {
                            lines.add(text.trim());
                        }
                    }
                }
            }
        }
        if (sheets.isEmpty()) {
            lines.addAll(sharedStrings);
        }
        for (String sheet : sheets) {
            for (String row : sheet.split("</row>")) {
                List<String> values = new ArrayList<>();
                Matcher cell = CELL.matcher(row);
                while (cell.find()) {
                    if (cell.group(2) != null) {
                        String value = cell.group(2).replaceAll("<f\\b[^>]*>.*?</f>|<[^>]+>", "");
                        values.add(cell.group(1).contains("t=\"s\"") ? sharedStrings.get(Integer.parseInt(value.trim())) : value);
                    }
                }
                if (!values.isEmpty()) {
                    lines.add(String.join("\t", values));
                }
            }
        }
        if (lines.isEmpty()) {
            for (String text : new String(file, StandardCharsets.UTF_8).split("\r?\n")) {
                lines.add(text);
            }
        }
        return lines;
    }

    private static byte[] pdf(List<String> lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        // the font the project ships, with CJK and Latin glyphs
        Font font = new Font(BaseFont.createFont("/resources/SIMHEI.TTF", BaseFont.IDENTITY_H, BaseFont.EMBEDDED), 12);
        for (String line : lines) {
            document.add(new Paragraph(line, font));
        }
        document.close();
        return out.toByteArray();
    }

    private static byte[] htmlZip(String id, List<String> lines) throws IOException {
        Charset gbk = Charset.forName("GBK");
        StringBuilder cells = new StringBuilder();
        for (String line : lines) {
            cells.append("<tr><td>").append(line.replace("<", "&lt;").replace("\t", "</td><td>")).append("</td></tr>\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, gbk)) {
            entry(zip, id + ".html", "<html><frameset rows=\"*,40\">\n<frame src=\"" + id
                    + "_files/sheet001.html\" name=\"frSheet\">\n<frame src=\"" + id
                    + "_files/tabstrip.html\">\n</frameset></html>\n", gbk);
            entry(zip, id + "_files/tabstrip.html",
                    "<html><body><a href=\"sheet001.html\" target=\"frSheet\">Sheet1</a></body></html>\n", gbk);
            entry(zip, id + "_files/sheet001.html", "<html><script>if (window.name!=\"frSheet\") {"
                    + " window.location.replace(\"../" + id + ".html\"); }</script>\n<body><table>\n" + cells
                    + "</table></body></html>\n", gbk);
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text, Charset charset) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(charset));
        zip.closeEntry();
    }

    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

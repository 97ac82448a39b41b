/*
 * Turns a plain-text stream into a temporary A2 PDF and passes that PDF to a PDF watermark handler
 * taken from WatermarkHandlerFactory. The static initializer loads two classpath fonts once for
 * every instance; if one fails to load, only an error is logged and its field stays null.
 * watermark calls text2Pdf first, then builds a copy of the parameters with every style coordinate
 * and the frame size doubled, so the caller's WatermarkParameter and its Style are left untouched.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

public class TxtWatermarkHandler implements IWatermarkHandler {

    private static Log logger = LogFactory.getLog(TxtWatermarkHandler.class);
    /**
     * Shared by all calls; Arabic text uses fontArabic and every other language uses this one.
     */
    private static BaseFont font;
    private static BaseFont fontArabic;
    static {
        //字体文件直接使用classpath文件
        try {
        	// IDENTITY_H lets any Unicode glyph in the font be written; the false argument means
        	// the font is not embedded.
        	font = BaseFont.createFont("/resources/SIMHEI.TTF", BaseFont.IDENTITY_H, false);
        } catch (Exception e) {
            logger.error("create font failed", e);
        }
        // 支持阿拉伯文本输出
        try {
            fontArabic = BaseFont.createFont("/resources/NotoNaskhArabic-Regular.ttf", BaseFont.IDENTITY_H, false);
        } catch (Exception e) {
            logger.error("create font_Arabic failed", e);
        }
    }

    /**
     * Only Arabic is mapped to fontArabic; the default branch covers Chinese and any value added
     * to Lang later.
     */
    private static BaseFont getFont(WatermarkParameter.Lang lang) {
        BaseFont font;
        switch (lang) {
            case Arabic:
                font = fontArabic;
                break;
            default:
                font = TxtWatermarkHandler.font;
        }
        return font;
    }

    @Override
    public InputStream watermark(Map<String, Object> params, InputStream origin, WatermarkParameter param) throws IOException, DocumentException {
        // May be absent; text2Pdf then falls back to GBK.
        String charset = (String) params.get(PreviewParams.CHARSET.getEnumName());
        InputStream watermarked = null;
        // A null origin skips all work and the method returns null.
        if (origin != null) {
            InputStream pdf = text2Pdf(origin, charset, param);
            WatermarkParameter copy = param.copy();
            // Doubling example with the default Style: x1 0→0, y1 30→60, x2 220→440, y2 90→180,
            // frame 440×120→880×240.
            copy.getStyle().setX1(copy.getStyle().getX1() * 2);
            copy.getStyle().setY1(copy.getStyle().getY1() * 2);
            copy.getStyle().setX2(copy.getStyle().getX2() * 2);
            copy.getStyle().setY2(copy.getStyle().getY2() * 2);
            copy.getStyle().setFrameWidth(copy.getStyle().getFrameWidth() * 2);
            copy.getStyle().setFrameHeight(copy.getStyle().getFrameHeight() * 2);
            String pdfImpl = param.getPdfImpl();
            // The config flag overrides whatever pdfImpl the parameters asked for.
            if (FileServiceConfig.WATERMARK_OPT_PDFBOX_ENABLE.getBoolean()) {
                pdfImpl = "PDFBox";
            }
            watermarked = WatermarkHandlerFactory.getHandler("pdf", pdfImpl)
                    .watermark(params, pdf, copy);
        }
        return watermarked;
    }

    private static InputStream text2Pdf(InputStream textStream, String charsetName, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
        long start = System.currentTimeMillis();
        // 1. 生成临时pdf文件路径
        String tempFilePath = FileUtils.checkFileUrl(TEMP_DIR + "/trans2PDF" + UUID.randomUUID().toString().replace("-",""));
        OutputStream pdfOut = null;
        BufferedReader bufferedReader = null;
        Document document = null;
        try {
            pdfOut = new FileOutputStream(tempFilePath);
            FileTimeoutUtil.removeFile(tempFilePath, null, 1000 * 60 * 2);
            // 2.打开文件流
            // 3.创建pdf文件流
            // 4.创建document对象

            document = new Document(PageSize.A2);
            // 5. 定义输出流
            // 6. 打开文档
            PdfWriter.getInstance(document, pdfOut);
            document.open();

            // 7. 读取txt文件的内容
            // 8. 写入pdf文档直到txt文件的行尾
            com.lowagie.text.Font textFont = new com.lowagie.text.Font(getFont(watermarkParameter.getLang()), 12);

            Paragraph paragraph = new Paragraph();
            paragraph.setFont(textFont);
            // An empty or null charset name becomes GBK; an unsupported name makes the reader
            // constructor throw before any text is read.
            bufferedReader = new BufferedReader(new InputStreamReader(textStream, StringUtils.isEmpty(charsetName) ? "GBK" : charsetName));
            String line;
            // Long lines are split into chunks of this many characters, each becoming its own line
            // in the paragraph.
            int lineLength = 150;
            while ((line = bufferedReader.readLine()) != null) {
                // A 320-character line yields substrings 0–150, 150–300 and 300–320; an empty line
                // never enters the loop and so adds nothing. Tabs are widened after the split, so
                // a chunk can end up longer than 150 characters.
                for (int i = 0; i < line.length(); ) {
                    int end = i + lineLength <= line.length() ? i + lineLength : line.length();
                    paragraph.add(line.substring(i, end).replaceAll("\t", "        ") + "\n");
                    i += lineLength;
                }
            }

            // All text goes into one paragraph, which is added once after the input is fully read.
            document.add(paragraph);

        } finally {
            // 9. 关闭文件流

            if (bufferedReader != null) {
                // Closing the reader also closes the caller's text stream.
                bufferedReader.close();
            }

            // 10. 关闭document对象
            if (document != null) {
                // Closing the document writes the PDF out through pdfOut, so it must come before
                // pdfOut is closed.
                document.close();
            }
            if (pdfOut != null) {
                pdfOut.close();
            }

        }

        // The file is reopened only after every writer is closed, so the stream sees a complete
        // PDF; the caller owns and must close it.
        InputStream pdfStream = new FileInputStream(tempFilePath);
        logger.debug("text2Pdf success, cost time:" + (System.currentTimeMillis() - start));
        return pdfStream;
    }


}

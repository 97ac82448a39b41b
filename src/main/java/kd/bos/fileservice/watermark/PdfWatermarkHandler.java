/*
 * Every watermark style ends in the same stamp step. The inherited draw method renders one frame
 * image for the style, and stamp repeats it in tiles over each page's over-content layer from the
 * bottom-left corner, so only the frame differs between styles. openReader decides whether the
 * source PDF is read from memory or from a temp file, and the stamped PDF is written to the given
 * output stream.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;

/**
 * Stamps the watermark frame that AbstractWatermarkHandler draws, as an image, in tiles over every
 * PDF page (OpenPDF). With "fileservice.watermark.opt.pdf.enable" the PDF is read from a temp
 * file rather than from memory, plain or mapped after "fileservice.watermark.opt.pdf.plain".
 */
public class PdfWatermarkHandler extends AbstractWatermarkHandler {
    private static final Log logger = LogFactory.getLog(PdfWatermarkHandler.class);

    @Override
    public void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        // The frame is drawn before the reader opens, so a draw that fails leaves the input stream
        // unread.
        stamp(outputStream, origin, param, drawWatermarkTxt(param));
    }

    @Override
    public void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        stamp(outputStream, origin, param, drawWatermarkImg(param));
    }

    @Override
    public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        stamp(outputStream, origin, param, drawWatermarkUpImgUnderTxt(param));
    }

    @Override
    public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        stamp(outputStream, origin, param, drawWatermarkLeftImgRightTxt(param));
    }

    @Override
    public void watermarkRightImgLeftTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        stamp(outputStream, origin, param, drawWatermarkRightImgLeftTxt(param));
    }

    private void stamp(OutputStream outputStream, InputStream origin, WatermarkParameter param, BufferedImage frame)
            throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        // Frame width and height set both each tile's placed size and the step between tiles, so
        // tiles touch with no gap or overlap. Both must be positive for the tiling loops to end.
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        PdfReader reader = openReader(origin);
        try {
            // The stamper writes to outputStream as it goes, but the output is a complete PDF only
            // once the stamper is closed.
            PdfStamper stamper = new PdfStamper(reader, outputStream);
            // The frame is converted once, and the same Image is reused for every tile with only
            // its position changed.
            Image image = Image.getInstance(frame, null);
            // The tile is placed at exactly frameWidth by frameHeight PDF units, whatever the
            // pixel size of the drawn frame.
            image.scaleAbsolute(frameWidth, frameHeight);
            // OpenPDF numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // For a page rotated by 90 or 270 degrees, this box has its width and height
                // swapped.
                Rectangle page = reader.getPageSizeWithRotation(i);
                PdfContentByte over = stamper.getOverContent(i);
                // Tiles start at the box's left and bottom and keep stepping while the start is
                // inside the box, so the last column and row can run past the right and top edges.
                // A 595-wide page with 200-wide frames gets tiles at 0, 200 and 400, and the last
                // one reaches 600.
                for (float x = page.getLeft(); x < page.getRight(); x += frameWidth) {
                    for (float y = page.getBottom(); y < page.getTop(); y += frameHeight) {
                        image.setAbsolutePosition(x, y);
                        over.addImage(image);
                    }
                }
            }
            // Writes the finished document to outputStream.
            stamper.close();
        } finally {
            // Runs even when stamping throws, releasing the reader's source, including the temp
            // file on the file-backed path.
            reader.close();
        }
        // The time covers opening, stamping and closing, but not drawing the frame, which happened
        // before this call.
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private static PdfReader openReader(InputStream origin) throws IOException {
        // With the option off, PdfReader reads the whole stream into memory.
        if (!FileServiceConfig.WATERMARK_OPT_PDF_ENABLE.getBoolean()) {
            return new PdfReader(origin);
        }
        // A unique name per call under the inherited TEMP_DIR; FileUtils.checkFileUrl is applied
        // before the path is used.
        String tempPath = FileUtils.checkFileUrl(TEMP_DIR + "/WATERMARKPDF" + UUID.randomUUID().toString().replace("-", ""));
        // Deletion after 120000 ms is queued before the copy, so a copy or stamp that throws still
        // leaves no file behind.
        FileTimeoutUtil.removeFile(tempPath, null, 2 * 60 * 1000L);
        // Files.copy refuses an existing target, which the random name avoids. The origin stream
        // is read to its end but not closed here.
        Files.copy(origin, Paths.get(tempPath));
        // false keeps the file from being read fully into memory. The PLAIN flag chooses plain
        // file access over memory mapping, and the null is the owner password.
        return new PdfReader(new RandomAccessFileOrArray(tempPath, false,
                FileServiceConfig.WATERMARK_OPT_PDF_PLAIN.getBoolean()), null);
    }
}

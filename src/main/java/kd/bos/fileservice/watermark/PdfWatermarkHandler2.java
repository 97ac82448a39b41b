/*
 * Stamps a tiled watermark of text, a PNG image, or both, on every page of a PDF with PDFBox, and
 * saves the result to the output stream. Each public method loads the document and loads the font
 * and/or image once. For each page it opens an appending content stream set to the watermark's
 * alpha, colour and font, rotates it, and walks a grid of frameWidth by frameHeight cells that
 * covers the page. Each cell gets two copies of the mark, the second shifted by the style's
 * (X2-X1, Y2-Y1), and the layout helpers measure text in font units to place images and lines
 * relative to each other. Each per-page stream ends with restoreGraphicsState and close, which
 * pairs the save made when the stream was opened.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.jetbrains.annotations.NotNull;

/**
 * The public methods share one per-page pipeline and differ in what is drawn in each grid cell and
 * in how the image and the text are offset from the cell's anchor point.
 */
public class PdfWatermarkHandler2 implements IWatermarkHandler {

    private static final Log logger = LogFactory.getLog(PdfWatermarkHandler.class);

    /**
     * Text-only watermark: the stream is rotated only by the page's own rotation, and the
     * watermark angle is applied to each copy through the text matrix in showTextNewLine, so grid
     * anchors are used as they are with no back-rotation. A single beginText/endText pair encloses
     * every copy on a page.
     */
    @Override
    public void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        try (PDDocument document = PDDocument.load(origin)) {
            // The font resource is chosen by the watermark language and loaded into this document
            // so that it can be embedded with the text.
            PDType0Font font = PDType0Font.load(document, FontResource.getFontInputStream(param.getLang()));
            String[] texts = splitNewline(param);
            int frameWidth = param.getStyle().getFrameWidth();
            int frameHeight = param.getStyle().getFrameHeight();
            double theta = Math.toRadians(param.getRotation());
            for (PDPage page : document.getPages()) {
                int pageRotation = page.getRotation();
                float pageH = page.getMediaBox().getHeight();
                float pageW = page.getMediaBox().getWidth();
                // Passing the font makes the helper also set the fill colour and the font size,
                // which showText needs.
                PDPageContentStream pageContent = getPdPageContentStream(param, document, page, font);
                pageContent.transform(Matrix.getRotateInstance(Math.toRadians(pageRotation), 0f, 0f));
                pageContent.beginText();
                // 去除旋转角度后，pdf使用的生成内容使用的坐标系的原点位置，左下角 横、纵坐标
                float[] coordinate = getLowerLeftXY(pageRotation, 0, 0, pageW, pageH);
                // For example, a 595 by 842 page with rotation 90 gives the origin (0, -595) and
                // an extent of 842 by 595; under the 90-degree transform above, that region maps
                // back onto the media box.
                float[] rotatedWidthHeight = getRotatedWidthHeight(pageRotation, pageW, pageH);
                // A copy is drawn for every anchor that starts inside the region, so the last row
                // and column of copies can run past the page edge.
                for (float x = coordinate[0]; x < coordinate[0] + rotatedWidthHeight[0]; x = x + frameWidth) {
                    for (float y = coordinate[1]; y < coordinate[1] + rotatedWidthHeight[1]; y = y + frameHeight) {
                        drawWatermarkText(pageContent, theta, texts, x, y, param, font);
                    }
                }
                pageContent.endText();
                // Pops the state saved in getPdPageContentStream, which also drops the rotation
                // and the alpha set for this page.
                pageContent.restoreGraphicsState();
                pageContent.close();
            }
            document.save(outputStream);
            logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    /**
     * Image-only watermark: the stream is rotated by watermark rotation plus page rotation, so
     * drawWatermarkImage turns each grid anchor back by the watermark rotation. The anchor then
     * lands where it would be without the tilt, while the image itself stays tilted.
     */
    @Override
    public void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermark)
            throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        InputStream imgWatermarkStream = watermark.getImage();
        // The image is read to bytes before the PDF is loaded because each document needs its own
        // image object, built from the bytes with the "png" name hint.
        byte[] imgBytes = IOUtils.toByteArray(imgWatermarkStream);

        try (PDDocument document = PDDocument.load(origin)) {
            PDImageXObject image = PDImageXObject.createFromByteArray(document, imgBytes, "png");
            double reverseTheta = Math.toRadians(-watermark.getRotation());
            int frameWidth = watermark.getStyle().getFrameWidth();
            int frameHeight = watermark.getStyle().getFrameHeight();
            float imageH = Math.min(image.getHeight(), 30f); // 水印图片最大高度为30
            // The height is capped at 30 and the width keeps the aspect ratio: a 120x60 image
            // becomes 60x30, and a 20x10 image stays 20x10.
            float imageW = imageH / image.getHeight() * image.getWidth();
            for (PDPage page : document.getPages()) {
                int pageRotation = page.getRotation();
                float pageH = page.getMediaBox().getHeight();
                float pageW = page.getMediaBox().getWidth();
                // A null font skips the colour and font setup, since only images are drawn.
                PDPageContentStream pageContent = getPdPageContentStream(watermark, document, page, null);
                pageContent.transform(Matrix.getRotateInstance(Math.toRadians(watermark.getRotation() + pageRotation), 0f, 0f));
                // 去除旋转角度后，pdf使用的生成内容使用的坐标系的原点位置，左下角 横、纵坐标
                float[] coordinate = getLowerLeftXY(pageRotation, 0, 0, pageW, pageH);
                float[] rotatedWidthHeight = getRotatedWidthHeight(pageRotation, pageW, pageH);
                for (float x = coordinate[0]; x < coordinate[0] + rotatedWidthHeight[0]; x = x + frameWidth) {
                    for (float y = coordinate[1]; y < coordinate[1] + rotatedWidthHeight[1]; y = y + frameHeight) {
                        drawWatermarkImage(pageContent, reverseTheta, image, x, y, imageW, imageH, watermark);
                    }
                }
                pageContent.restoreGraphicsState();
                pageContent.close();
            }
            document.save(outputStream);
            logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    /**
     * Image with text below it: both are placed relative to the same anchor, and with right
     * alignment both are right-aligned to the widest element of the block.
     */
    @Override
    public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        InputStream in = param.getImage();
        byte[] imgBytes = IOUtils.toByteArray(in);

        try (PDDocument document = PDDocument.load(origin)) {
            PDType0Font font = PDType0Font.load(document, FontResource.getFontInputStream(param.getLang()));
            PDImageXObject image = PDImageXObject.createFromByteArray(document, imgBytes, "png");
            String[] texts = splitNewline(param);
            double reverseTheta = Math.toRadians(-param.getRotation());
            int frameWidth = param.getStyle().getFrameWidth();
            int frameHeight = param.getStyle().getFrameHeight();
            boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
            float imageH = Math.min(image.getHeight(), 30f); // 水印图片最大高度为30
            float imageW = imageH / image.getHeight() * image.getWidth();
            // Block width is the wider of the scaled image and the longest text line, and right
            // alignment is measured against it.
            float maxWidth = Math.max(imageW, getMaxTextWidth(texts, param.getSize(), font));
            for (PDPage page : document.getPages()) {
                int pageRotation = page.getRotation();
                float pageH = page.getMediaBox().getHeight();
                float pageW = page.getMediaBox().getWidth();
                PDPageContentStream pageContent = getPdPageContentStream(param, document, page, font);
                pageContent.transform(Matrix.getRotateInstance(Math.toRadians(param.getRotation() + pageRotation), 0f, 0f));
                // 去除旋转角度后，pdf使用的生成内容使用的坐标系的原点位置，左下角 横、纵坐标
                float[] coordinate = getLowerLeftXY(pageRotation, 0, 0, pageW, pageH);
                float[] rotatedWidthHeight = getRotatedWidthHeight(pageRotation, pageW, pageH);
                // 图片在上，右对齐时图片靠右
                float imageOffsetX = isRtl ? Math.abs(maxWidth - imageW) : 0;
                float imageOffsetY = 0;
                // 文字在图片下方，右对齐时第一行靠右
                float textOffsetX = isRtl ? Math.abs(maxWidth - getTextWidth(texts[0], param.getSize(), font)) : 0;
                // The image is drawn upward from the anchor, so a negative offset of one font
                // height puts the first baseline that far below the image's lower edge.
                float textOffsetY = -getFontHeight(font, param.getSize());
                for (float x = coordinate[0]; x < coordinate[0] + rotatedWidthHeight[0]; x = x + frameWidth) {
                    for (float y = coordinate[1]; y < coordinate[1] + rotatedWidthHeight[1]; y = y + frameHeight) {
                        drawWatermarkImageAndText(pageContent, reverseTheta, x, y, image, imageOffsetX, imageOffsetY, imageW, imageH, texts, textOffsetX, textOffsetY, param, font);
                    }
                }
                // 恢复绘图状态
                pageContent.transform(Matrix.getRotateInstance(reverseTheta, 0f, 0f));
                pageContent.restoreGraphicsState();
                pageContent.close();
            }
            document.save(outputStream);
            logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    /**
     * Image on the left with text on its right, both anchored at the same grid point and
     * vertically related through textOffsetY.
     */
    @Override
    public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        InputStream in = param.getImage();
        byte[] imgBytes = IOUtils.toByteArray(in);

        try (PDDocument document = PDDocument.load(origin)) {
            PDType0Font font = PDType0Font.load(document, FontResource.getFontInputStream(param.getLang()));
            PDImageXObject image = PDImageXObject.createFromByteArray(document, imgBytes, "png");
            String[] texts = splitNewline(param);
            double reverseTheta = Math.toRadians(-param.getRotation());
            int frameWidth = param.getStyle().getFrameWidth();
            int frameHeight = param.getStyle().getFrameHeight();
            float imageH = Math.min(image.getHeight(), 30f); // 水印图片最大高度为30
            float imageW = imageH / image.getHeight() * image.getWidth();
            boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
            for (PDPage page : document.getPages()) {
                int pageRotation = page.getRotation();
                float pageH = page.getMediaBox().getHeight();
                float pageW = page.getMediaBox().getWidth();
                PDPageContentStream pageContent = getPdPageContentStream(param, document, page, font);
                pageContent.transform(Matrix.getRotateInstance(Math.toRadians(param.getRotation() + pageRotation), 0f, 0f));
                // 去除旋转角度后，pdf使用的生成内容使用的坐标系的原点位置，左下角 横、纵坐标
                float[] coordinate = getLowerLeftXY(pageRotation, 0, 0, pageW, pageH);
                float[] rotatedWidthHeight = getRotatedWidthHeight(pageRotation, pageW, pageH);

                float imageOffsetX = 0, imageOffsetY = 0; // 图片相对于坐标系的位移
                float textOffsetX, textOffsetY; // 文字相对于坐标系的位移
                if (isRtl) {
                    // 图片居左，文字居右，文字按最长行右对齐
                    textOffsetX = imageW + getMaxTextWidth(texts, param.getSize(), font) - getTextWidth(texts[0], param.getSize(), font);
                } else {
                    // 图片居左，文字居右，文字左对齐
                    textOffsetX = imageW;
                }
                // The first baseline sits at half the taller of image and text block; with imageH
                // 30 and two lines of font height 20 that is max(30, 40) / 2 = 20.
                textOffsetY = Math.max(imageH, texts.length * getFontHeight(font, param.getSize())) / 2;
                for (float x = coordinate[0]; x < coordinate[0] + rotatedWidthHeight[0]; x = x + frameWidth) {
                    for (float y = coordinate[1]; y < coordinate[1] + rotatedWidthHeight[1]; y = y + frameHeight) {
                        drawWatermarkImageAndText(pageContent, reverseTheta, x, y, image, imageOffsetX, imageOffsetY, imageW, imageH, texts, textOffsetX, textOffsetY, param, font);
                    }
                }
                // 恢复绘图状态
                pageContent.transform(Matrix.getRotateInstance(reverseTheta, 0f, 0f));
                pageContent.restoreGraphicsState();
                pageContent.close();
            }
            document.save(outputStream);
            logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    /**
     * Text on the left with the image on its right; the text lines use the same alignment rules as
     * watermarkLeftImgRightTxt, but start at the anchor.
     */
    @Override
    public void watermarkRightImgLeftTxt(OutputStream outputStream, InputStream origin, WatermarkParameter param)
            throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        InputStream in = param.getImage();
        byte[] imgBytes = IOUtils.toByteArray(in);

        try (PDDocument document = PDDocument.load(origin)) {
            PDType0Font font = PDType0Font.load(document, FontResource.getFontInputStream(param.getLang()));
            PDImageXObject image = PDImageXObject.createFromByteArray(document, imgBytes, "png");
            String[] texts = splitNewline(param);
            double reverseTheta = Math.toRadians(-param.getRotation());
            int frameWidth = param.getStyle().getFrameWidth();
            int frameHeight = param.getStyle().getFrameHeight();
            float imageH = Math.min(image.getHeight(), 30f); // 水印图片最大高度为30
            float imageW = imageH / image.getHeight() * image.getWidth();
            boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
            for (PDPage page : document.getPages()) {
                int pageRotation = page.getRotation();
                float pageH = page.getMediaBox().getHeight();
                float pageW = page.getMediaBox().getWidth();
                PDPageContentStream pageContent = getPdPageContentStream(param, document, page, font);
                pageContent.transform(Matrix.getRotateInstance(Math.toRadians(param.getRotation() + pageRotation), 0f, 0f));
                // 去除旋转角度后，pdf使用的生成内容使用的坐标系的原点位置，左下角 横、纵坐标
                float[] coordinate = getLowerLeftXY(pageRotation, 0, 0, pageW, pageH);
                float[] rotatedWidthHeight = getRotatedWidthHeight(pageRotation, pageW, pageH);

                float imageOffsetX, imageOffsetY = 0; // 图片相对于坐标系的位移
                float textOffsetX, textOffsetY; // 文字相对于坐标系的位移
                // The image starts just right of the widest text line, so it never overlaps any
                // line.
                imageOffsetX = getMaxTextWidth(texts, param.getSize(), font);
                if (isRtl) {
                    // 文字居左，图片居右，文字按最长行右对齐
                    textOffsetX = getMaxTextWidth(texts, param.getSize(), font) - getTextWidth(texts[0], param.getSize(), font);
                } else {
                    // 文字居左，图片居右，文字左对齐
                    textOffsetX = 0;
                }
                textOffsetY = Math.max(imageH, texts.length * getFontHeight(font, param.getSize())) / 2;
                for (float x = coordinate[0]; x < coordinate[0] + rotatedWidthHeight[0]; x = x + frameWidth) {
                    for (float y = coordinate[1]; y < coordinate[1] + rotatedWidthHeight[1]; y = y + frameHeight) {
                        drawWatermarkImageAndText(pageContent, reverseTheta, x, y, image, imageOffsetX, imageOffsetY, imageW, imageH, texts, textOffsetX, textOffsetY, param, font);
                    }
                }
                // 恢复绘图状态
                pageContent.transform(Matrix.getRotateInstance(reverseTheta, 0f, 0f));
                pageContent.restoreGraphicsState();
                pageContent.close();
            }
            document.save(outputStream);
            logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    /**
     * Draws the two copies of a text cell at the anchor and at the anchor shifted by the style's
     * (X2-X1, Y2-Y1), rotated by theta through the text matrix; it has to be called inside an open
     * text object.
     */
    private void drawWatermarkText(PDPageContentStream pageContent, double theta, String[] texts, float x, float y,
            WatermarkParameter param, PDFont font) throws IOException {
        WatermarkParameter.Style style = param.getStyle();
        boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
        showTextNewLine(pageContent, texts, theta, x, y, param.getSize(), font, isRtl);
        showTextNewLine(pageContent, texts, theta, x + (style.getX2() - style.getX1()),
                y + (style.getY2() - style.getY1()), param.getSize(), font, isRtl);
    }

    /**
     * Draws the two copies of an image cell. Each anchor is rotated by reverseTheta so that, after
     * the stream's own rotation, it lands on the unrotated grid point. For example, with
     * reverseTheta -90 degrees, (10, 0) becomes (0, -10), which a +90 degree stream maps back to
     * (10, 0).
     */
    private void drawWatermarkImage(PDPageContentStream pageContent, double reverseTheta, PDImageXObject image, float x, float y,
            float imgW, float imgH, WatermarkParameter param) throws IOException {
        float computedX = computeX(reverseTheta, x, y);
        float computedY = computeY(reverseTheta, x, y);

        pageContent.drawImage(image, computedX, computedY, imgW, imgH);
        WatermarkParameter.Style style = param.getStyle();
        computedX = computeX(reverseTheta, x + (style.getX2() - style.getX1()),
                y + (style.getY2() - style.getY1()));
        computedY = computeY(reverseTheta, x + (style.getX2() - style.getX1()),
                y + (style.getY2() - style.getY1()));
        pageContent.drawImage(image, computedX, computedY, imgW, imgH);
    }


    /**
     * Same two-copy scheme as drawWatermarkImage, but each copy places the image and the text at
     * their offsets from the back-rotated anchor.
     */
    private void drawWatermarkImageAndText(PDPageContentStream pageContent, double reverseTheta, float x, float y,
            PDImageXObject image, float imgOffsetX, float imgOffsetY, float imgW, float imgH, String[] texts,
            float textOffsetX, float textOffsetY, WatermarkParameter param, PDFont font) throws IOException {
        float computedX = computeX(reverseTheta, x, y);
        float computedY = computeY(reverseTheta, x, y);

        showImageAndText(pageContent, 0, computedX, computedY, image, imgOffsetX, imgOffsetY, imgW, imgH, texts,
                textOffsetX, textOffsetY, param, font);
        WatermarkParameter.Style style = param.getStyle();
        computedX = computeX(reverseTheta, x + (style.getX2() - style.getX1()), y + (style.getY2() - style.getY1()));
        computedY = computeY(reverseTheta, x + (style.getX2() - style.getX1()), y + (style.getY2() - style.getY1()));
        showImageAndText(pageContent, 0, computedX, computedY, image, imgOffsetX, imgOffsetY, imgW, imgH, texts,
                textOffsetX, textOffsetY, param, font);
    }

    /**
     * Theta is always 0 here because the content stream already carries the rotation. A null image
     * or null texts skips that part, and a new text object is opened per call because drawImage is
     * not allowed inside beginText/endText.
     */
    private void showImageAndText(PDPageContentStream pageContent, double theta, float x, float y,
            PDImageXObject image, float imgOffsetX, float imgOffsetY, float imgW, float imgH, String[] texts,
            float textOffsetX, float textOffsetY, WatermarkParameter param, PDFont font) throws IOException {
        if (image != null) {
            pageContent.drawImage(image, x + imgOffsetX, y + imgOffsetY, imgW, imgH);
        }
        if (texts != null) {
            boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
            pageContent.beginText();
            showTextNewLine(pageContent, texts, theta, x + textOffsetX, y + textOffsetY, param.getSize(), font, isRtl);
            pageContent.endText();
        }
    }

    /**
     * Writes each line at the line-matrix start moved down by fontSize. In right-aligned mode it
     * also moves the start horizontally by the difference in widths, so every line ends at the
     * first line's right edge.
     */
    private void showTextNewLine(PDPageContentStream pageContent, String[] texts, double theta, float x, float y,
            int fontSize, PDFont font, boolean isRtl) throws IOException {
        if (isRtl) {
            // setTextMatrix resets both the text and the line matrix, so each call starts at (x,
            // y) rotated by theta whatever earlier calls left behind.
            pageContent.setTextMatrix(Matrix.getRotateInstance(theta, x, y));
            for (int i = 0; i < texts.length; i++) {
                pageContent.showText(texts[i]);
                // 当前行文字宽度、下一行文字宽度
                float textWidth = font.getStringWidth(texts[i]) * fontSize / 1000;
                float offset = 0f;
                if (i < texts.length - 1) {
                    offset = font.getStringWidth(texts[i+1]) * fontSize / 1000;
                }
                pageContent.newLineAtOffset(textWidth - offset, -fontSize);
            }
        } else {
            pageContent.setTextMatrix(Matrix.getRotateInstance(theta, x, y));
            for (String text : texts) {
                pageContent.showText(text);
                // The line spacing equals the font size, not the font's ascent plus descent.
                pageContent.newLineAtOffset(0, -fontSize);
            }
        }
    }

    /**
     * Opens a content stream appended after the page's existing content and saves the graphics
     * state, which the caller must restore before closing. It sets the fill alpha and, only when a
     * font is given, the fill colour and the font.
     */
    @NotNull
    private static PDPageContentStream getPdPageContentStream(WatermarkParameter watermark, PDDocument document, PDPage page, PDFont font)
            throws IOException {
        // With resetContext set to true, PDFBox wraps the existing content in save/restore so that
        // any transform it leaves behind does not move the watermark; the new stream is
        // compressed.
        PDPageContentStream content = new PDPageContentStream(document, page,
                PDPageContentStream.AppendMode.APPEND, true, true);
        content.saveGraphicsState();
        PDExtendedGraphicsState graph = new PDExtendedGraphicsState();
        // The non-stroking alpha applies to filled text and to images, which covers everything
        // these methods draw.
        graph.setNonStrokingAlphaConstant(watermark.getAlpha());
        graph.setAlphaSourceFlag(true);
        content.setGraphicsStateParameters(graph);
        if (font != null) {
            content.setNonStrokingColor(watermark.getColor().getRed(), watermark.getColor().getGreen(), watermark.getColor().getBlue());
            content.setFont(font, watermark.getSize());
        }
        return content;
    }

    /**
     * X part of rotating the point (x, y) counter-clockwise by theta radians about the origin;
     * computeY gives the matching Y.
     */
    private static float computeX(double theta, float x, float y) {
        return (float) (x * Math.cos(theta) - y * Math.sin(theta));
    }

    /**
     * Swaps width and height for rotations of 90 and 270 degrees: a 595x842 page at 90 gives
     * 842x595, and at 180 it stays 595x842.
     */
    private static float[] getRotatedWidthHeight(int rotation, float pageW, float pageH) {
        return new float[]{
                rotation % 180 == 0 ? pageW : pageH,
                rotation % 180 == 0 ? pageH : pageW
        };
    }

    /**
     * Lower-left corner of the visible page in the coordinates left by rotating the stream by the
     * page rotation. Values other than 90, 180 and 270 fall through to the unshifted origin. For
     * example, 180 on a 595x842 page gives (-595, -842).
     */
    private static float[] getLowerLeftXY(int rotation, float x, float y, float pageW, float pageH) {
        float[] coordinate = new float[2];
        switch (rotation) {
            case 90:
                coordinate[0] = x;
                coordinate[1] = y - pageW;
                break;
            case 180:
                coordinate[0] = x - pageW;
                coordinate[1] = y - pageH;
                break;
            case 270:
                coordinate[0] = x - pageH;
                coordinate[1] = y;
                break;
            default:
                coordinate[0] = x;
                coordinate[1] = y;
                break;
        }
        return coordinate;
    }

    /**
     * Y part of rotating (x, y) counter-clockwise by theta about the origin.
     */
    private static float computeY(double theta, float x, float y) {
        return (float) (x * Math.sin(theta) + y * Math.cos(theta));
    }

    /**
     * Ascent plus the absolute descent scaled from font units; ascent 880 and descent -120 at size
     * 20 give 17.6 + 2.4 = 20.
     */
    private static float getFontHeight(PDFont font, int fontSize) {
        float ascent = font.getFontDescriptor().getAscent() / 1000 * fontSize;
        float descent = Math.abs(font.getFontDescriptor().getDescent()) / 1000 * fontSize;
        return ascent + descent;
    }

    /**
     * Widest line in text-space units, measured as in getTextWidth; an empty array gives 0.
     */
    private static float getMaxTextWidth(String[] texts, int fontSize, PDFont font) throws IOException {
        float l = 0;
        for (String text : texts) {
            l = Math.max(l, font.getStringWidth(text) * fontSize / 1000);
        }
        return l;
    }

    /**
     * Width of one line at the given size, in the same units as the coordinates passed to
     * drawImage and the text matrix.
     */
    private static float getTextWidth(String text, int fontSize, PDFont font) throws IOException {
        return font.getStringWidth(text) * fontSize / 1000;
    }
}

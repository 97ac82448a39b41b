/*
 * Stamps a text watermark, an image watermark or an image combined with text onto a decoded raster
 * image, and writes the result as PNG. Each public method decodes the source and paints it onto an
 * ARGB canvas. It then asks BeginPoint to turn the position name into a top-left point. An
 * unrecognised name yields (-1,-1), which switches to tiling a prepared tile across the whole
 * image from the style's X1/Y1 offset, optionally rescaled through calculateScale. A named
 * position instead draws once at that point, with any picture forced to IMAGE_WIDTH wide. When
 * both the parameter and the global config flag ask for compression, the canvas passes through
 * outputResult and then outputResultBySize.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.IOUtils;

/**
 * 图片水印处理工具
 *
 */
public class ImageWatermarkHandler extends AbstractWatermarkHandler implements IWatermarkHandler {

    private static final Log logger = LogFactory.getLog(ImageWatermarkHandler.class);
    /**
     * Width in pixels of the watermark picture in the named-position modes; calImageHeight derives
     * the height so the aspect ratio is kept, and the image-plus-text layouts offset their text by
     * this width.
     */
    protected static final int IMAGE_WIDTH = 50;

    /**
     * 增加水印文字
     * 采用ThumbNailator作为图片压缩工具
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param param        参数
     * @throws IOException ioException
     */
    @Override
    public void watermarkTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter param) throws IOException {
        // Timing feeds only the debug logs; here startTime is reset after drawing, so the second
        // log measures encoding alone.
        long startTime = System.currentTimeMillis();
        //用于计算布满水印的frame大小
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        // X1/Y1 place the first tile's top-left corner; tiling runs right and down from there, so
        // a positive offset leaves an unstamped strip along the top and left edges.
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        // The screen width is used only by calculateScale when the tile is rescaled.
        int screenWidth = param.getStyle().getResolution().getWidth();

        // Must be taken before ImageIO.read consumes the stream; it is the byte count readable
        // without blocking and serves as the source size in outputResultBySize's ratio.
        int srcSize = inputStream.available();
        // read image
        BufferedImage srcImg = ImageIO.read(inputStream);
        // ImageIO.read returns null when no registered reader recognises the data, in which case
        // this call throws NullPointerException before anything is written.
        int srcWidth = srcImg.getWidth(null);
        int srcHeight = srcImg.getHeight(null);

        // The frame size, not the tile's real size, is passed as the mark size, so named positions
        // are aligned to the configured frame.
        BeginPoint beginPoint = new BeginPoint(param.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();
        // add text watermark to the source image

        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        // The canvas is ARGB, so transparent pixels in the watermark blend over the source instead
        // of covering it.
        Graphics2D g = resultImg.createGraphics();
        // The source is painted first; everything drawn afterwards lands on top of it.
        g.drawImage(srcImg, 0, 0, srcWidth, srcHeight, null);




        // (-1,-1) only comes from BeginPoint's default case, meaning the position name matched
        // none of the named spots and the whole image is tiled.
        if(beginPoint.getX() == -1 && beginPoint.getY() == -1){
            BufferedImage watermark = drawWatermarkTxt(param);

            BufferedImage scaledWatermark = watermark;
            if (param.getStyle().isScale()) {
                // Rescales the tile relative to source width, frame width and screen width;
                // without the style flag the tile keeps its drawn size.
                scaledWatermark = getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }

            int scaledWidth = scaledWatermark.getWidth();
            int scaledHeight = scaledWatermark.getHeight();
            // Tiles step by the tile size until they pass the edge, with the Graphics clipping the
            // last ones; e.g. srcWidth 1000, X1 0, tile width 300 gives columns at 0, 300, 600 and
            // 900.
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(scaledWatermark, x, y, scaledWidth, scaledHeight, null);
                }
            }


        }else {
            // The begin point is the text's top: the baseline lies one ascent below it.
            g.drawString(param.getText(), beginPoint.getX(), beginPoint.getY() + g.getFontMetrics().getAscent());
        }

        // Releases the Graphics only after every draw call, since later draws would need it.
        g.dispose();

        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");
        startTime = System.currentTimeMillis();

        // Compression needs both the per-request flag and the global config switch; otherwise the
        // full-size canvas is written unchanged.
        if(param.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            // use thumb to cut quality & size
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            // First stage caps the pixel size of the result; the encoded bytes are kept in memory
            // so their length can be measured.
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            // On a ByteArrayInputStream, available() equals the buffer length, so retSize is the
            // exact PNG size from the first stage.
            int retSize = tempInput.available();
            // The bytes are decoded again because outputResultBySize takes an image, not bytes.
            BufferedImage tempResult = ImageIO.read(tempInput);

            outputResultBySize(srcSize, retSize, tempResult, outputStream);
        }else {
            // Output is always PNG whatever the input format, which keeps the alpha channel of the
            // ARGB canvas.
            ImageIO.write(resultImg, "png", outputStream);
        }
        logger.debug("output cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * 增加水印图片
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param watermarkParameter        参数
     * @throws IOException ioException
     */
    @Override
    public void watermarkImg(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        // startTime is not reset after drawing in this method, so the final "cost" log spans
        // decoding, drawing and encoding.
        long startTime = System.currentTimeMillis();
        //用于计算布满水印的frame大小
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        // Only calculateScale uses the screen width.
        int screenWidth = watermarkParameter.getStyle().getResolution().getWidth();

        // Captured before the decode reads the stream, for the same size ratio as in watermarkTxt.
        int srcSize = inputStream.available();
        // read image
        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);
        int srcHeight = srcImg.getHeight(null);

        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resultImg.createGraphics();
        // Bilinear interpolation applies to the scaled draw on the next line and to the watermark
        // draws that follow on this Graphics.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The source is drawn through a smooth-scaled instance of its own size, so the canvas
        // keeps the original dimensions.
        g.drawImage(srcImg.getScaledInstance(srcWidth, srcHeight,  Image.SCALE_SMOOTH), 0, 0, null);

        // add image watermark to the source image
        BeginPoint beginPoint = new BeginPoint(watermarkParameter.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();
        // Default position: tile the prepared watermark over the whole image, starting from X1/Y1.
        if(beginPoint.getX() == -1 && beginPoint.getY() == -1){
            BufferedImage watermark = drawWatermarkImg(watermarkParameter);

            BufferedImage scaledWatermark = watermark;
            if (watermarkParameter.getStyle().isScale()) {
                scaledWatermark = getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }

            int scaledWidth = scaledWatermark.getWidth();
            int scaledHeight = scaledWatermark.getHeight();
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(scaledWatermark, x, y, scaledWidth, scaledHeight, null);
                }
            }

        }else {
            // The whole watermark stream is read into memory before its size is checked.
            byte[] imgBytes = IOUtils.toByteArray(watermarkParameter.getImage());
            // 水印图片最大 10MB
            if(imgBytes.length > LIMIT_WATER_IMG_SIZE){
                // An oversize watermark image ends the call early: the undecorated source is
                // written as PNG and the compression stage is skipped.
                logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
                // the original image, without a watermark
                ImageIO.write(srcImg, "png", outputStream);
                return;
            }
            // ImageIcon decodes the bytes; its getWidth/getHeight feed the aspect-ratio
            // calculation below.
            Image watermarkImg = new ImageIcon(imgBytes).getImage();
            // e.g. a 200x100 watermark gives 50*(100/200) = 25, so it is drawn 50x25 at the begin
            // point; the cast truncates any fraction.
            int imageHeight = (int)calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH);
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, imageHeight, null);

        }

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g.dispose();

        // No reset follows this log, unlike watermarkTxt.
        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");

        //is compress ?
        if(watermarkParameter.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            // use thumb to cut quality & size
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            // Same two-stage compression as in watermarkTxt: cap the pixel size, measure the
            // encoded bytes, then maybe shrink again by size ratio.
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);

            outputResultBySize(srcSize, retSize, tempResult, outputStream);
        }else {
            ImageIO.write(resultImg, "png", outputStream);
        }
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * 增加图片和图片下文字的水印
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param watermarkParameter        参数
     * @throws IOException ioException
     */
    @Override
    public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        // Same flow as watermarkImg; the fixed-position branch adds the text under the picture.
        long startTime = System.currentTimeMillis();
        //用于计算布满水印的frame大小
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        int screenWidth = watermarkParameter.getStyle().getResolution().getWidth();


        // Read before decoding so it still reflects the unread stream.
        int srcSize = inputStream.available();
        // read image
        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);
        int srcHeight = srcImg.getHeight(null);

        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resultImg.createGraphics();
        g.drawImage(srcImg, 0, 0, srcWidth, srcHeight, null);

        // add image watermark to the source image
        BeginPoint beginPoint = new BeginPoint(watermarkParameter.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();
        if(beginPoint.getX() == -1 && beginPoint.getY() == -1){
            // The tile for this mode comes from drawWatermarkUpImgUnderTxt and is tiled exactly as
            // in the other methods.
            BufferedImage watermark = drawWatermarkUpImgUnderTxt(watermarkParameter);

            BufferedImage scaledWatermark = watermark;
            if (watermarkParameter.getStyle().isScale()) {
                scaledWatermark = getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }

            int scaledWidth = scaledWatermark.getWidth();
            int scaledHeight = scaledWatermark.getHeight();
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(scaledWatermark, x, y, scaledWidth, scaledHeight, null);
                }
            }

        }else {
            // Same 10MB guard as watermarkImg, with the source written unchanged on failure.
            byte[] imgBytes = IOUtils.toByteArray(watermarkParameter.getImage());
            // 水印图片最大 10MB
            if(imgBytes.length > LIMIT_WATER_IMG_SIZE){
                logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
                // the original image, without a watermark
                ImageIO.write(srcImg, "png", outputStream);
                return;
            }
            Image watermarkImg = new ImageIcon(imgBytes).getImage();
            // Picture height follows its aspect ratio at 50 px wide, e.g. 100x200 gives 100.
            int imageHeight = (int)calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH);
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, imageHeight, null);
            // drawString takes the baseline, so the text's baseline sits 5 pixels below the
            // picture's bottom edge, left-aligned with it.
            g.drawString(watermarkParameter.getText(), beginPoint.getX(), beginPoint.getY()+imageHeight + 5);

        }

        g.dispose();
        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");

        //is compress ?
        if(watermarkParameter.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            // use thumb to cut quality & size
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            // Pixel-size cap first; its encoded length becomes resultSize for the size-based
            // stage.
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);
            outputResultBySize(srcSize, retSize, tempResult, outputStream);
        }else {
            ImageIO.write(resultImg, "png", outputStream);
        }
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * 图片左 + 文字右
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param param        参数
     * @throws IOException ioException
     */
    @Override
    public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter param) throws IOException {
        // Fixed-position layout: picture at the begin point, text to its right.
        long startTime = System.currentTimeMillis();
        //用于计算布满水印的frame大小
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int screenWidth = param.getStyle().getResolution().getWidth();

        // Source byte count, taken before the decode consumes the stream.
        int srcSize = inputStream.available();
        // read image
        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);
        int srcHeight = srcImg.getHeight(null);

        // add text watermark to the source image
        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resultImg.createGraphics();
        g.drawImage(srcImg, 0, 0, srcWidth, srcHeight, null);

        BeginPoint beginPoint = new BeginPoint(param.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            // Tile mode uses the prepared left-image/right-text tile, so the fixed-position layout
            // below does not apply here.
            BufferedImage watermark = drawWatermarkLeftImgRightTxt(param);

            BufferedImage scaledWatermark = watermark;
            if (param.getStyle().isScale()) {
                scaledWatermark = getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }
            int scaledWidth = scaledWatermark.getWidth();
            int scaledHeight = scaledWatermark.getHeight();
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(scaledWatermark, x, y, scaledWidth, scaledHeight, null);
                }
            }

        } else {
            // Same size guard as the other image modes.
            byte[] imgBytes = IOUtils.toByteArray(param.getImage());
            // 水印图片最大 10MB
            if(imgBytes.length > LIMIT_WATER_IMG_SIZE){
                logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
                // the original image, without a watermark
                ImageIO.write(srcImg, "png", outputStream);
                return;
            }
            Image watermarkImg = new ImageIcon(imgBytes).getImage();
            String text = param.getText();
            int imageHeight = (int) calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH);
            // The text height comes from a throwaway JLabel's default font, not from the Graphics'
            // current font used for drawing.
            JLabel label = new JLabel();
            label.setText(text);
            FontMetrics metrics = label.getFontMetrics(label.getFont());
            // getHeight is ascent plus descent plus leading of that label font.
            int textHeight = metrics.getHeight();

            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, imageHeight, null);
            // Text starts 5 px after the 50 px picture; its baseline is the midpoint of text and
            // picture heights plus 5, e.g. imageHeight 25, textHeight 16 gives (41)/2+5 = 25,
            // level with the picture's bottom.
            g.drawString(text, beginPoint.getX() + IMAGE_WIDTH + 5, beginPoint.getY() + (textHeight + imageHeight)/2 + 5);

        }

        g.dispose();
        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");

        //is compress ?
        if(param.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            // use thumb to cut quality & size
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            // Same two-stage compression path as the other modes.
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);
            outputResultBySize(srcSize, retSize, tempResult, outputStream);
        }else {
            ImageIO.write(resultImg, "png", outputStream);
        }
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * 图片右 + 文字左
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param param        参数
     * @throws IOException ioException
     */
    @Override
    public void watermarkRightImgLeftTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter param) throws IOException {
        // Mirror of watermarkLeftImgRightTxt: text at the begin point, picture after it.
        long startTime = System.currentTimeMillis();

        //用于计算布满水印的frame大小
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int screenWidth= param.getStyle().getResolution().getWidth();
        // Must precede the decode so it measures the unread source.
        int srcSize = inputStream.available();
        // read image
        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);
        int srcHeight = srcImg.getHeight(null);

        // add text watermark to the source image
        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resultImg.createGraphics();
        g.drawImage(srcImg, 0, 0, srcWidth, srcHeight, null);

        BeginPoint beginPoint = new BeginPoint(param.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();
        if(beginPoint.getX() == -1 && beginPoint.getY() == -1){
            // Tile mode draws the prepared right-image/left-text tile over the image.
            BufferedImage watermark = drawWatermarkRightImgLeftTxt(param);

            BufferedImage scaledWatermark = watermark;
            if (param.getStyle().isScale()) {
                scaledWatermark = getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }
            int scaledWidth = scaledWatermark.getWidth();
            int scaledHeight = scaledWatermark.getHeight();
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(scaledWatermark, x, y, scaledWidth, scaledHeight, null);
                }
            }

        }else {
            // Same 10MB guard; an oversize picture leaves the source unwatermarked.
            byte[] imgBytes = IOUtils.toByteArray(param.getImage());
            // 水印图片最大 10MB
            if(imgBytes.length > LIMIT_WATER_IMG_SIZE){
                logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
                // the original image, without a watermark
                ImageIO.write(srcImg, "png", outputStream);
                return;
            }
            Image watermarkImg = new ImageIcon(imgBytes).getImage();
            String text = param.getText();

            int imageHeight = (int)calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH);
            JLabel label = new JLabel();
            label.setText(text);
            FontMetrics metrics = label.getFontMetrics(label.getFont());
            // As in the left-image layout, this height comes from the label's default font.
            int textHeight= metrics.getHeight();

            // Text on the left, the image after it.
            int textWidth = g.getFontMetrics().stringWidth(text);
            // Same baseline rule as the left-image layout, but starting at the begin point itself.
            g.drawString(text, beginPoint.getX(), beginPoint.getY() + (textHeight + imageHeight)/2 + 5);
            // The picture's x depends on the text width measured with the Graphics font, so long
            // text pushes the picture further right; e.g. 120 px of text puts it at x+125.
            g.drawImage(watermarkImg, beginPoint.getX() + textWidth + 5, beginPoint.getY(), IMAGE_WIDTH, imageHeight, null);
        }

        g.dispose();
        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");

        //is compress ?
        if(param.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            // use thumb to cut quality & size
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            // Pixel cap, then size-ratio shrink, as in the other modes.
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);
            outputResultBySize(srcSize, retSize, tempResult, outputStream);
        }else {
            ImageIO.write(resultImg, "png", outputStream);
        }
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }


    /**
     * Height for a target width that keeps the w:h ratio; e.g. w 400, h 300, target 50 gives 37.5,
     * which callers truncate to 37.
     */
    protected double calImageHeight(double w, double h, double targetWidth){
        return targetWidth * (h/w);
    }

    /**
     * 根据原始文件和 水印frame的大小，计算出水印应当被缩放到多大的比例，并返回缩放后的水印
     */
    private BufferedImage getScaledWatermark(BufferedImage watermark, int srcWidth, int frameWidth, int screenWidth) throws IOException {
        // Thumbnailator scales the tile by one factor for both axes; the result is encoded to PNG
        // and decoded back to get a BufferedImage.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thumbnails.of(watermark)
                  .scale(this.calculateScale(srcWidth, frameWidth, screenWidth))
                  .outputFormat("png")
                  .toOutputStream(out);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Each division rounds to two decimals HALF_DOWN. e.g. screen 1920, frame 300, src 1200:
     * 1920/300 = 6.40, 6.40/3.3012 gives 1.94, 1200/300 = 4.00, 4.00/1.94 gives 2.06, so the tile
     * is doubled.
     */
    private double calculateScale(int srcWidth, int frameWidth, int screenWidth) {
        BigDecimal magic = BigDecimal.valueOf(screenWidth).divide(BigDecimal.valueOf(frameWidth), 2, RoundingMode.HALF_DOWN)
                .divide(BigDecimal.valueOf(3.3012), 2, RoundingMode.HALF_DOWN);
        BigDecimal d = BigDecimal.valueOf(srcWidth).divide(BigDecimal.valueOf(frameWidth), 2, RoundingMode.HALF_DOWN);

        return d.divide(magic, 2, RoundingMode.HALF_DOWN).doubleValue();
    }

    /**
     * Caps the longer side by pixel count before encoding to PNG; images at most 2560 px on their
     * longer side keep scale 1.
     */
    private void outputResult(int srcWidth, int srcHeight, BufferedImage resultImg, OutputStream outputStream) throws IOException {
        double scale = 1F;
        int calcLength = Math.max(srcWidth, srcHeight);
        int HD_1080p = 1920;
        int QHD_2k = 2560;
        int UHD_4k = 3840;

        // Longer side above 2560 is brought to about 1920; e.g. 3000x2000 gives 1920/3000 = 0.64.
        if(calcLength > QHD_2k){
            scale = BigDecimal.valueOf(HD_1080p).divide(BigDecimal.valueOf(calcLength), 2, RoundingMode.HALF_UP).doubleValue();
        }
        // Checked after the 2560 test so it overrides it; above 3840 the target is 2560, e.g. 5000
        // gives 0.51.
        if(calcLength > UHD_4k){
            scale = BigDecimal.valueOf(QHD_2k).divide(BigDecimal.valueOf(calcLength), 2, RoundingMode.HALF_UP).doubleValue();
        }

        // The scale applies to both axes, so 0.64 leaves about 41% of the pixels.
        Thumbnails.of(resultImg)
                .scale(scale)
                .outputFormat("png")
                .toOutputStream(outputStream);
    }

    /**
     * Second stage: shrinks further only when the PNG grew much larger than the source and both
     * sizes pass their thresholds.
     */
    private void outputResultBySize(int srcSize, int resultSize, BufferedImage resultImg, OutputStream outputStream) throws IOException {

        int SIZE_3M = 3 * 1024 * 1024;
        int SIZE_300K = 300 * 1024;
        // Rounded HALF_UP to two places, then intValue truncates; e.g. result 4194304 over source
        // 409600 is 10.24, giving 10.
        int ratio = BigDecimal.valueOf(resultSize).divide(BigDecimal.valueOf(srcSize), 2, RoundingMode.HALF_UP).intValue();
        // Branches are tried from the largest ratio down, so 10.24 picks 0.2; the same thresholds
        // guard every branch.
        if (ratio >= 10 && srcSize > SIZE_300K && resultSize > SIZE_3M) {
            // A 0.2 scale on both axes keeps about 4% of the pixels.
            Thumbnails.of(resultImg).scale(0.2).outputFormat("png").toOutputStream(outputStream);
        } else if (ratio >= 5 && srcSize > SIZE_300K && resultSize > SIZE_3M) {
            Thumbnails.of(resultImg).scale(0.4).outputFormat("png").toOutputStream(outputStream);
        } else if (ratio >= 3 && srcSize > SIZE_300K && resultSize > SIZE_3M) {
            Thumbnails.of(resultImg).scale(0.6).outputFormat("png").toOutputStream(outputStream);
        } else {
            // Any case failing the ratio or thresholds writes the image unchanged as PNG.
            ImageIO.write(resultImg, "png", outputStream);
        }
    }

    /**
     * Turns a position name and the source and mark sizes into a top-left drawing point; invoke
     * must run before getX/getY, which otherwise return 0.
     */
    protected static class BeginPoint {
        private String position;
        private int srcWidth;
        private int srcHeight;
        private int markHeight;
        private int markWidth;
        private int x;
        private int y;

        /**
         * markWidth comes before markHeight here, the reverse of the field order.
         */
        public BeginPoint(String position, int srcWidth, int srcHeight, int markWidth, int markHeight) {
            this.position = position;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.markHeight = markHeight;
            this.markWidth = markWidth;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        /**
         * Computes x/y and returns this so construction and lookup chain in one expression.
         */
        public BeginPoint invoke() {
            // A switch on a null String throws NullPointerException, so a position must be set.
            switch (position) {
                case "topLeft":
                    x = 0;
                    y = 0;
                    break;
                case "topRight":
                    // Right-aligned: the mark's right edge meets the source's right edge; x is
                    // negative when the mark is wider.
                    x = srcWidth - markWidth;
                    y = 0;
                    break;
                case "topCenter":
                    // Integer division floors the centring; e.g. src 1001, mark 300 gives 350.
                    x = ((srcWidth - markWidth)/2);
                    y = 0;
                    break;
                case "center":
                    x = ((srcWidth - markWidth)/2);
                    y = ((srcHeight - markHeight)/2);
                    break;
                case "centerLeft":
                    x = 0;
                    y = ((srcHeight - markHeight)/2);
                    break;
                case "centerRight":
                    x = (srcWidth - markWidth);
                    y = ((srcHeight - markHeight)/2);
                    break;
                case "bottomLeft":
                    x = 0;
                    y = srcHeight - markHeight;
                    break;
                case "bottomCenter":
                    x = ((srcWidth - markWidth)/2);
                    y = srcHeight - markHeight;
                    break;
                case "bottomRight":
                    x = srcWidth - markWidth;
                    y = srcHeight - markHeight;
                    break;
                // Unrecognised names give (-1,-1), which every caller reads as tile mode.
                default:
                    x = -1;
                    y = -1;
                    break;
            }
            return this;
        }
    }
}

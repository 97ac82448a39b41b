/*
 * Stamps a watermark onto every frame of a GIF by decoding each frame with ImageIO, drawing on it,
 * and re-encoding the frames in order with their own metadata. Each public entry point hands the
 * same work to watermarkGif. That method reads the watermark image bytes once, walks the frames
 * and lets drawWatermark pick a drawer from the parameter's type. All drawers place marks against
 * the first frame's size and subtract each frame's left and top offset, so a mark stays at one
 * spot on the shared canvas while smaller frames move. The parameter is shared and changed along
 * the way: its image stream is replaced before every frame.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Uses members it does not declare itself: the tile builders such as drawWatermarkTxt(param),
 * BeginPoint, calImageHeight, IMAGE_WIDTH and LIMIT_WATER_IMG_SIZE.
 */
public class GifImageWatermarkHandler extends ImageWatermarkHandler {
    private static final Log logger = LogFactory.getLog(GifImageWatermarkHandler.class);

    /**
     * All five entry points make the same watermarkGif call, and what gets drawn follows the
     * parameter's type, not which entry point was called; a TEXT parameter passed to watermarkImg
     * still draws text.
     */
    @Override
    public void watermarkTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter param) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, param);
        // On false outputStream holds the original GIF; the only thing skipped here is the success log.
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkTxt success");
    }

    @Override
    public void watermarkImg(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkImg success");
    }

    @Override
    public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkUpImgUnderTxt success");
    }

    @Override
    public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkLeftImgRightTxt success");
    }

    @Override
    public void watermarkRightImgLeftTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkRightImgLeftTxt success");
    }

    private boolean watermarkGif(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        Integer type = watermarkParameter.getType();
        Image watermarkImg = null;
        byte[] imgBytes = null;
        // Only the four types with an image read the watermark image; TEXT leaves imgBytes and
        // watermarkImg null, so no stream is replaced per frame and the text drawer never touches
        // watermarkImg.
        if (type == WatermarkType.IMG.ordinal() || type == WatermarkType.UP_IMG_UNDER_TEXT.ordinal() || type == WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() || type == WatermarkType.RIGHT_IMG_LEFT_TEXT.ordinal()) {
            // The whole image stream is buffered in memory so its size can be checked and so it
            // can be served again as a fresh stream for every frame.
            imgBytes = IOUtils.toByteArray(watermarkParameter.getImage());
            // LIMIT_WATER_IMG_SIZE is 10 * 1024 * 1024 = 10485760 bytes; an image of exactly that
            // size still passes.
            if (imgBytes.length > LIMIT_WATER_IMG_SIZE) {
                logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
                // Returns before the writer is created, with the original GIF copied to
                // outputStream unchanged.
                IOUtils.copy(inputStream, outputStream);
                return false;
            }
            // This decoded Image is used only by the fixed-position branches; tiled marks are
            // built from the parameter's stream instead.
            watermarkImg = new ImageIcon(imgBytes).getImage();
        }

        // Takes the first reader registered for the gif suffix; the writer below is the one
        // ImageIO pairs with it, so the frames are re-encoded as GIF.
        ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
        ImageInputStream imageInputStream = ImageIO.createImageInputStream(inputStream);
        reader.setInput(imageInputStream);
        ImageWriter writer = ImageIO.getImageWriter(reader);
        ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream);
        try {
            writer.setOutput(imageOutputStream);
            // A frame sequence must be opened before any writeToSequence call and closed by
            // endWriteSequence; null here means no stream metadata is supplied.
            writer.prepareWriteSequence(null);
            // Passing true lets the reader scan the whole input to count the frames, so the loop
            // bound is exact.
            int frameCount = reader.getNumImages(true);
            int firstFrameHeight = 0, firstFrameWidth = 0;
            for (int i = 0; i < frameCount; i++) {
                BufferedImage frame = reader.read(i);
                // The first frame's size serves as the canvas size for every frame. Later frames
                // can be smaller pieces placed at an offset, and their own size is never used for
                // layout.
                if (i == 0) {
                    firstFrameHeight = frame.getHeight();
                    firstFrameWidth = frame.getWidth();
                }
                IIOMetadata metadata = reader.getImageMetadata(i);
                // The native GIF image metadata holds an ImageDescriptor node whose
                // imageLeftPosition and imageTopPosition place this frame on the canvas; if none
                // is found, both offsets stay 0.
                Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
                NodeList children = tree.getChildNodes();
                int imageLeftPosition = 0, imageTopPosition = 0;
                for (int j = 0; j < children.getLength(); j++) {
                    Node node = children.item(j);
                    if (node.getNodeName().equals("ImageDescriptor")) {
                        NamedNodeMap map = node.getAttributes();
                        imageLeftPosition = Integer.parseInt(map.getNamedItem("imageLeftPosition").getNodeValue());
                        imageTopPosition = Integer.parseInt(map.getNamedItem("imageTopPosition").getNodeValue());
                        break;
                    }
                }
                // Drawing goes straight onto the decoded frame, so anything outside the frame's
                // own bounds is clipped; each frame gets a new Graphics2D, which the drawer
                // disposes.
                Graphics2D g = frame.createGraphics();
                if (imgBytes != null) {
                    // the tile drawers read the image stream, which the read above has used up
                    watermarkParameter.setImage(new ByteArrayInputStream(imgBytes));
                }
                drawWatermark(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight,imageLeftPosition, imageTopPosition);
                // The frame's own metadata is written back with it, which keeps its offset and its
                // other per-frame settings; only the pixels change.
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
            imageOutputStream.flush();
        } finally {
            // Also on a failed frame: closing the image streams removes their cache files and
            // leaves inputStream and outputStream open.
            reader.dispose();
            writer.dispose();
            imageInputStream.close();
            imageOutputStream.close();
        }
        return true;
    }

    /**
     * Picks one drawer from the type. A type matching none of the five draws nothing, yet the
     * frame is still written unchanged. firstFrameWidth and firstFrameHeight arrive in every
     * drawer as imageWidth and imageHeight.
     */
    private void drawWatermark(Image watermarkImg, WatermarkParameter watermarkParameter,
                               Graphics2D g, int firstFrameWidth, int firstFrameHeight,
                               int imageLeftPosition, int imageTopPosition) throws IOException {
        Integer type = watermarkParameter.getType();
        if (type == WatermarkType.TEXT.ordinal()) {
            drawWatermarkTxt(watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        } else if (type == WatermarkType.IMG.ordinal()) {
            drawWatermarkImg(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        } else if (type == WatermarkType.UP_IMG_UNDER_TEXT.ordinal()) {
            drawWatermarkUpImgUnderTxt(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        } else if (type == WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal()) {
            drawWatermarkLeftImgRightTxt(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        } else if (type == WatermarkType.RIGHT_IMG_LEFT_TEXT.ordinal()) {
            drawWatermarkRightImgLeftTxt(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        }
    }

    /**
     * Works on the canvas size, not the frame's, and on the style's tile size; BeginPoint
     * returning (-1, -1) selects tiling, and any other point selects a single mark.
     */
    private void drawWatermarkTxt(WatermarkParameter watermarkParameter, Graphics2D g, int imageWidth, int imageHeight, int imageLeftPosition, int imageTopPosition) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String text = watermarkParameter.getText();
        String position = watermarkParameter.getPosition();
        BeginPoint beginPoint = new BeginPoint(position, imageWidth, imageHeight, frameWidth, frameHeight).invoke();
        // Tiles start at (X1, Y1) and step by frameWidth and frameHeight until the canvas size is
        // passed, so both steps must be positive for the loops to end. With imageWidth 500, X1 0
        // and frameWidth 200, x runs 0, 200, 400. A frame whose left offset is 100 draws those
        // tiles at -100, 100 and 300 in its own pixels, where they line up with the other frames.
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            BufferedImage watermark = drawWatermarkTxt(watermarkParameter);
            for (int x = X1; x < imageWidth; x += frameWidth) {
                for (int y = Y1; y < imageHeight; y += frameHeight) {
                    // drawImage scales the tile into a frameWidth by frameHeight cell at its
                    // canvas spot minus this frame's offset.
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            // 指定位置水印
            // The begin point is on the canvas, so it is shifted by this frame's offset too, and
            // it is the text's top: the baseline lies one ascent below it.
            g.translate(-imageLeftPosition, -imageTopPosition);
            g.drawString(text, beginPoint.getX(), beginPoint.getY() + g.getFontMetrics().getAscent());
        }
        // Disposing releases this frame's Graphics2D, so the translate above never carries into
        // the next frame.
        g.dispose();
    }

    private void drawWatermarkImg(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int imageWidth, int imageHeight, int imageLeftPosition, int imageTopPosition) throws IOException {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String text = watermarkParameter.getText();
        String position = watermarkParameter.getPosition();
        BeginPoint beginPoint = new BeginPoint(position, imageWidth, imageHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            BufferedImage watermark = drawWatermarkImg(watermarkParameter);
            for (int x = X1; x < imageWidth; x += frameWidth) {
                for (int y = Y1; y < imageHeight; y += frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            // 指定位置水印
            g.translate(-imageLeftPosition, -imageTopPosition);
            // The single image is drawn IMAGE_WIDTH wide at the begin point, with its height from
            // calImageHeight fed the decoded image's own width and height.
            int watermarkImgHeight = (int) calImageHeight(watermarkImg.getWidth(null),  watermarkImg.getHeight(null), IMAGE_WIDTH);
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, watermarkImgHeight, null);
        }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g.dispose();
    }

    private void drawWatermarkLeftImgRightTxt(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int imageWidth, int imageHeight, int imageLeftPosition, int imageTopPosition) throws IOException {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String text = watermarkParameter.getText();
        String position = watermarkParameter.getPosition();
        BeginPoint beginPoint = new BeginPoint(position, imageWidth, imageHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            // Same tiling as the text drawer, with a tile holding the image left and the text
            // right, built from the parameter.
            BufferedImage watermark = drawWatermarkLeftImgRightTxt(watermarkParameter);
            for (int x = X1; x < imageWidth; x += frameWidth) {
                for (int y = Y1; y < imageHeight; y += frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            // 指定位置水印
            g.translate(-imageLeftPosition, -imageTopPosition);
            int watermarkImgHeight = (int) calImageHeight(watermarkImg.getWidth(null),  watermarkImg.getHeight(null), IMAGE_WIDTH);
            int space = 5; // 图片与文字的间距
            JLabel label = new JLabel();
            label.setText(text);
            // textHeight comes from the label's default font, not from g's font, and is used only
            // to put the baseline near the image's vertical middle.
            FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
            int textHeight = fontMetrics.getHeight();
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, watermarkImgHeight, null);
            // Text starts 55 px right of the begin point (50 image width plus 5 gap). With
            // textHeight 16 and watermarkImgHeight 40, the baseline is at beginY + 28 + 5 = beginY + 33.
            g.drawString(text, beginPoint.getX() + IMAGE_WIDTH + space, beginPoint.getY() + (textHeight + watermarkImgHeight) / 2  + space);
        }
        g.dispose();
    }

    private void drawWatermarkRightImgLeftTxt(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int imageWidth, int imageHeight, int imageLeftPosition, int imageTopPosition) throws IOException {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String text = watermarkParameter.getText();
        String position = watermarkParameter.getPosition();
        BeginPoint beginPoint = new BeginPoint(position, imageWidth, imageHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            BufferedImage watermark = drawWatermarkRightImgLeftTxt(watermarkParameter);
            for (int x = X1; x < imageWidth; x += frameWidth) {
                for (int y = Y1; y < imageHeight; y += frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            // 指定位置水印
            g.translate(-imageLeftPosition, -imageTopPosition);
            int watermarkImgHeight = (int) calImageHeight(watermarkImg.getWidth(null),  watermarkImg.getHeight(null), IMAGE_WIDTH);
            int space = 5; // 图片与文字的间距
            JLabel label = new JLabel();
            label.setText(text);
            FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
            int textHeight = fontMetrics.getHeight();
            // Text on the left, the image after it.
            int textWidth = g.getFontMetrics().stringWidth(text);
            g.drawString(text, beginPoint.getX(), beginPoint.getY() + (textHeight + watermarkImgHeight) / 2  + space);
            g.drawImage(watermarkImg, beginPoint.getX() + textWidth + space, beginPoint.getY(), IMAGE_WIDTH, watermarkImgHeight, null);
        }
        g.dispose();
    }

    private void drawWatermarkUpImgUnderTxt(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int imageWidth, int imageHeight, int imageLeftPosition, int imageTopPosition) throws IOException {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String text = watermarkParameter.getText();
        String position = watermarkParameter.getPosition();
        BeginPoint beginPoint = new BeginPoint(position, imageWidth, imageHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            // Same tiling again, with a tile holding the image above the text.
            BufferedImage watermark = drawWatermarkUpImgUnderTxt(watermarkParameter);
            for (int x = X1; x < imageWidth; x += frameWidth) {
                for (int y = Y1; y < imageHeight; y += frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            // 指定位置水印
            g.translate(-imageLeftPosition, -imageTopPosition);
            int watermarkImgHeight = (int) calImageHeight(watermarkImg.getWidth(null),  watermarkImg.getHeight(null), IMAGE_WIDTH);
            int space = 5; // 图片与文字的间距
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, watermarkImgHeight, null);
            // The baseline sits 5 px below the image's bottom edge: with watermarkImgHeight 40 and
            // begin y 100, it is at y 145.
            g.drawString(watermarkParameter.getText(), beginPoint.getX(), beginPoint.getY() + watermarkImgHeight + space);
        }
        g.dispose();
    }
}

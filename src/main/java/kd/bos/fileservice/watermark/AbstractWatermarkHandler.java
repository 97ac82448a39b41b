/*
 * Renders watermark tiles as transparent ARGB images of the style's frame size, in five layouts:
 * text only, image only, image above text, image left of text and image right of text. Each public
 * method reads anchors and sizes from the WatermarkParameter, then calls initGraphics to set font,
 * colour, alpha and a rotation about the first anchor, and draws one copy. It then calls
 * reRotateGraphics so that a second copy is drawn rotated about the second anchor. Both copies go
 * through showTextNewLine or showImageAndText with the same offsets, and the Graphics2D is
 * disposed before the image is returned.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Holds no instance state; each draw method builds its own image and Graphics2D, so separate calls
 * share nothing but the static offset.
 */
public abstract class AbstractWatermarkHandler implements IWatermarkHandler {
    // vertical shift applied to the second watermark copy
    private static final int SECOND_OFFSET = -15;

    /**
     * Returns null and draws nothing when the text is null or empty. Otherwise it draws both
     * copies of the lines with the rotation nudge from getRotationOffsetX/Y added to each anchor,
     * and the second copy is also raised by SECOND_OFFSET. Example: rotation 30, left-aligned,
     * anchor (100, 50) gives a first block anchored at (125, 65).
     */
    public BufferedImage drawWatermarkTxt(WatermarkParameter param) {
        // Only Right alignment switches to right-aligned lines and to the right-to-left offset
        // pair.
        boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int X2 = param.getStyle().getX2();
        int Y2 = param.getStyle().getY2();
        int fontSize = param.getSize();
        int r = param.getRotation();
        WatermarkParameter.Style style = param.getStyle();
        if (param.getText() == null || param.getText().isEmpty()) {
            return null;
        } else {
            String[] texts = splitNewline(param);
            BufferedImage bufImg = new BufferedImage(
                    style.getFrameWidth(),
                    style.getFrameHeight(),
                    BufferedImage.TYPE_INT_ARGB
            );
            Graphics2D g = bufImg.createGraphics();
            // initGraphics must run before drawing because it sets the font and colour the lines
            // use and the rotation about (X1, Y1).
            initGraphics(g, param);
            showTextNewLine(isRtl, g, X1 + getRotationOffsetX(isRtl, r), Y1 + getRotationOffsetY(isRtl, r), texts, fontSize);
            // Without this step the second copy would be rotated about (X1, Y1) rather than about
            // its own anchor.
            reRotateGraphics(g, param);
            showTextNewLine(isRtl, g, X2 + getRotationOffsetX(isRtl, r), SECOND_OFFSET + Y2 + getRotationOffsetY(isRtl, r), texts, fontSize);
            g.dispose();
            return bufImg;
        }
    }

    /**
     * Draws the icon twice, scaled to at most MAX_HEIGHT tall, using the left-to-right rotation
     * offsets whatever the alignment. If ImageIO.read finds no reader for the data it returns
     * null, and the getWidth call throws NullPointerException.
     */
    public BufferedImage drawWatermarkImg(WatermarkParameter param) throws IOException {
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int X2 = param.getStyle().getX2();
        int Y2 = param.getStyle().getY2();
        int r = param.getRotation();
        BufferedImage image = ImageIO.read(param.getImage());
        int iconWidth = image.getWidth(null);
        int iconHeight = image.getHeight(null);
        // scale the icon down to a height of at most 30 pixels
        int width = iconHeight > MAX_HEIGHT ? MAX_HEIGHT * iconWidth / iconHeight : iconWidth;
        int height = Math.min(iconHeight, MAX_HEIGHT);
        // Pixels that are never drawn stay transparent.
        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufImg.createGraphics();
        this.initGraphics(g, param);
        g.drawImage(image, X1 + this.getRotationOffsetX(false, r), Y1 + this.getRotationOffsetY(false, r), width, height, null);
        this.reRotateGraphics(g, param);
        g.drawImage(image, X2 + this.getRotationOffsetX(false, r), SECOND_OFFSET + Y2 + this.getRotationOffsetY(false, r), width, height, null);
        g.dispose();
        return bufImg;
    }

    /**
     * Stacks the icon over the text block so that the last text baseline sits on y + height, with
     * the icon above by the block's height. Example: two lines of size 20 and an icon 30 tall put
     * the icon from y - 40 to y - 10 and the baselines at y + 10 and y + 30.
     */
    public BufferedImage drawWatermarkUpImgUnderTxt(WatermarkParameter param) throws IOException {
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int X2 = param.getStyle().getX2();
        int Y2 = param.getStyle().getY2();
        boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
        BufferedImage image = ImageIO.read(param.getImage());
        int iconWidth = image.getWidth(null);
        int iconHeight = image.getHeight(null);
        int width = iconHeight > MAX_HEIGHT ? MAX_HEIGHT * iconWidth / iconHeight : iconWidth;
        int height = Math.min(iconHeight, MAX_HEIGHT);
        String[] texts = this.splitNewline(param);
        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufImg.createGraphics();
        this.initGraphics(g, param);
        // Measured after initGraphics so that the widths come from the watermark font rather than
        // the default one.
        int maxTextWidth = getMaxTextWidth(texts, g);
        int fontSize = param.getSize();
        int maxWidth = Math.max(width, maxTextWidth);
        // For right alignment the narrower of icon and text is shifted right by the width
        // difference so their right edges line up; e.g. an icon 60 wide and text 100 wide give
        // imageOffsetX 40 and textOffsetX 0. Left alignment puts both at x.
        int imageOffsetX = isRtl ? Math.abs(maxWidth - width) : 0;
        int imageOffsetY = -texts.length * fontSize;
        int textOffsetX = isRtl ? Math.abs(maxWidth - maxTextWidth) : 0;
        int textOffsetY = height - texts.length * fontSize;
        this.showImageAndText(isRtl, g, X1 + this.getRotationOffsetX(isRtl, param.getRotation()), Y1 + this.getRotationOffsetY(isRtl, param.getRotation()), image, imageOffsetX, imageOffsetY, width, height, texts, textOffsetX, textOffsetY, fontSize);
        this.reRotateGraphics(g, param);
        this.showImageAndText(isRtl, g, X2 + this.getRotationOffsetX(isRtl, param.getRotation()), SECOND_OFFSET + Y2 + this.getRotationOffsetY(isRtl, param.getRotation()), image, imageOffsetX, imageOffsetY, width, height, texts, textOffsetX, textOffsetY, fontSize);
        g.dispose();
        return bufImg;
    }

    /**
     * Places the text block directly right of the icon, vertically centred on it by textOffsetY.
     * Example: an icon 30 tall and one line of size 20 give textOffsetY 5 and a baseline at y +
     * 25.
     */
    public BufferedImage drawWatermarkLeftImgRightTxt(WatermarkParameter param) throws IOException {
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int X2 = param.getStyle().getX2();
        int Y2 = param.getStyle().getY2();
        int fontSize = param.getSize();
        boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
        String[] texts = this.splitNewline(param);
        BufferedImage image = ImageIO.read(param.getImage());
        int iconWidth = image.getWidth(null);
        int iconHeight = image.getHeight(null);
        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
        int width = iconHeight > MAX_HEIGHT ? MAX_HEIGHT * iconWidth / iconHeight : iconWidth;
        int height = Math.min(iconHeight, MAX_HEIGHT);
        Graphics2D g = bufImg.createGraphics();
        this.initGraphics(g, param);
        int textOffsetX = width;
        int textOffsetY = (height - texts.length * fontSize) / 2;
        this.showImageAndText(isRtl, g, X1 + this.getRotationOffsetX(isRtl, param.getRotation()), Y1 + this.getRotationOffsetY(isRtl, param.getRotation()), image, 0, 0, width, height, texts, textOffsetX, textOffsetY, fontSize);
        this.reRotateGraphics(g, param);
        // Only the second copy is lifted, and only when the text block is taller than the icon.
        // Three lines of size 20 against a 30-tall icon give offsetY -15, moving the icon to y -
        // 15 and textOffsetY from -15 to -30; otherwise offsetY is 0.
        int offsetY = Math.min(0, (height - texts.length * fontSize) / 2);
        this.showImageAndText(isRtl, g, X2 + this.getRotationOffsetX(isRtl, param.getRotation()), SECOND_OFFSET + Y2 + this.getRotationOffsetY(isRtl, param.getRotation()), image, 0, offsetY, width, height, texts, textOffsetX, textOffsetY + offsetY, fontSize);
        g.dispose();
        return bufImg;
    }

    /**
     * Mirror of the left-image layout: the text starts at x and the icon starts after the widest
     * line. That width is measured with the watermark font, so initGraphics has to run first.
     */
    public BufferedImage drawWatermarkRightImgLeftTxt(WatermarkParameter param) throws IOException {
        int frameWidth = param.getStyle().getFrameWidth();
        int frameHeight = param.getStyle().getFrameHeight();
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int X2 = param.getStyle().getX2();
        int Y2 = param.getStyle().getY2();
        int fontSize = param.getSize();
        boolean isRtl = param.getAlign() == WatermarkParameter.Alignment.Right;
        String[] texts = this.splitNewline(param);
        BufferedImage image = ImageIO.read(param.getImage());
        int iconWidth = image.getWidth(null);
        int iconHeight = image.getHeight(null);
        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
        int width = iconHeight > MAX_HEIGHT ? MAX_HEIGHT * iconWidth / iconHeight : iconWidth;
        int height = Math.min(iconHeight, MAX_HEIGHT);
        Graphics2D g = bufImg.createGraphics();
        this.initGraphics(g, param);
        int imageOffsetX = getMaxTextWidth(texts, g);
        int textOffsetX = 0;
        int textOffsetY = (height - texts.length * fontSize) / 2;
        this.showImageAndText(isRtl, g, X1 + this.getRotationOffsetX(isRtl, param.getRotation()), Y1 + this.getRotationOffsetY(isRtl, param.getRotation()), image, imageOffsetX, 0, width, height, texts, textOffsetX, textOffsetY, fontSize);
        this.reRotateGraphics(g, param);
        // Same second-copy lift as in drawWatermarkLeftImgRightTxt, applied to both icon and text.
        int offsetY = Math.min(0, (height - texts.length * fontSize) / 2);
        this.showImageAndText(isRtl, g, X2 + this.getRotationOffsetX(isRtl, param.getRotation()), SECOND_OFFSET + Y2 + this.getRotationOffsetY(isRtl, param.getRotation()), image, imageOffsetX, offsetY, width, height, texts, textOffsetX, textOffsetY + offsetY, fontSize);
        g.dispose();
        return bufImg;
    }

    /**
     * Rotates by the negated rotation in degrees about the first anchor and sets a DST_ATOP
     * composite with the parameter alpha; every later drawString and drawImage on g uses these
     * settings.
     */
    private void initGraphics(Graphics2D g, WatermarkParameter param) {
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        g.setFont(FontResource.getFont(param.getLang(), param.getSize()));
        g.setColor(param.getColor());
        g.rotate(Math.toRadians(-param.getRotation()), X1, Y1);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_ATOP, param.getAlpha()));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    // undo the rotation around the first anchor and rotate around the second one
    private void reRotateGraphics(Graphics2D g, WatermarkParameter param) {
        // Rotating by +rotation about (X1, Y1) cancels the turn from initGraphics, so this has to
        // be called once, after the first copy and before the second.
        int X1 = param.getStyle().getX1();
        int Y1 = param.getStyle().getY1();
        int X2 = param.getStyle().getX2();
        int Y2 = param.getStyle().getY2();
        g.rotate(Math.toRadians(param.getRotation()), X1, Y1);
        g.rotate(Math.toRadians(-param.getRotation()), X2, Y2);
    }

    /**
     * Adds a fixed nudge only when the watermark is rotated: X gets 15 for right alignment and 25
     * otherwise, and getRotationOffsetY uses the reverse pair, so rotation 0 leaves anchors
     * unchanged.
     */
    private int getRotationOffsetX(boolean isRtl, int rotation) {
        if(rotation == 0) {
            return 0;
        } else {
            return isRtl?15:25;
        }
    }

    private int getRotationOffsetY(boolean isRtl, int rotation) {
        if(rotation==0){return 0;}
        return isRtl?25:15;
    }

    /**
     * Draws icon and text from the same anchor, each with its own offset; the icon is scaled to
     * width by height, and the text goes through the alignment logic of showTextNewLine.
     */
    private void showImageAndText(boolean isRtl, Graphics2D g, int x, int y, BufferedImage image, int imageOffsetX, int imageOffsetY, int width, int height, String[] texts, int textOffsetX, int textOffsetY, int fontSize) {
        g.drawImage(image, x + imageOffsetX, y + imageOffsetY, width, height, null);
        this.showTextNewLine(isRtl, g, x + textOffsetX, y + textOffsetY, texts, fontSize);
    }

    /**
     * Line i gets its baseline at y + (i + 1) * fontSize, so the block hangs below y: size 20 and
     * three lines at y = 50 give baselines 70, 90 and 110. The spacing uses the fontSize argument,
     * not the font's own metrics.
     */
    private void showTextNewLine(boolean isRtl, Graphics2D g, int x, int y, String[] texts, int fontSize) {
        if (isRtl) {
            // right-align each line against the widest line
            float maxTextWidth = getMaxTextWidth(texts, g);
            for(int i = 0; i < texts.length; ++i) {
                String s = texts[i];
                float textWidth = g.getFontMetrics().stringWidth(s);
                // A 60-wide line in a block whose widest line is 100 is drawn at x + 40.
                g.drawString(s, x + maxTextWidth - textWidth, y + (i + 1) * fontSize);
            }

        } else {
            for(int i = 0; i < texts.length; ++i) {
                String s = texts[i];
                g.drawString(s, x, y + (i + 1) * fontSize);
            }

        }

    }

    /**
     * Returns the widest stringWidth in the graphics' current font, or 0 for an empty array.
     */
    private static int getMaxTextWidth(String[] texts, Graphics2D g) {
        int l = 0;
        for(String text : texts) {
            l = Math.max(l, g.getFontMetrics().stringWidth(text));
        }

        return l;
    }
}

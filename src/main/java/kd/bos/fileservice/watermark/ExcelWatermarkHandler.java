/*
 * Produces an Excel watermark as a PNG stream. After checking the parameters it picks one of the
 * inherited drawing methods by matching the numeric type against WatermarkType ordinals, then
 * encodes the resulting image and returns it wrapped in a byte-array stream.
 */
package kd.bos.fileservice.watermark;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExcelWatermarkHandler extends AbstractWatermarkHandler implements IWatermarkHandler {
    private static final Log logger = LogFactory.getLog(ExcelWatermarkHandler.class);

    /**
     * Does not read params or origin. It returns null when the type matches no layout or when text
     * drawing yields no image, and invalid parameters fail with RuntimeException before any
     * drawing.
     */
    @Override
    public InputStream watermark(Map<String, Object> params, InputStream origin, WatermarkParameter param) throws IOException {
        if (!param.valid()) {
            throw new RuntimeException("add excel watermark drawImage fail");
        } else {
            InputStream in = null;
            Integer type = param.getType();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BufferedImage resultImg = null;
            long startTime = System.currentTimeMillis();
            // Each comparison unboxes type, so a null type throws NullPointerException, and the
            // checks depend on the declaration order of WatermarkType.
            if (WatermarkType.TEXT.ordinal() == type) {
                resultImg = this.drawWatermarkTxt(param);
            } else if (WatermarkType.IMG.ordinal() == type) {
                resultImg = this.drawWatermarkImg(param);
            } else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == type) {
                resultImg = this.drawWatermarkUpImgUnderTxt(param);
            } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == type) {
                resultImg = this.drawWatermarkLeftImgRightTxt(param);
            } else if (WatermarkType.RIGHT_IMG_LEFT_TEXT.ordinal() == type) {
                resultImg = this.drawWatermarkRightImgLeftTxt(param);
            }

            if (resultImg!=null){
                // PNG keeps the alpha channel, so undrawn areas of the tile stay transparent.
                ImageIO.write(resultImg, "png", outputStream);
                in = new ByteArrayInputStream(outputStream.toByteArray());
            }

            logger.debug("total cost: " + (System.currentTimeMillis() - startTime) + " ms");
            return in;
        }
    }

}

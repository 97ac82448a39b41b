/*
 * Defines the shared contract for watermark handlers: watermark() writes a marked copy of the
 * origin into a temp file and returns a stream over it, picking one of five hook methods from the
 * parameter's type. The hooks do nothing by default, so each handler overrides only the kinds it
 * supports. splitNewline and shaping prepare watermark text: Arabic is shaped and reordered, and
 * line breaks are unified and split. Constants name the position values, the older tile geometry
 * and the size limits.
 */
package kd.bos.fileservice.watermark;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.Bidi;
import com.lowagie.text.DocumentException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;

public interface IWatermarkHandler {
    Log logger = LogFactory.getLog(IWatermarkHandler.class);
    String TEMP_DIR = System.getProperty("java.io.tmpdir");
    /**
     * The internal line separator is the two-character text slash plus n, not a line feed; split
     * reads it as a regex with no special characters, so it matches literally.
     */
    String NEWLINE_CHAR = "/n";
    String NEWLINE_CHAR_1 = "\n";
    String NEWLINE_CHAR_2 = "\r\n";

    String TOP_LEFT = "topLeft";
    /**
     * 左上右上的x,y起始坐标
     */
    String TOP_RIGHT = "topRight";
    String TOP_CENTER = "topCenter";
    /**
     * 图片中间的x&y
     */
    String CENTER = "center";
    /**
     * 左边中间的x&y
     */
    String CENTER_LEFT = "centerLeft";
    /**
     * 右边中间的x&y
     */
    String CENTER_RIGHT = "centerRight";
    /**
     * 左下角
     */
    String BOTTOM_LEFT = "bottomLeft";
    /**
     * 中下角
     */
    String BOTTOM_CENTER = "bottomCenter";
    /**
     * 右下角
     */
    String BOTTOM_RIGHT = "bottomRight";

    /**
     * 单个水印块的单位长度
     */
    @Deprecated
    int FRAME_WIDTH = 440;
    @Deprecated
    int FRAME_HEIGHT = 120;
    @Deprecated
    int X1 = 0;
    @Deprecated
    int Y1 = 30;
    @Deprecated
    int X2 = 220;
    @Deprecated
    int Y2 = 90;

    int MAX_HEIGHT = 30;
    // 水印图片大小限制10M
    int LIMIT_WATER_IMG_SIZE = 10 * 1024 * 1024;
    // 水印字符串最大长度限制
    int MAX_STR_LENGTH = 150;

    /**
     * Returns origin itself when the parameter is not valid or origin is null. Otherwise the
     * result is a new stream that the caller must close, and origin is not closed here.
     */
    default InputStream watermark( Map<String, Object> extend, InputStream origin,WatermarkParameter param) throws IOException, DocumentException {
        if (param.valid() && origin != null) {
            long start = System.currentTimeMillis();
            // A dash-free UUID gives a 32-character name, prefixed with WATERMARK inside the temp
            // dir; the path returned by FileUtils.checkFileUrl is the one used from here on.
            String tempOutPath = UUID.randomUUID().toString().replace("-","");
            String absolutePath = TEMP_DIR + "/WATERMARK" + tempOutPath;
            tempOutPath = FileUtils.checkFileUrl(absolutePath);
            // FileTimeoutUtil.removeFile is handed the path and 2 * 60 * 1000 = 120000 ms before
            // the file is even created.
            FileTimeoutUtil.removeFile(tempOutPath,null,2 * 60 * 1000L);
            // 写缓存到临时文件
            try (OutputStream outputStream = Files.newOutputStream(Paths.get(tempOutPath))) {
                Integer type = param.getType();
                // A type matching no branch writes nothing, so the caller gets a stream over an
                // empty file; a hook that a handler leaves as default gives the same result.
                if (WatermarkType.TEXT.ordinal() == type) {
                    // 文字水印
                    watermarkTxt(outputStream, origin, param);
                } else if (WatermarkType.IMG.ordinal() == type) {
                    // 图片水印
                    watermarkImg(outputStream, origin, param);
                } else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == type) {
                    //上图片下文字
                    watermarkUpImgUnderTxt(outputStream, origin, param);
                } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == type) {
                    //左图片右文字
                    watermarkLeftImgRightTxt(outputStream, origin, param);
                } else if (WatermarkType.RIGHT_IMG_LEFT_TEXT.ordinal() == type) {
                    //右图片左文字
                    watermarkRightImgLeftTxt(outputStream, origin, param);
                }
                logger.debug("watermark and write temp file cost: " + (System.currentTimeMillis() - start) + "ms");
            }
            return new FileInputStream(tempOutPath);
        } else {
            return origin;
        }
    }

    default void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
    }

    default void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
    }

    default void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
    }

    default void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
    }

    default void watermarkRightImgLeftTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
    }

    default String[] splitNewline(WatermarkParameter param) {
        String text = param.getText();
        if(text == null || text.isEmpty()){
            return new String[0];
        }
        // 对字现代阿拉伯文进行转换
        String watermarkText = shaping(param.getLang(), text);
        // \r\n is replaced before \n, or each Windows break would leave a stray \r; a typed /n
        // already matches. "a\r\nb\nc/nd" becomes the lines a, b, c, d, and split drops trailing
        // empty strings, so text ending in a break gives no empty last line.
        watermarkText = watermarkText.replace(NEWLINE_CHAR_2, NEWLINE_CHAR).replace(NEWLINE_CHAR_1, NEWLINE_CHAR);
        // 换行，最终的水印文字
        String[] lines = watermarkText.split(NEWLINE_CHAR);
        // Shaped Arabic is still in logical order and no renderer reorders it: each line is put
        // into display order here.
        if (WatermarkParameter.Lang.Arabic == param.getLang()) {
            for (int i = 0; i < lines.length; i++) {
                // DIRECTION_DEFAULT_RIGHT_TO_LEFT treats a line with no strong-direction character
                // as right to left; DO_MIRRORING swaps paired characters such as brackets in the
                // output.
                lines[i] = new Bidi(lines[i], Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT).writeReordered(Bidi.DO_MIRRORING);
            }
        }
        return lines;
    }

    /**
     * Only Arabic is shaped, with LETTERS_SHAPE turning letters into their joined presentation
     * forms. Other languages, and any shaping failure (which is logged), give back the text
     * unchanged.
     */
    default String shaping(WatermarkParameter.Lang lang, String text) {
        String shapingText  = text;
        try {
            if (WatermarkParameter.Lang.Arabic == lang) {
                ArabicShaping arabicShaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
                shapingText = arabicShaping.shape(text);
            }
        } catch (Exception e) {
            logger.error("shaping error", e);
        }
        return shapingText;
    }
}

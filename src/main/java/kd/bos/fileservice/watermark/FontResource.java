/*
 * Loads the bundled Chinese and Arabic TrueType fonts once in a static initializer, keeping each
 * font's raw bytes and a base Font keyed by the language description. getFont derives sized fonts
 * from the base font, falling back to Chinese for a language that did not load. It caches only
 * size 12 and the configured cache size per language. getFontInputStream serves the stored bytes
 * as a fresh stream on each call, and a font that fails to load is logged and left out of both
 * maps.
 */
package kd.bos.fileservice.watermark;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class FontResource {
    private static final Log logger = LogFactory.getLog(FontResource.class);
    /**
     * Written only during class initialization; later calls only read it.
     */
    private static final Map<String, Font> BASE_FONTS = new HashMap<>();
    /**
     * Sizes whose derived Font is memoised: 12 and the value of WATERMARK_FONT_CACHE_SIZE, read
     * once at class load.
     */
    private static final List<Integer> cacheSizeList;
    /**
     * Maps language description to size to Font. Both levels are concurrent maps, so callers
     * asking for the same pair at once share one derived Font.
     */
    private static final Map<String, Map<Integer, Font>> FONT_CACHE_MAP;
    private static final Map<String, byte[]> FONT_BYTES_CACHE;
    private static final Map<String, String> FONT_PATHS;

    /**
     * A language whose font did not load has no bytes, so the ByteArrayInputStream constructor
     * gets null and throws NullPointerException.
     */
    public static InputStream getFontInputStream(WatermarkParameter.Lang lang) {
        return new ByteArrayInputStream(FONT_BYTES_CACHE.get(lang.getDesc()));
    }

    /**
     * If the Chinese font also failed to load, the fallback finds no base font and the deriveFont
     * call throws NullPointerException.
     */
    public static Font getFont(WatermarkParameter.Lang lang, int fontSize) {
        // fall back to the Chinese font when no font is loaded for the language
        if (!BASE_FONTS.containsKey(lang.getDesc())) {
            lang = WatermarkParameter.Lang.Chinese;
        }

        // Example: with a configured size of 16, requests for 12 and 16 reuse cached fonts, while
        // 14 derives a new Font each time.
        if (cacheSizeList.contains(fontSize)) {
            WatermarkParameter.Lang finalLang = lang;
            Map<Integer, Font> fontCache = FONT_CACHE_MAP.computeIfAbsent(lang.getDesc(), (l) -> {
                return new ConcurrentHashMap<>();
            });
            return fontCache.computeIfAbsent(fontSize, (size) -> {
                // Sizes outside the list are derived anew on every call.
                return BASE_FONTS.get(finalLang.getDesc()).deriveFont(Font.PLAIN, size.intValue());
            });
        } else {
            return BASE_FONTS.get(lang.getDesc()).deriveFont(Font.PLAIN, fontSize);
        }
    }

    static {
        cacheSizeList = Lists.newArrayList(new Integer[]{12, FileServiceConfig.WATERMARK_FONT_CACHE_SIZE.getInt()});
        FONT_CACHE_MAP = new ConcurrentHashMap<>();
        FONT_BYTES_CACHE = new HashMap<>();
        FONT_PATHS = ImmutableMap.of(WatermarkParameter.Lang.Chinese.getDesc(), "/resources/SIMHEI.TTF", WatermarkParameter.Lang.Arabic.getDesc(), "/resources/NotoNaskhArabic-Regular.ttf");
        // load each bundled font once and keep both its bytes and the base font
        FONT_PATHS.forEach((k, fontPath) -> {
            try {
                // A missing resource yields null, which requireNonNull turns into a
                // NullPointerException that the outer catch logs.
                InputStream in = FontResource.class.getResourceAsStream(fontPath);
                Throwable primaryError = null;

                try {
                    byte[] bytes = IOUtils.toByteArray(Objects.requireNonNull(in));
                    FONT_BYTES_CACHE.put(k, bytes);
                    // The bytes are kept so getFontInputStream can serve them later.
                    BASE_FONTS.put(k, Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(bytes)));
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    // Closes the stream on both paths, attaching a close failure to the primary
                    // error as a suppressed exception.
                    if (in != null) {
                        if (primaryError != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
            } catch (Exception e) {
                // Only Exceptions are caught here, so a failed font is skipped and the other
                // language still loads.
                logger.error("create " + k + " font failed. ", e);
            }

        });
    }
}

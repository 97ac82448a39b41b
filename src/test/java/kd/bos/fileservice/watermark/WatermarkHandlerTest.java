/*
 * Runs WatermarkHandlerFactory handlers over PNG, JPG, GIF, PDF, TXT and Excel inputs, and judges
 * the output by its pixels or extracted text rather than by its bytes. changed() counts pixels
 * that moved more than 8 levels in a colour channel, and bounds() and inkColumns() locate coloured
 * or opaque areas. Each test builds its input in memory with image(), gif() or twoPagePdf(),
 * passes it through run(), and decodes the result with ImageIO, frames() or render(). Setting
 * WATERMARK_TEST_OUT only saves the results for viewing.
 */
package kd.bos.fileservice.watermark;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import com.ibm.icu.text.ArabicShaping;

import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.enums.WatermarkType;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class WatermarkHandlerTest {
    /**
     * The five drawing layouts tried in every loop; NO_WATER is left out because the last test
     * expects it to return the input unchanged.
     */
    private static final WatermarkType[] TYPES = {WatermarkType.TEXT, WatermarkType.IMG,
            WatermarkType.UP_IMG_UNDER_TEXT, WatermarkType.LEFT_IMG_RIGHT_TEXT, WatermarkType.RIGHT_IMG_LEFT_TEXT};
    /** Set WATERMARK_TEST_OUT=/tmp/wm to keep rendered outputs for a look. */
    private static final String OUT = System.getenv("WATERMARK_TEST_OUT");

    private static WatermarkParameter param(WatermarkType type, String text) throws IOException {
        // The type is passed by its ordinal. The icon is a 40x20 solid blue PNG and the text is
        // red at half alpha, which the colour checks in pngAndJpgGetEveryTypeInPlace rely on.
        return new WatermarkParameter.Builder(type.ordinal(), text, new ByteArrayInputStream(png(image(40, 20, Color.BLUE))))
                .setRotation(30).setAlpha(0.5f).setColor(Color.RED).setSize(20).build();
    }

    private static BufferedImage image(int w, int h, Color c) {
        return image(w, h, c, BufferedImage.TYPE_INT_RGB);
    }

    private static BufferedImage image(int w, int h, Color c, int imageType) {
        BufferedImage img = new BufferedImage(w, h, imageType);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    private static byte[] png(BufferedImage img) throws IOException {
        return encode(img, "png");
    }

    /**
     * fileType picks the handler; pdfImpl matters only for pdf, where "PDFBox" or "openPDF" is
     * passed, and the other tests pass null.
     */
    private static InputStream run(String fileType, String pdfImpl, Map<String, Object> params, byte[] in,
            WatermarkParameter p) throws Exception {
        return WatermarkHandlerFactory.getHandler(fileType, pdfImpl).watermark(params, new ByteArrayInputStream(in), p);
    }

    /** Pixels that differ by more than a few levels in any channel. */
    private static int changed(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                // getRGB packs ARGB into an int, so shifts 0, 8 and 16 reach blue, green and red,
                // and alpha at 24 is never compared.
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                for (int s = 0; s < 24; s += 8) {
                    // For example, 255 against 246 differs by 9 and counts, while 255 against 248
                    // does not; break makes a pixel count once however many channels differ.
                    if (Math.abs((p >> s & 255) - (q >> s & 255)) > 8) {
                        n++;
                        break;
                    }
                }
            }
        }
        return n;
    }

    private static void save(BufferedImage img, String name) throws IOException {
        if (OUT != null) {
            new File(OUT).mkdirs();
            ImageIO.write(img, "png", new File(OUT, name + ".png"));
        }
    }

    @Test
    void pngAndJpgGetEveryTypeInPlace() throws Exception {
        for (String format : new String[]{"png", "jpg"}) {
            byte[] src = encode(image(600, 400, Color.WHITE), format);
            // The source is compared as decoded from its own bytes, so any JPEG loss is already in
            // the before image.
            BufferedImage before = ImageIO.read(new ByteArrayInputStream(src));
            for (WatermarkType type : TYPES) {
                // "/n" (slash n) is the watermark's line separator; the Arabic test shows
                // splitNewline splitting on it.
                BufferedImage after = ImageIO.read(run(format, null, null, src, param(type, "机密 文件/n内部资料")));
                save(after, format + "-" + type);
                assertEquals(600, after.getWidth(), format + " " + type);
                assertEquals(400, after.getHeight(), format + " " + type);
                int n = changed(before, after);
                // More than 500 changed pixels proves something was drawn, and fewer than 120000
                // (half of 600x400) proves the image wasn't repainted wholesale.
                assertTrue(n > 500 && n < 600 * 400 / 2, format + " " + type + ": " + n + " pixels changed");
                // red text and a blue icon at half alpha: pink and light blue, never full red or blue
                int red = 0, blue = 0;
                for (int y = 0; y < 400; y++) {
                    for (int x = 0; x < 600; x++) {
                        Color c = new Color(after.getRGB(x, y));
                        // Half-alpha red over white comes out near (255, 128, 128) and half-alpha
                        // blue near (128, 128, 255), so a channel below 90 would mean a colour was
                        // drawn at full strength.
                        assertTrue(Math.min(c.getRed(), c.getBlue()) > 90, format + " " + type + " at " + x + "," + y + ": " + c);
                        red += c.getRed() - c.getBlue() > 60 ? 1 : 0;
                        blue += c.getBlue() - c.getRed() > 60 ? 1 : 0;
                    }
                }
                // Text must appear for every type except IMG, and the icon for every type except
                // TEXT.
                assertEquals(type != WatermarkType.IMG, red > 0, format + " " + type + " text");
                assertEquals(type != WatermarkType.TEXT, blue > 0, format + " " + type + " icon");
            }
        }
    }

    /**
     * A 480x200 GIF with a frame of each colour; the last frame is a 400x160 patch at (48, 32) on
     * the canvas (multiples of 8 keep Java2D's dither in step).
     */
    private static ByteArrayOutputStream gif(Color... colors) throws IOException {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            // Starts a multi-frame stream with default stream metadata, so each writeToSequence
            // call below adds one frame.
            writer.prepareWriteSequence(null);
            // indexed frames carry a full 256-colour palette, so the watermark's colours have somewhere to go
            for (int i = 0; i < colors.length - 1; i++) {
                writer.writeToSequence(new IIOImage(image(480, 200, colors[i], BufferedImage.TYPE_BYTE_INDEXED), null, null), null);
            }
            BufferedImage patch = image(400, 160, colors[colors.length - 1], BufferedImage.TYPE_BYTE_INDEXED);
            // The patch's default metadata is edited through the native GIF tree to move its
            // ImageDescriptor to (48, 32), and setFromTree writes the change back before the frame
            // is written.
            IIOMetadata md = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(patch), null);
            String f = "javax_imageio_gif_image_1.0";
            IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(f);
            IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
            desc.setAttribute("imageLeftPosition", "48");
            desc.setAttribute("imageTopPosition", "32");
            md.setFromTree(f, root);
            writer.writeToSequence(new IIOImage(patch, null, md), null);
            writer.endWriteSequence();
        }
        return gif;
    }

    @Test
    void animatedGifKeepsEveryFrameWatermarked() throws Exception {
        // White, yellow, white: the last colour becomes the 400x160 white patch.
        ByteArrayOutputStream gif = gif(Color.WHITE, Color.YELLOW, Color.WHITE);
        // ImageReader.read returns each frame at its own size, so frame 2 is 400x160 rather than
        // the full canvas.
        List<BufferedImage> before = frames(gif.toByteArray());
        assertEquals(3, before.size());
        List<BufferedImage> firsts = new ArrayList<>();
        for (WatermarkType type : TYPES) {
            List<BufferedImage> after = frames(IOUtils.toByteArray(run("gif", null, null, gif.toByteArray(), param(type, "动图 水印"))));
            assertEquals(3, after.size(), type.name());
            // Each layout's first frame must differ by more than 100 pixels from those of all
            // earlier layouts, so no two layouts may draw alike.
            for (BufferedImage other : firsts) {
                assertTrue(changed(other, after.get(0)) > 100, type + " looks like another layout");
            }
            firsts.add(after.get(0));
            for (int i = 0; i < 3; i++) {
                save(after.get(i), "gif-" + type + "-" + i);
                assertEquals(before.get(i).getWidth(), after.get(i).getWidth());
                assertTrue(changed(before.get(i), after.get(i)) > 200, type + " frame " + i);
            }
            // the watermark stays put on the canvas: the patch looks like the same area of the first frame
            BufferedImage area = after.get(0).getSubimage(48, 32, 400, 160);
            // Frame 0 and the patch are both white, so zero differing pixels means the patch was
            // watermarked at its canvas offset and not from its own corner.
            assertEquals(0, changed(area, after.get(2)), type + " patch frame");
        }
    }

    @Test
    void fixedPositionPutsTheIconInItsCorner() throws Exception {
        for (String format : new String[]{"png", "gif"}) {
            // Both formats start from the same indexed 600x400 white image.
            byte[] src = encode(image(600, 400, Color.WHITE, BufferedImage.TYPE_BYTE_INDEXED), format);
            WatermarkParameter p = new WatermarkParameter.Builder(WatermarkType.IMG.ordinal(), "x",
                    new ByteArrayInputStream(png(image(40, 20, Color.BLUE)))).setPosition("bottomLeft").build();
            BufferedImage after = ImageIO.read(run(format, null, null, src, p));
            // the 40x20 icon drawn 50 wide and 25 high at the left, 120 (the frame height) above the bottom
            assertArrayEquals(new int[]{0, 280, 49, 304}, bounds(after, BLUE), format);
        }
    }

    /**
     * Matches the blue icon the same way the icon count in the first test does.
     */
    private static final Predicate<Color> BLUE = c -> c.getBlue() - c.getRed() > 60;
    /**
     * Matches the fixed-position text, which is drawn in white.
     */
    private static final Predicate<Color> WHITE = c -> c.getRed() > 200 && c.getGreen() > 200 && c.getBlue() > 200;

    /** minX, minY, maxX, maxY of the pixels that match; maxX is -1 when none does. */
    private static int[] bounds(BufferedImage img, Predicate<Color> match) {
        // With no match the result stays {width, height, -1, -1}.
        int minX = img.getWidth(), minY = img.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (match.test(new Color(img.getRGB(x, y)))) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        return new int[]{minX, minY, maxX, maxY};
    }

    @Test
    void fixedTextShowsAtTheTopLeftOfTheImageAndStaysPutOnGifPatches() throws Exception {
        // a fixed-position text is drawn in the graphics' default white, so the images are black
        byte[] png = png(image(300, 200, Color.BLACK));
        // A black 480x200 frame and a black patch at (48, 32), giving white text something to show
        // against.
        ByteArrayOutputStream gif = gif(Color.BLACK, Color.BLACK);
        for (WatermarkType type : new WatermarkType[]{WatermarkType.TEXT, WatermarkType.RIGHT_IMG_LEFT_TEXT}) {
            WatermarkParameter top = new WatermarkParameter.Builder(type.ordinal(), "TOP SECRET",
                    new ByteArrayInputStream(png(image(40, 20, Color.BLUE)))).setPosition("topLeft").build();
            BufferedImage after = ImageIO.read(run("png", null, null, png, top));
            int[] text = bounds(after, WHITE);
            // Needs white ink beyond column 40 and below row 5, so text pushed above the top edge
            // with only a sliver left inside fails.
            assertTrue(text[2] > 40 && text[3] > 5, type + " text below the top edge: " + text[3]);
            WatermarkParameter center = new WatermarkParameter.Builder(type.ordinal(), "TOP SECRET",
                    new ByteArrayInputStream(png(image(40, 20, Color.BLUE)))).setPosition("center").build();
            List<BufferedImage> frames = frames(IOUtils.toByteArray(run("gif", null, null, gif.toByteArray(), center)));
            // The same patch-offset check as in the animated test, this time for a fixed centred
            // position.
            assertEquals(0, changed(frames.get(0).getSubimage(48, 32, 400, 160), frames.get(1)), type + " patch frame");
            if (type == WatermarkType.RIGHT_IMG_LEFT_TEXT) {
                for (BufferedImage img : new BufferedImage[]{after, frames.get(0)}) {
                    // The text's rightmost white pixel must lie left of the icon's leftmost blue
                    // one.
                    assertTrue(bounds(img, WHITE)[2] < bounds(img, BLUE)[0], "text left of the image");
                }
            }
        }
    }

    private static List<BufferedImage> frames(byte[] gif) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            reader.setInput(in);
            List<BufferedImage> frames = new ArrayList<>();
            // getNumImages(true) scans the whole stream so that every frame is counted.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                frames.add(reader.read(i));
            }
            return frames;
        }
    }

    /**
     * Two pages of PDFBox's default page size, each with "Page n" in 24-point Helvetica, so both
     * renders have something to compare against.
     */
    private static byte[] twoPagePdf() throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Page " + i);
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static List<BufferedImage> render(InputStream pdf) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            List<BufferedImage> pages = new ArrayList<>();
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                // At 50 DPI a letter-size page renders to about 425x550 pixels, which keeps the
                // pixel loops small.
                pages.add(renderer.renderImageWithDPI(i, 50));
            }
            return pages;
        }
    }

    @Test
    void pdfPagesAllCarryTheWatermarkWithBothLibraries() throws Exception {
        byte[] src = twoPagePdf();
        List<BufferedImage> before = render(new ByteArrayInputStream(src));
        for (String impl : new String[]{"PDFBox", "openPDF"}) {
            for (WatermarkType type : TYPES) {
                List<BufferedImage> after = render(run("pdf", impl, null, src, param(type, "机密 文件/n内部资料")));
                assertEquals(2, after.size(), impl + " " + type);
                for (int i = 0; i < 2; i++) {
                    save(after.get(i), "pdf-" + impl + "-" + type + "-" + i);
                    int n = changed(before.get(i), after.get(i));
                    // Each page of each library's output must differ from the original in more
                    // than 300 pixels, so no page is left unmarked.
                    assertTrue(n > 300, impl + " " + type + " page " + i + ": " + n);
                }
            }
        }
    }

    @Test
    void txtBecomesWatermarkedPdfInEitherCharset() throws Exception {
        String text = "第一行 文本\n第二行\t内容";
        // The same text is encoded in each charset and the handler is told which one through the
        // CHARSET preview parameter; the PDF must still hold the original words and the watermark.
        for (String charset : new String[]{"GBK", "UTF-8"}) {
            Map<String, Object> params = new HashMap<>();
            params.put(PreviewParams.CHARSET.getEnumName(), charset);
            InputStream pdf = run("txt", null, params, text.getBytes(Charset.forName(charset)), param(WatermarkType.TEXT, "水印文字"));
            try (PDDocument doc = PDDocument.load(pdf)) {
                String got = new PDFTextStripper().getText(doc);
                // Checked piece by piece, so the tab and the line break need not come out
                // verbatim.
                assertTrue(got.contains("第一行 文本"), charset + ": " + got);
                assertTrue(got.contains("第二行"), charset + ": " + got);
                assertTrue(got.contains("内容"), charset + ": " + got);
                assertTrue(got.contains("水印"), charset + ": " + got);
            }
        }
    }

    @Test
    void excelGetsTheTileAsPngAndRejectsInvalidParameters() throws Exception {
        // The Excel handler is given no input stream and answers the watermark tile as a PNG.
        InputStream tile = WatermarkHandlerFactory.getHandler("xlsx", null)
                .watermark(Collections.emptyMap(), null, param(WatermarkType.LEFT_IMG_RIGHT_TEXT, "表格水印"));
        BufferedImage img = ImageIO.read(tile);
        assertEquals(440, img.getWidth());
        assertEquals(120, img.getHeight());
        // It is compared with a fully transparent image of the same size, whose RGB is all zero,
        // so more than 100 changed pixels means the tile carries ink.
        assertTrue(changed(img, new BufferedImage(440, 120, BufferedImage.TYPE_INT_ARGB)) > 100);
        // Empty text makes the Excel handler throw, whereas the PNG handler in the last test
        // returns the input unchanged.
        WatermarkParameter invalid = new WatermarkParameter.Builder(WatermarkType.TEXT.ordinal(), "").build();
        assertThrows(RuntimeException.class, () -> WatermarkHandlerFactory.getHandler("xlsx", null)
                .watermark(Collections.emptyMap(), null, invalid));
    }

    @Test
    void arabicUsesArabicFontAlignedRight() throws Exception {
        String arabic = "سري للغاية/nسري";
        // Rotation 0 and full alpha keep the lines level and opaque, so inkColumns can measure
        // them.
        WatermarkParameter p = new WatermarkParameter.Builder(WatermarkType.TEXT.ordinal(), arabic)
                .setLang(WatermarkParameter.Lang.Arabic).setRotation(0).setAlpha(1f).setSize(20).build();
        // Choosing Arabic sets right alignment although no alignment was given.
        assertEquals(WatermarkParameter.Alignment.Right, p.getAlign());
        // each line in display order: the shaped letters right to left
        String shaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape("سري للغاية");
        // The expected first line is the shaped letters reversed, i.e. in display order.
        assertEquals(new StringBuilder(shaped).reverse().toString(), WatermarkHandlerFactory.getHandler("png", null).splitNewline(p)[0]);
        BufferedImage tile = ImageIO.read(WatermarkHandlerFactory.getHandler("xls", null).watermark(null, null, p));
        save(tile, "arabic-tile");
        // first copy at (0, 30): line one fills y 30..50 (its descenders reach 58), line two 60..70;
        // right edges meet, left edges don't
        int[] one = inkColumns(tile, 32, 50), two = inkColumns(tile, 60, 70);
        // Right-aligned lines end within 3 pixels of each other.
        assertTrue(Math.abs(one[1] - two[1]) <= 3, one[1] + " vs " + two[1]);
        // The second line is shorter, so it must start more than 10 pixels further right.
        assertTrue(two[0] - one[0] > 10, one[0] + " vs " + two[0]);

        InputStream pdf = run("pdf", "PDFBox", null, twoPagePdf(), p);
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDResources res = doc.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName name : res.getFontNames()) {
                fonts.add(res.getFont(name).getName());
            }
            // contains is used because an embedded font's name may carry a subset prefix.
            assertTrue(fonts.stream().anyMatch(f -> f.contains("NotoNaskhArabic")), fonts.toString());
        }
    }

    /** Leftmost and rightmost column with ink in rows y0..y1 of the tile's left half. */
    private static int[] inkColumns(BufferedImage img, int y0, int y1) {
        int min = Integer.MAX_VALUE, max = -1;
        for (int y = y0; y < y1; y++) {
            // Only the left half is scanned, so just the first copy in the tile is measured.
            for (int x = 0; x < img.getWidth() / 2; x++) {
                // Alpha above 100 of 255 counts as ink, which leaves out faint antialiased edges.
                if ((img.getRGB(x, y) >>> 24) > 100) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        return new int[]{min, max};
    }

    @Test
    void noWatermarkEmptyTextOrHugeImageReturnsOrigin() throws Exception {
        byte[] src = png(image(50, 50, Color.WHITE));
        WatermarkParameter[] params = {
                param(WatermarkType.NO_WATER, "x"),
                param(WatermarkType.TEXT, ""),
                new WatermarkParameter.Builder(WatermarkType.IMG.ordinal(), new ByteArrayInputStream(new byte[10 * 1024 * 1024 + 1])).build()};
        for (WatermarkParameter p : params) {
            InputStream origin = new ByteArrayInputStream(src);
            // assertSame requires the very stream object passed in, not a copy of its bytes.
            assertSame(origin, WatermarkHandlerFactory.getHandler("png", null).watermark(null, origin, p));
        }
    }
}

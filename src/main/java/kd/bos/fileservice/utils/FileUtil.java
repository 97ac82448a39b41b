/*
 * Stream helpers for uploads and downloads: shrinking a picture to a byte budget, guessing a text
 * file's charset from its first bytes, and spooling a stream into a uniquely named temp file.
 * getFilecharsetNew wraps getFilecharset with mark and reset, so the same stream can be read again
 * from its start. getFilecharset alone consumes up to 4096 bytes.
 */
package kd.bos.fileservice.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.FileUtils;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.IOUtils;

public class FileUtil {
	/**
	 * Charset detection looks at no more than this many bytes, which a BufferedInputStream holds
	 * after a mark.
	 */
	private static final int CHARSET_SAMPLE = 4096;

	/**
	 * Scales the picture down until it takes no more than capacity bytes; a picture already within
	 * it comes back unchanged.
	 */
	public static InputStream compressPic(String fileName, InputStream in, long capacity) {
		try {
			// The whole stream is read into memory, so memory use grows with the picture's size.
			// The stream is not closed here.
			byte[] bytes = IOUtils.toByteArray(in);
			if (bytes.length <= capacity) {
				return new ByteArrayInputStream(bytes);
			}
			// With no dot in the name, lastIndexOf gives -1 and the whole name is taken as the
			// extension, which then selects jpg.
			String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
			// png, gif and bmp are re-encoded as png; every other extension is re-encoded as jpg.
			String format = "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) ? "png" : "jpg";
			// ImageIO.read answers null when no installed reader recognises the bytes.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image == null) {
				throw new KDException(BosErrorCode.uploadFailed, "not a picture: " + fileName);
			}
			double scale = 1.0;
			while (bytes.length > capacity) {
				// Each pass scales the original image, not the last output, by one more factor of
				// 0.8: 0.8, then 0.64, then 0.512, and so on.
				scale *= 0.8;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Thumbnails.of(image).scale(scale).outputFormat(format).toOutputStream(out);
				bytes = out.toByteArray();
				// The check runs after every encode. 0.8 to the 20th is about 0.0115 and to the
				// 21st about 0.0092, so the 21st pass throws even if its output would fit, and
				// only passes 1 to 20 can return.
				if (scale < 0.01) {
					throw new KDException(BosErrorCode.uploadFailed, "cannot compress " + fileName + " under " + capacity + " bytes");
				}
			}
			return new ByteArrayInputStream(bytes);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "compress " + fileName + " failed");
		}
	}

	/**
	 * Reads the start of a marked stream: a byte order mark names the charset, else text that
	 * decodes as UTF-8 is "UTF-8" and anything else "GBK". The caller resets the stream.
	 */
	public static String getFilecharset(InputStream in) throws IOException {
		byte[] sample = new byte[CHARSET_SAMPLE];
		// IOUtils.read keeps reading until the buffer is full or the stream ends, so length is
		// below 4096 only when the stream ended. An empty stream gives 0.
		int length = IOUtils.read(in, sample);
		// A byte order mark decides before any decoding is tried, checking UTF-8's three bytes
		// first.
		if (length >= 3 && (sample[0] & 0xFF) == 0xEF && (sample[1] & 0xFF) == 0xBB && (sample[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		if (length >= 2 && (sample[0] & 0xFF) == 0xFF && (sample[1] & 0xFF) == 0xFE) {
			return "UTF-16LE";
		}
		if (length >= 2 && (sample[0] & 0xFF) == 0xFE && (sample[1] & 0xFF) == 0xFF) {
			return "UTF-16BE";
		}
		// Pure ASCII decodes as UTF-8, and so does an empty stream: with length 0 the single
		// attempt decodes nothing and succeeds.
		return isUtf8(sample, length) ? "UTF-8" : "GBK";
	}

	/**
	 * Tries the full sample, then the sample with 1, 2 and 3 trailing bytes dropped. The shorter
	 * attempts happen only when the sample filled all 4096 bytes, because a shorter sample ended
	 * with the stream and cannot be cut mid-character. For example, a full sample that ends with
	 * two of a character's three bytes fails whole and passes with 2 dropped.
	 */
	private static boolean isUtf8(byte[] sample, int length) {
		// a sample cut inside a character may end with up to three bytes of it
		for (int cut = 0; cut <= Math.min(3, length); cut++) {
			try {
				// A fresh decoder for each attempt, set to report bad bytes rather than replace
				// them, so any malformed sequence throws.
				StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(sample, 0, length - cut));
				return true;
			} catch (CharacterCodingException e) {
				// The attempt failed on a sample that ended with the stream, so it is not a cut
				// character and the answer is GBK at once.
				if (length < CHARSET_SAMPLE) {
					return false;
				}
			}
		}
		// Reached only when all four attempts on a full sample fail.
		return false;
	}

	/**
	 * Detects the charset of a stream that supports mark, leaving it at its start for the caller.
	 */
	public static String getFilecharsetNew(InputStream in) {
		try {
			// The read limit covers every byte getFilecharset may read, so reset can return to the
			// start. On a stream without mark support, reset throws IOException, which comes out
			// as a KDException with downloadFailed.
			in.mark(CHARSET_SAMPLE + 1);
			String charset = getFilecharset(in);
			in.reset();
			return charset;
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.downloadFailed, "detect charset failed");
		}
	}

	/**
	 * Copies the stream to a new temp file and answers its path.
	 */
	public static String writeFileToDisk(InputStream in, String fileName) throws IOException {
		// Directory parts of fileName are dropped, so "x/y/b.txt" becomes "b.txt".
		String name = new File(fileName).getName();
		// A random 32-hex-digit prefix keeps concurrent spools of the same name apart.
		// FileUtils.checkFileUrl is applied to the whole path before use.
		File file = new File(FileUtils.checkFileUrl(System.getProperty("java.io.tmpdir") + File.separator
				+ UUID.randomUUID().toString().replace("-", "") + "_" + name));
		// An existing file of that name is overwritten. The stream is read to its end but not
		// closed, and deleting the file is left to the caller.
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file.getAbsolutePath();
	}
}

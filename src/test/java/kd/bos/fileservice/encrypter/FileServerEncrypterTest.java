/*
 * Tests the deprecated FileServerEncrypter statics. They cover an encode and decode round trip
 * with the layout of the encoded text, text that is not encoded passing through unchanged, altered
 * text being refused, and eight threads encoding at once. The key property is set in @BeforeAll so
 * it is in place before any test touches the class.
 */
package kd.bos.fileservice.encrypter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class FileServerEncrypterTest {

	@BeforeAll
	static void setKey() {
		// read once when FileServerEncrypter loads
		System.setProperty("ENCRYPTET_KEY", Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void encodeDecodeRoundTrip() {
		String original = "user=张三&pwd=p@ss";
		String encoded = FileServerEncrypter.encode(original);
		// "Hello" in base64, the reversed base64 cipher text (40 bytes: its "==" padding comes
		// first) with a "D" in the middle, "kdpassword" in base64
		assertTrue(encoded.startsWith("SGVsbG8===") && encoded.endsWith("a2RwYXNzd29yZA=="), encoded);
		assertEquals(original, FileServerEncrypter.decode(encoded));
		// Text without the encoded layout comes back unchanged instead of throwing.
		assertEquals("not encoded", FileServerEncrypter.decode("not encoded"));

		// A character a third of the way in lies past the fixed 10-character start. It is swapped
		// between 'A' and 'B' so that it always changes.
		int i = encoded.length() / 3;
		String tampered = encoded.substring(0, i) + (encoded.charAt(i) == 'A' ? 'B' : 'A') + encoded.substring(i + 1);
		// Any RuntimeException counts, so the exact kind of failure is not pinned.
		assertThrows(RuntimeException.class, () -> FileServerEncrypter.decode(tampered));
	}

	@Test
	void concurrentCallsEachGetTheirOwnResult() throws Exception {
		// Eight threads each run 2000 round trips of their own text, so results crossing between
		// threads would show as a failed assert.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<?>> runs = new ArrayList<>();
			for (int t = 0; t < 8; t++) {
				// A distinct text per thread, so a result belonging to another thread cannot pass
				// the check.
				String text = "thread " + t + " text that spans several cipher blocks";
				runs.add(pool.submit(() -> {
					for (int i = 0; i < 2000; i++) {
						assertEquals(text, FileServerEncrypter.decode(FileServerEncrypter.encode(text)));
					}
					return null;
				}));
			}
			for (Future<?> run : runs) {
				// get rethrows a worker's assertion failure wrapped in an ExecutionException,
				// which fails the test.
				run.get();
			}
		} finally {
			// shutdown lets running tasks finish, and every future has already been awaited by
			// this point.
			pool.shutdown();
		}
	}
}

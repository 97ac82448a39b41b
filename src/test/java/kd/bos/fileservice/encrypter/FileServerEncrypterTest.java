package kd.bos.fileservice.encrypter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
		assertEquals("not encoded", FileServerEncrypter.decode("not encoded"));

		int i = encoded.length() / 3;
		String tampered = encoded.substring(0, i) + (encoded.charAt(i) == 'A' ? 'B' : 'A') + encoded.substring(i + 1);
		assertThrows(RuntimeException.class, () -> FileServerEncrypter.decode(tampered));
	}
}

/*
 * Runs the fixed stream transformations around file transfer, in mirrored order. On upload the
 * tenant extension's encode step runs before encryption, and on download decryption runs before
 * the extension's decode or response hook. Each static method reads the path, the stream and any
 * extra fields from an ExtensionParam. It then threads the stream through FileEncryptor and the
 * service's FileServiceExt and wraps the final stream in an ExtensionResult. Only afterDownload3
 * can report a changed size.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.encrypter.FileEncryptor;

public class ExtensionChain {
	public static ExtensionResult beforeUpload(ExtensionParam param, FileService fileService) {
		String path = param.getPath();
		InputStream inputStream = param.getInputStream();
		String encrypt = param.getEncrypt();
		// 1 FileService ext encode
		inputStream = fileService.getFileServiceExt().encode(path, inputStream);
		// 2 加密 encrypt
		inputStream = FileEncryptor.encrypt(path, encrypt, inputStream, fileService._type()).getInputStream();
		return new ExtensionResult(inputStream);
	}

	public static ExtensionResult afterDownload1(ExtensionParam param, FileService fileService) {
		String path = param.getPath();
		InputStream inputStream = param.getInputStream();
		// 1 解密 decrypt
		FileEncryptor.Result result = FileEncryptor.decrypt(path, inputStream, fileService._type());
		inputStream = result.getInputStream();
		// 2 FileService ext decode
		inputStream = fileService.getFileServiceExt().decode(path, inputStream);
		return new ExtensionResult(inputStream);
	}

	public static ExtensionResult afterDownload2(ExtensionParam param, FileService fileService) {
		String path = param.getPath();
		String userAgent = param.getUserAgent();
		InputStream inputStream = param.getInputStream();
		// 1 解密 decrypt
		FileEncryptor.Result result = FileEncryptor.decrypt(path, inputStream, fileService._type());
		inputStream = result.getInputStream();
		// 2 FileService ext beforeWriteToResponse
		inputStream = fileService.getFileServiceExt().beforeWriteToResponse(path, inputStream, userAgent);
		return new ExtensionResult(inputStream);
	}

	public static ExtensionResult afterDownload3(ExtensionParam param, FileService fileService) {
		String path = param.getPath();
		String userAgent = param.getUserAgent();
		InputStream inputStream = param.getInputStream();
		// 1 解密 decrypt
		FileEncryptor.Result result = FileEncryptor.decrypt(path, inputStream, fileService._type());
		// Zero means the size is unchanged, so a genuine new size of 0 would be reported as no
		// change.
		long resetSize = 0L;
		if (result.isSizeChanged()) {
			resetSize = result.getFileSize();
		}
		inputStream = result.getInputStream();
		// 2 FileService ext beforeWrite
		Map<String, Object> params = new HashMap<>();
		// The params map is new and empty, so the extension gets no inputs through it and only its
		// returned map is read.
		Map<String, Object> ret = fileService.getFileServiceExt().beforeWrite(path, inputStream, userAgent, params);
		// The stream comes only from the returned map, so an extension that omits this key yields
		// a null stream.
		inputStream = (InputStream) ret.get("returnInputStream");
		// A non-empty "fileSize" overrides the size from decryption. It may be a Number or a
		// numeric string, so "2048" gives 2048 and an empty string is ignored.
		if (ret.get("fileSize") != null && !ret.get("fileSize").equals("")) {
			resetSize = ret.get("fileSize") instanceof Number ? ((Number) ret.get("fileSize")).longValue()
					: Long.parseLong((String) ret.get("fileSize"));
		}
		return resetSize == 0L ? new ExtensionResult(inputStream)
				: new ExtensionResult(inputStream, resetSize, Boolean.TRUE);
	}
}

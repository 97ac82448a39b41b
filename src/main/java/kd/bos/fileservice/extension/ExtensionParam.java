/*
 * Value holder for the inputs ExtensionChain reads. Every constructor sets the path and the
 * stream, and the fields a constructor does not take stay null.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;

public class ExtensionParam {

	private String path;
	private InputStream inputStream;
	private String userAgent;
	private String encrypt;

	public ExtensionParam(String path, InputStream inputStream) {
		super();
		this.path = path;
		this.inputStream = inputStream;
	}

	/**
	 * Only ExtensionChain.beforeUpload reads encrypt, so this form suits uploads.
	 */
	public ExtensionParam(String path, String encrypt, InputStream inputStream) {
		super();
		this.path = path;
		this.encrypt = encrypt;
		this.inputStream = inputStream;
	}

	/**
	 * The user agent is read by afterDownload2 and afterDownload3, which pass it to the
	 * extension's response hooks.
	 */
	public ExtensionParam(String path, InputStream inputStream, String userAgent) {
		super();
		this.path = path;
		this.inputStream = inputStream;
		this.userAgent = userAgent;
	}

	public ExtensionParam(String path, String encrypt, InputStream inputStream, String userAgent) {
		super();
		this.path = path;
		this.encrypt = encrypt;
		this.inputStream = inputStream;
		this.userAgent = userAgent;
	}

	public String getPath() {
		return path;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getEncrypt() {
		return encrypt;
	}

	public String getUserAgent() {
		return userAgent;
	}

}

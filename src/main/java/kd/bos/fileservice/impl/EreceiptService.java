/*
 * Configures the e-receipt file service: the server URL key and an upload timeout that defaults to
 * 10 go to the base class. The service always reports that it needs authentication and supplies a
 * user name and a decoded password from system properties.
 */
package kd.bos.fileservice.impl;

import kd.bos.encrypt.Encrypters;
import kd.bos.fileservice.manage.FileServiceType;

public class EreceiptService extends AbstractFileService {

	public static final String FILESERVER_HTTP_URL = "ereceipt.url";

	private static final String FILESERVER_AUTH_USER = "ereceipt.authuser";

	private static final String FILESERVER_AUTH_PASS = "ereceipt.authpass";

	private static final int DEFAULT_UPLOADTIMEOUT = 10;

	private static final int DEFAULT_MAX_FILE_SIZE = 52428800;

	private static int getUploadTimeout() {
		String s = System.getProperty("ereceipt.upload.timeout");
		if (s != null) {
			return Integer.parseInt(s);
		}
		return DEFAULT_UPLOADTIMEOUT;
	}

	public EreceiptService() {
		super(FILESERVER_HTTP_URL, getUploadTimeout());
	}

	@Override
	public boolean needAuth() {
		return true;
	}

	@Override
	public String authUserName() {
		return System.getProperty(FILESERVER_AUTH_USER);
	}

	@Override
	public String authPassWord() {
		String authPass = System.getProperty(FILESERVER_AUTH_PASS);
		// The property holds an encoded value; Encrypters turns it into the plain password again
		// on every call, and the result is not cached.
		authPass = Encrypters.decode(authPass);
		return authPass;
	}

	@Override
	public String getTicket() {
		return super.getTicket();
	}

	@Override
	public int getMaxUploadSize() {
		// Same 52428800 default as the other services, but under its own property key; values
		// above Integer.MAX_VALUE are clamped.
		String maxFileSize = System.getProperty("ereceiptServer.maxFileSize", DEFAULT_MAX_FILE_SIZE + "");
		if (maxFileSize == null || maxFileSize.isEmpty()) {
			return DEFAULT_MAX_FILE_SIZE;
		}
		return (int) Math.min(Long.parseLong(maxFileSize), Integer.MAX_VALUE);
	}

	@Override
	public FileServiceType _type() {
		return FileServiceType.ERECEIPT;
	}
}

package kd.bos.fileservice;

import java.io.File;
import java.nio.file.Files;

import kd.bos.context.RequestContext;

import stubs.FileServerStub;

/**
 * Starts the file-server stand-in for a test class and does the host's part: the request
 * context's tenant and account, and the data-centre list.
 */
public final class StandIns {
	public static File storage;
	public static String url;

	/**
	 * Starts a file server (with credentials when user is not null) and points the attachment,
	 * image and e-receipt settings at it.
	 */
	public static String startFileServer(String user, String password) throws Exception {
		storage = Files.createTempDirectory("fileserver").toFile();
		url = "http://127.0.0.1:" + new FileServerStub(storage, user, password).start(0);
		System.setProperty("attachmentServer.url", url);
		System.setProperty("imageServer.url", url);
		System.setProperty("ereceipt.url", url);
		return url;
	}

	public static void context(String tenantId, String accountId) {
		RequestContext.getOrCreate().setTenantId(tenantId);
		RequestContext.getOrCreate().setAccountId(accountId);
		System.setProperty("datacenter.list", tenantId + "/" + accountId);
	}

	public static File stored(String path) {
		return new File(storage, path);
	}
}

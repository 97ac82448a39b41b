/*
 * Static helpers shared by the tests. startFileServer must run before any storage call, because it
 * fills the static storage and url fields and the url properties that the attachment, image and
 * e-receipt configs read. context sets the tenant and account that the request runs as. The fields
 * are static, so a second start replaces the first server's values.
 */
package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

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
		// The answer of start(0) is used as the port in the url.
		url = "http://127.0.0.1:" + new FileServerStub(storage, user, password).start(0);
		// These are the url keys that FileServiceStorageConfig reads for its three prefixes.
		System.setProperty("attachmentServer.url", url);
		System.setProperty("imageServer.url", url);
		System.setProperty("ereceipt.url", url);
		return url;
	}

	public static void context(String tenantId, String accountId) {
		RequestContext.getOrCreate().setTenantId(tenantId);
		RequestContext.getOrCreate().setAccountId(accountId);
		// The data-centre list is set to the single pair tenant/account.
		System.setProperty("datacenter.list", tenantId + "/" + accountId);
	}

	public static File stored(String path) {
		// A stored path maps into the server's storage folder. A leading slash in path still stays
		// under that folder, because File(parent, child) joins the two.
		return new File(storage, path);
	}

	/**
	 * A servlet response that writes its body to the given stream and keeps its headers (and its
	 * status under "status") in the given map.
	 */
	public static HttpServletResponse response(ByteArrayOutputStream body, Map<String, String> headers) {
		// Only write(int) is overridden, so every write lands byte by byte in body. isReady always
		// answers true and a write listener is ignored, which fits blocking writes.
		ServletOutputStream out = new ServletOutputStream() {
			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}

			public void write(int b) {
				body.write(b);
			}
		};
		// A dynamic proxy implements the whole interface, but only the cases below do anything,
		// and every other method answers null. A method with a primitive return, such as
		// getStatus, therefore throws NullPointerException when called on this proxy.
		return (HttpServletResponse) Proxy.newProxyInstance(StandIns.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getOutputStream":
							return out;
						case "setHeader":
						case "addHeader":
							// set and add both overwrite one map entry per name, so a repeated
							// header keeps only its last value.
							headers.put((String) args[0], (String) args[1]);
							return null;
						case "getHeader":
							return headers.get(args[0]);
						case "setStatus":
							// The status is stored as text in the same map as the headers.
							headers.put("status", String.valueOf(args[0]));
							return null;
						default:
							return null;
					}
				});
	}
}

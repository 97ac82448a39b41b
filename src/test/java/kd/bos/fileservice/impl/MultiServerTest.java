/*
 * Checks that a service given several server URLs joined by "||" spreads uploads across them and
 * passes over one that refuses connections. Two FileServerStub instances each store into their own
 * temp folder, so file counts per folder show where every upload went. The same test also covers
 * checkServer and getHttpUrlPrefix against a live and an unreachable server.
 */
package kd.bos.fileservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;

import org.junit.jupiter.api.Test;

import stubs.FileServerStub;

class MultiServerTest {

	/**
	 * Binds a free port and closes it at once, so nothing listens there and connections are
	 * refused.
	 */
	private static String deadServer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	@Test
	void alternatesBetweenServersAndSkipsADeadOne() throws Exception {
		StandIns.context("t1", "a1");
		File a = Files.createTempDirectory("a").toFile();
		File b = Files.createTempDirectory("b").toFile();
		String urlA = "http://127.0.0.1:" + new FileServerStub(a, null, null).start(0);
		String urlB = "http://127.0.0.1:" + new FileServerStub(b, null, null).start(0);
		System.setProperty("attachmentServer.url", urlA + " || " + urlB);
		FileService service = FileServiceFactory.getAttachmentFileService();
		// The spaces around "||" are dropped, leaving the two bare URLs in order.
		assertEquals(Arrays.asList(urlA, urlB), service.getFileServerList());
		for (int i = 0; i < 4; i++) {
			service.upload(new FileItem(i + ".txt", "/t1/a1/2026/12/16/" + i + ".txt", new ByteArrayInputStream(new byte[] { 1 })));
		}
		// Four uploads split two and two, so the servers were used in turn.
		assertEquals(2, new File(a, "t1/a1/2026/12/16").list().length);
		assertEquals(2, new File(b, "t1/a1/2026/12/16").list().length);

		String dead = deadServer();
		System.setProperty("imageServer.url", dead + "||" + urlA);
		FileService images = FileServiceFactory.getImageFileService();
		for (int i = 0; i < 3; i++) {
			images.upload(new FileItem(i + ".png", "/t1/a1/img/" + i + ".png", new ByteArrayInputStream(new byte[] { 1 })));
		}
		// All three images reach server A, so the unreachable first entry was passed over each
		// time.
		assertEquals(3, new File(a, "t1/a1/img").list().length);

		service.checkServer(urlB);
		assertThrows(KDException.class, () -> service.checkServer(dead));
		System.setProperty("ereceipt.url", dead);
		// With only an unreachable server configured, getHttpUrlPrefix throws.
		assertThrows(KDException.class, () -> FileServiceFactory.getEreceiptService().getHttpUrlPrefix());
	}
}

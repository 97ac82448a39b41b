/*
 * Starts the file server with required credentials and checks how the attachment and e-receipt
 * services authenticate. Credentials come from system properties, which each test sets before
 * asking FileServiceFactory for a service. With credentials present the attachment service fetches
 * a ticket, caches it and sends it on calls. A wrong password makes getTicket fail with
 * getTicketFailed, and with no credentials the service does not authenticate and the server
 * refuses it. The e-receipt service reads its own keys.
 */
package kd.bos.fileservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileServerAuthTest {

	@BeforeAll
	static void start() throws Exception {
		StandIns.startFileServer("admin", "secret");
		StandIns.context("t1", "a1");
	}

	@Test
	void fetchesCachesAndSendsATicket() {
		System.setProperty("fileserver.authuser", "admin");
		System.setProperty("fileserver.authpass", "secret");
		FileService service = FileServiceFactory.getAttachmentFileService();
		// needAuth turns true once both user and password properties are set.
		assertTrue(service.needAuth());
		String ticket = service.getTicket();
		assertNotNull(ticket);
		assertEquals(ticket, service.getTicket(), "the ticket is cached");
		String path = service.upload(new FileItem("x.txt", "/t1/a1/2026/12/16/x.txt", new ByteArrayInputStream(new byte[] { 1 })));
		assertTrue(service.exists(path));
		assertFalse(service.getPublicKey().isEmpty());

		System.setProperty("fileserver.authpass", "wrong");
		// A service obtained after the password change fails to get a ticket, with the
		// getTicketFailed error code.
		KDException e = assertThrows(KDException.class, () -> FileServiceFactory.getAttachmentFileService().getTicket());
		assertSame(BosErrorCode.getTicketFailed, e.getErrorCode());
		System.clearProperty("fileserver.authuser");
		System.clearProperty("fileserver.authpass");
		FileService anonymous = FileServiceFactory.getAttachmentFileService();
		assertFalse(anonymous.needAuth());
		// Without credentials no ticket is sent, so the server refuses even a size query.
		assertThrows(KDException.class, () -> anonymous.getFileSize(path), "the server refuses calls without a ticket");
	}

	@Test
	void eReceiptsAlwaysAuthenticate() {
		System.setProperty("ereceipt.authuser", "admin");
		System.setProperty("ereceipt.authpass", "secret");
		FileService service = FileServiceFactory.getEreceiptService();
		String path = service.upload(new FileItem("r.pdf", "/t1/a1/2026/12/16/r.pdf", new ByteArrayInputStream(new byte[] { 2 })));
		assertTrue(service.exists(path));
		System.setProperty("ereceipt.authpass", "wrong");
		// A freshly obtained service reads the changed e-receipt password and fails.
		assertThrows(KDException.class, () -> FileServiceFactory.getEreceiptService().exists(path));
	}
}

/*
 * Runs one round trip for a local file under a fixed demo tenant and account. The request context
 * and the data centre list are set before the service is obtained. The path the upload answers,
 * not the path asked for, then drives the exists, size, download and delete calls, and each step
 * prints one line.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Uploads a local file through the attachment service, reads it back into a copy beside the
 * original and deletes it. Needs "attachmentServer.url" pointing at a file server.
 */
public class AttachmentExample {

    public static void main(String[] args) throws Exception {
        // Exits with status 1 unless exactly one argument naming an existing regular file is
        // given.
        if (args.length != 1 || !new File(args[0]).isFile()) {
            System.err.println("no such file: " + (args.length == 1 ? args[0] : "(give a file name)"));
            System.exit(1);
        }
        File file = new File(args[0]);
        // the host platform's part: the request's tenant and account, under which files are kept,
        // and the environment's data centres
        RequestContext.getOrCreate().setTenantId("demo");
        RequestContext.getOrCreate().setAccountId("example");
        // An existing "datacenter.list" setting is kept; the default is only set when none is
        // given.
        System.setProperty("datacenter.list", System.getProperty("datacenter.list", "demo/example"));
        FileService service = FileServiceFactory.getAttachmentFileService();

        String path;
        try (InputStream in = new FileInputStream(file)) {
            // The requested path is /demo/example/yyyy/MM/dd/ followed by the file name, filled
            // with today's date.
            path = service.upload(new FileItem(file.getName(), "/demo/example/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/" + file.getName(), in));
        }
        System.out.println("stored at: " + path);
        System.out.println("exists:    " + service.exists(path));
        System.out.println("size:      " + service.getFileSize(path));

        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "report.pdf" gives "report.copy.pdf"; a name with no dot, or whose only dot is its first
        // character such as ".profile", gets ".copy" appended.
        File copy = new File(file.getAbsoluteFile().getParentFile(),
                dot > 0 ? name.substring(0, dot) + ".copy" + name.substring(dot) : name + ".copy");
        try (OutputStream out = new FileOutputStream(copy)) {
            service.download(path, out, null);
        }
        System.out.println("copy:      " + copy);

        service.delete(path);
        System.out.println("deleted:   " + !service.exists(path));
    }
}

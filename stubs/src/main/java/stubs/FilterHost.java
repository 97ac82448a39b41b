package stubs;

import java.io.File;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import kd.bos.fileservice.filter.OnlyOfficeEditFilter;
import kd.bos.fileservice.filter.WPSFileInfoFilter;
import kd.bos.fileservice.filter.WPSOnNotifyFilter;
import kd.bos.fileservice.image.ImageDownLoadFilter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Hosts the SDK's four servlet filters in Jetty on loopback, as the host platform's web container
 * would, next to a file server stand-in. Arguments: port fileServerStorageDir
 */
public class FilterHost {
    public static final String ONLYOFFICE_EDIT = "/attachment/onlyOfficeEdit";
    public static final String WPS_FILE_INFO = "/attachment/wpsFileInfo";
    public static final String WPS_ON_NOTIFY = "/attachment/wpsOnNotify";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: FilterHost port fileServerStorageDir");
            System.exit(2);
        }
        File storage = new File(args[1]);
        String fileServer = "http://127.0.0.1:" + new FileServerStub(storage, null, null).start(0);
        System.setProperty("attachmentServer.url", fileServer);
        System.setProperty("imageServer.url", fileServer);
        int port = start(Integer.parseInt(args[0]));
        System.out.println("filters:     http://127.0.0.1:" + port);
        System.out.println("file server: " + fileServer + " (files in " + storage.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /** Starts the container on the loopback port (0 picks a free one) and answers the port. */
    public static int start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        map(context, ImageDownLoadFilter.class, ImageDownLoadFilter.PATTERN + "/*");
        map(context, OnlyOfficeEditFilter.class, ONLYOFFICE_EDIT);
        map(context, WPSFileInfoFilter.class, WPS_FILE_INFO);
        map(context, WPSOnNotifyFilter.class, WPS_ON_NOTIFY);
        server.setHandler(context);
        server.start();
        return connector.getLocalPort();
    }

    private static void map(ServletContextHandler context, Class<? extends Filter> filter, String path) {
        context.addFilter(filter, path, EnumSet.of(DispatcherType.REQUEST));
    }
}

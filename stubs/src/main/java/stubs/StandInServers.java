package stubs;

import java.io.File;

/**
 * Starts the stand-in servers on loopback: the file server (storage folder, optional user and
 * password), the document conversion server and the WPS preview server.
 * Arguments: fileServerPort storageDir conversionPort wpsPort [user password]
 */
public class StandInServers {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: StandInServers fileServerPort storageDir conversionPort wpsPort [user password]");
            System.exit(2);
        }
        File storage = new File(args[1]);
        int filePort = new FileServerStub(storage, args.length > 5 ? args[4] : null, args.length > 5 ? args[5] : null)
                .start(Integer.parseInt(args[0]));
        int conversionPort = new ConversionServerStub().start(Integer.parseInt(args[2]));
        int wpsPort = new WpsServerStub(new File(storage.getParentFile(), storage.getName() + "-wps"))
                .start(Integer.parseInt(args[3]));
        System.out.println("file server:       http://127.0.0.1:" + filePort + " (files in " + storage.getAbsolutePath() + ")");
        System.out.println("conversion server: http://127.0.0.1:" + conversionPort);
        System.out.println("WPS server:        http://127.0.0.1:" + wpsPort);
        Thread.currentThread().join();
    }
}

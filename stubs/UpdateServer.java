// Stand-in update server for SpyMon's update check: a plain static file server on loopback.
// It serves the files below a folder that the run writes, e.g. <dir>/downloads/spymon.json and
// <dir>/repos/spymon-dev/spymon/releases/latest, and answers 404 for what is missing.
// Start: java stubs/UpdateServer.java <dir> [port]   (default port 8099, address 127.0.0.1)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            Path f = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            boolean ok = f.startsWith(root) && Files.isRegularFile(f);
            byte[] b = ok ? Files.readAllBytes(f) : "not found".getBytes();
            x.getResponseHeaders().set("Content-Type", ok ? "application/json" : "text/plain");
            x.sendResponseHeaders(ok ? 200 : 404, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        System.out.println("UpdateServer on 127.0.0.1:" + port + " serving " + root);
    }
}

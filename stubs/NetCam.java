// Stand-in network camera for SpyMon's »lan«: answers as an IP camera's web server (HTTP) and
// RTSP server do. Not a camera: it streams nothing.
// Start: java stubs/NetCam.java [address] [http port] [rtsp port]   (default 127.0.0.23 8080 8554)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

/**
 * Answers one request per connection with a fixed HTTP page or RTSP reply and closes, whereas a
 * camera's RTSP server keeps the connection for later requests.
 */
public class NetCam {
    public static void main(String[] args) throws Exception {
        InetAddress at = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.23");
        int http = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        int rtsp = args.length > 2 ? Integer.parseInt(args[2]) : 8554;
        serve(new ServerSocket(http, 50, at), false);
        serve(new ServerSocket(rtsp, 50, at), true);
        System.out.println("NetCam on " + at.getHostAddress() + ": http " + http + ", rtsp " + rtsp);
    }

    static void serve(ServerSocket ss, boolean rtsp) {
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = ss.accept()) {
                    s.setSoTimeout(2000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    String first = in.readLine(), cseq = "0", l;
                    while ((l = in.readLine()) != null && !l.isEmpty())
                        if (l.toLowerCase().startsWith("cseq:")) cseq = l.substring(5).trim();
                    // Path and method are ignored, so every HTTP request gets the same page.
                    String reply = rtsp ? rtspReply(first, cseq) : httpReply();
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) { /* next client */ }
            }
        });
        t.start();
    }

    static String httpReply() {
        String body = "<html><head><title>IPCamera Web Client</title></head><body>Live View: please log in</body></html>";
        return "HTTP/1.1 200 OK\r\nServer: Hipcam\r\nContent-Type: text/html\r\nContent-Length: " + body.length()
            + "\r\nConnection: close\r\n\r\n" + body;
    }

    static String rtspReply(String first, String cseq) {
        if (first != null && first.startsWith("OPTIONS"))
            return "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n";
        return "RTSP/1.0 401 Unauthorized\r\nCSeq: " + cseq + "\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n\r\n";
    }
}

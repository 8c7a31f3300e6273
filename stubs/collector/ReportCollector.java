// Stand-in for the report collector server (unreachable here). Run on its own:
//   java stubs/collector/ReportCollector.java [port]   (default 8765, on 127.0.0.1)
// Takes POSTed packets, checks the 13-byte little-endian header against the body (short total length
// at 0, int product id at 3, short record count at 7, int CRC32 of bytes 13 to the end at 9), answers
// 200 "ok" for a good packet and 400 for a bad one, and prints one line per packet.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public final class ReportCollector {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ReportCollector::handle);
        server.start();
        System.out.println("collector listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String problem = check(body);
        ByteBuffer header = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        if (problem == null) {
            System.out.println(exchange.getRequestURI() + " packet " + body.length + " bytes, product "
                    + header.getInt(3) + ", records " + header.getShort(7) + ": ok");
        } else {
            System.out.println(exchange.getRequestURI() + " packet " + body.length + " bytes: rejected, " + problem);
        }
        byte[] answer = (problem == null ? "ok" : problem).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(problem == null ? 200 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Null for a good packet, else what is wrong with it. */
    static String check(byte[] body) {
        if (body.length < 13) {
            return "shorter than the header";
        }
        ByteBuffer header = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        if ((header.getShort(0) & 0xffff) != body.length) {
            return "length " + (header.getShort(0) & 0xffff) + " in the header";
        }
        CRC32 crc = new CRC32();
        crc.update(body, 13, body.length - 13);
        if (header.getInt(9) != (int) crc.getValue()) {
            return "bad CRC32";
        }
        return null;
    }
}

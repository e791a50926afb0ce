// Meter: a plain stand-in for the energy meter device that the widget asks for today's figures.
// It is not the device: it only answers GET /stat_day.xml with the four values given, as given.
// Run: java stubs/Meter.java PORT SURPLUS PRODUCED HT LT   (e.g. java stubs/Meter.java 8099 3.50 10.00 4.00 2.50)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Meter {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String body = "<stat_day><SDS4>" + args[1] + "</SDS4><SDP4>" + args[2] + "</SDP4><SDH4>" + args[3]
                + "</SDH4><SDL4>" + args[4] + "</SDL4></stat_day>";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stat_day.xml", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Meter stand-in on 127.0.0.1:" + port + " answers " + body);
    }
}

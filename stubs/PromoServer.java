// Stand-in for the promotion server, an ad service that is not rebuilt here. It answers a POST of
// the form field package_name with the apps in stubs/apps.json, their "{server}" put as the address
// that the client used, and serves the placeholder images in stubs/images.
// Run from the project's folder: java stubs/PromoServer.java [port], 8080 by default.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PromoServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path stubs = Paths.get("stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            if ("POST".equals(exchange.getRequestMethod())) {
                String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                System.out.println("apps asked for " + URLDecoder.decode(form, UTF_8));
                String address = "http://" + exchange.getRequestHeaders().getFirst("Host");
                body = Files.readString(stubs.resolve("apps.json")).replace("{server}", address).getBytes(UTF_8);
            } else {
                String path = exchange.getRequestURI().getPath();
                Path image = stubs.resolve("images").resolve(path.substring(path.lastIndexOf('/') + 1));
                if (!Files.isRegularFile(image)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                body = Files.readAllBytes(image);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Promotion server stand-in on http://localhost:" + port + "/");
    }
}

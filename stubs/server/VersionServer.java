/*
 * Stand-in for the firmware-version server that AdvancedSettingActivity asks for the latest camera firmware
 * (GET .../api/version.json answering {"major":int,"minor":int}). A small HTTP server on the loopback address,
 * on the JDK's com.sun.net.httpserver; the start command and the tests point AdvancedSettingActivity.versionUrl
 * at url().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionServer {
    private final HttpServer server;
    private volatile int major;
    private volatile int minor;

    public VersionServer(int major, int minor) throws IOException {
        setVersion(major, minor);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/version.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("{\"major\":" + VersionServer.this.major + ",\"minor\":" + VersionServer.this.minor + "}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The firmware version the server announces from now on. */
    public void setVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/version.json";
    }

    public void stop() {
        server.stop(0);
    }
}

// Stand-in for the provisioning and authorization servers: serves the files of a folder on 127.0.0.1.
package com.genexus.android.provisioning;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ProvisioningServer implements AutoCloseable {
    private final HttpServer server;
    /** The headers of the last request. */
    public volatile Headers lastHeaders;

    public ProvisioningServer(File root) throws IOException {
        String rootPath = root.getCanonicalPath() + File.separator;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() && file.getCanonicalPath().startsWith(rootPath) ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The address of a path under the folder. */
    public String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    @Override
    public void close() { server.stop(0); }
}

// Stand-in for the wallpaper catalogue server and the i.imgur.com image host: a loopback HTTP server
// on port 8089 serving a fixed catalogue and generated media, plus an in-JVM "https" handler that
// sends i.imgur.com requests to it.
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class CatalogHost {
    public static final int PORT = 8089;

    private static final String CATEGORIES_JSON = """
            [
              {"title": "Landscapes", "icon": "c1.jpg", "type": "static",
               "items": ["s1.jpg", "s2.jpg", "s3.jpg", "s4.jpg", "s5.jpg", "s6.jpg", "s7.jpg", "s8.jpg"]},
              {"title": "Live", "icon": "c2.gif", "type": "live", "items": ["v1.gif", "v2.gif", "v3.mp4"]},
              {"title": "Portraits", "icon": "c3.png", "type": "static", "items": ["p1.png", "p2.jpg"]},
              {"title": "Your video", "icon": "c4.jpg", "type": "video_from_gallery", "items": []},
              {"title": "Rate us", "icon": "c5.jpg", "type": "rate", "items": []}
            ]
            """;

    private static final Map<String, Boolean> MEDIA = new HashMap<>();
    private static final Map<String, byte[]> BYTES = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static boolean handlerInstalled;

    static {
        // Every listed name is served, plus its .mp4 variant as video and its l-suffixed variant
        // as a still image, so s1.jpg also gives s1.mp4 and s1l.jpg. Any other name gets a 404,
        // whereas the real image host serves every uploaded image.
        Matcher m = Pattern.compile("\"([\\w-]+\\.(?:jpg|jpeg|png|gif|mp4))\"").matcher(CATEGORIES_JSON);
        while (m.find()) {
            String id = m.group(1);
            MEDIA.put(id, id.endsWith(".mp4"));
            MEDIA.put(id.replace(".jpg", ".mp4").replace(".png", ".mp4")
                    .replace(".jpeg", ".mp4").replace(".gif", ".mp4"), true);
            MEDIA.put(id.replace(".", "l."), false);
        }
    }

    private CatalogHost() {
    }

    public static synchronized void start() {
        installImageHostHandler();
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + PORT, e);
        }
        server.createContext("/", CatalogHost::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static byte[] bytesFor(String name) {
        if (name.equals("categories.json")) {
            return CATEGORIES_JSON.getBytes(StandardCharsets.UTF_8);
        }
        Boolean video = MEDIA.get(name);
        if (video == null) {
            return null;
        }
        return BYTES.computeIfAbsent(name, n -> video ? mp4(n) : png(n)).clone();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body = "GET".equals(exchange.getRequestMethod()) ? bytesFor(name) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = name.endsWith(".json") ? "application/json"
                    : Boolean.TRUE.equals(MEDIA.get(name)) ? "video/mp4" : "image/png";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] png(String name) {
        BufferedImage image = new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB);
        // Every image is a 64x96 block of one colour taken from the name's hash, not the picture
        // the real host would return.
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), name.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] mp4(String name) {
        byte[] label = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file holds only an ftyp box and a free box carrying the name, with no moov box, so a
        // player finds no video in it, unlike the real host's clips.
        out.writeBytes(new byte[] {0, 0, 0, 28, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'i', 's', 'o', '2', 'm', 'p', '4', '1'});
        int size = 8 + label.length;
        out.writeBytes(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size,
                'f', 'r', 'e', 'e'});
        out.writeBytes(label);
        return out.toByteArray();
    }

    private static void installImageHostHandler() {
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        final URL defaultHttpsBase;
        try {
            defaultHttpsBase = new URL("https://localhost/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        URLStreamHandler https = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                if ("i.imgur.com".equalsIgnoreCase(u.getHost())) {
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), PORT, u.getFile())
                            .openConnection(Proxy.NO_PROXY);
                }
                URL viaDefault = new URL(defaultHttpsBase, u.toExternalForm());
                return p == null ? viaDefault.openConnection() : viaDefault.openConnection(p);
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
        } catch (Error alreadySet) {
            // another factory owns this JVM; i.imgur.com is then not redirected
        }
    }
}

// Stand-in for the Tumblr API server, which can't be had here: a small HTTPS server on this machine
// (key for localhost in stubs/localhost.p12) serving a folder of pictures as a blog of photo posts,
// one per file in name order, in the JSON that Jumblr parses, and each picture at the sizes it lists:
//   GET /v2/blog/{blog}/posts[/photo]?offset=0&limit=20   GET /pictures/{width}/{file name}
package tumblr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TumblrApiServer {
    static final String KEYSTORE = "stubs/localhost.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    /** Widths that a photo is scaled down to, besides its own. */
    static final int[] ALT_WIDTHS = {1280, 500, 400, 250, 100, 75};
    static final Pattern POSTS = Pattern.compile("/v2/blog/([^/]+)/posts(/photo)?/?");
    static final Pattern PICTURE = Pattern.compile("/pictures/(\\d+)/([^/]+)");

    /** Starts the server on the port (0: any free one) for the pictures of the folder. */
    public static HttpsServer start(int port, final File folder) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        // "TLS" also works inside Robolectric (Conscrypt).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(exchange, folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void serve(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher posts = POSTS.matcher(path);
        Matcher picture = PICTURE.matcher(path);
        // Any blog name gets the same posts, and no key is checked, whereas the real API rejects
        // an unknown blog or a request without a valid key.
        if (posts.matches()) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String host = "https://" + exchange.getRequestHeaders().getFirst("Host");
            respond(exchange, 200, "application/json", envelope(posts(folder, posts.group(1), query, host)));
        } else if (picture.matches() && new File(folder, picture.group(2)).isFile()) {
            File file = new File(folder, picture.group(2));
            BufferedImage image = scaled(ImageIO.read(file), Integer.parseInt(picture.group(1)));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String format = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            ImageIO.write(image, format, body);
            respond(exchange, 200, "image/" + format, body.toByteArray());
        } else {
            respond(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The response object of a posts request: one photo post per picture of the requested page. */
    static JsonObject posts(File folder, String blog, Map<String, String> query, String host) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        int total = files.length;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        // A limit above 20 is served in full here, whereas the real API caps a page at 20 posts.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
        JsonArray list = new JsonArray();
        // An offset past the end gives an empty list instead of an error.
        for (int i = Math.max(offset, 0); i < Math.min(offset + limit, total); i++) {
            BufferedImage image = ImageIO.read(files[i]);
            int width = image.getWidth();
            JsonArray sizes = new JsonArray();
            sizes.add(size(width, image.getHeight(), host, files[i]));
            for (int altWidth : ALT_WIDTHS)
                if (altWidth < width)
                    sizes.add(size(altWidth, Math.max(1, image.getHeight() * altWidth / width), host, files[i]));
            JsonObject photo = new JsonObject();
            photo.add("original_size", sizes.get(0));
            photo.add("alt_sizes", sizes);
            JsonArray photoList = new JsonArray();
            photoList.add(photo);
            JsonObject post = new JsonObject();
            post.addProperty("id", i + 1);
            post.addProperty("blog_name", blog);
            post.addProperty("type", "photo");
            post.add("photos", photoList);
            list.add(post);
        }
        JsonObject response = new JsonObject();
        response.add("posts", list);
        response.addProperty("total_posts", total);
        return response;
    }

    static JsonObject size(int width, int height, String host, File file) {
        JsonObject size = new JsonObject();
        size.addProperty("width", width);
        size.addProperty("height", height);
        size.addProperty("url", host + "/pictures/" + width + "/" + file.getName());
        return size;
    }

    static BufferedImage scaled(BufferedImage image, int width) {
        if (width >= image.getWidth())
            return image;
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
        return scaled;
    }

    static byte[] envelope(JsonObject response) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", 200);
        meta.addProperty("msg", "OK");
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        body.add("response", response);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&"))
                query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        return query;
    }

    static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for reddit's listing server, for machines that cannot reach reddit.com. It is not
// reddit: it answers only what this project's downloaders ask, from a data folder that holds
// posts.json (a JSON list of posts: subreddit, name, author, url, created_utc, score) and the
// files that the posts' urls point to. The tests start it in-process; by hand, after mvn package:
//   java -cp target/redditdownloader.jar stubs/RedditStub.java <port> <data folder>
package de.seldavio.redditdownloader.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedditStub {

    private static final Pattern LISTING = Pattern
            .compile("/r/([^/]+)/(?:(best|hot|new|top)/?)?\\.json");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Map<String, Long> SPANS = Map.of("hour", 3600L, "day", 86400L,
            "week", 604800L, "month", 2592000L, "year", 31536000L);

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in läuft: http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the stand-in on localhost; port 0 takes a free one.
     */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = LISTING.matcher(path);
        Path file = data.resolve(path.substring(1));
        byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
        int status = 404;
        if (m.matches()) {
            body = listing(data, m.group(1), m.group(2),
                    query(exchange.getRequestURI().getRawQuery()))
                    .getBytes(StandardCharsets.UTF_8);
            status = 200;
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            status = 200;
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /**
     * The posts of one subreddit, filtered, ordered and paged as the view and query ask.
     * Numeric after/before are bounds on created_utc (before <= created_utc <= after); any other
     * after names the post that the page starts behind.
     */
    private static String listing(Path data, String sub, String view, Map<String, String> query)
            throws IOException {
        String after = query.getOrDefault("after", "");
        String before = query.getOrDefault("before", "");
        Long span = "top".equals(view) ? SPANS.get(query.getOrDefault("t", "all")) : null;
        long now = System.currentTimeMillis() / 1000;
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(data.resolve("posts.json")))
                .getAsJsonArray()) {
            JsonObject post = e.getAsJsonObject();
            long created = post.get("created_utc").getAsLong();
            if (post.get("subreddit").getAsString().equalsIgnoreCase(sub)
                    && (!NUMBER.matcher(after).matches() || created <= Long.parseLong(after))
                    && (!NUMBER.matcher(before).matches() || created >= Long.parseLong(before))
                    && (span == null || created >= now - span)) {
                posts.add(post);
            }
        }
        if ("new".equals(view)) {
            posts.sort(Comparator.comparingLong(
                    (JsonObject p) -> p.get("created_utc").getAsLong()).reversed());
        } else if ("top".equals(view)) {
            posts.sort(Comparator.comparingLong((JsonObject p) -> p.get("score").getAsLong())
                    .reversed());
        }
        int from = 0;
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).get("name").getAsString().equals(after)) {
                from = i + 1;
            }
        }
        int to = Math.min(posts.size(), from + Integer.parseInt(query.getOrDefault("limit", "25")));
        JsonArray children = new JsonArray();
        for (JsonObject post : posts.subList(from, to)) {
            JsonObject child = new JsonObject();
            child.addProperty("kind", "t3");
            child.add("data", post);
            children.add(child);
        }
        JsonObject listingData = new JsonObject();
        listingData.add("children", children);
        JsonObject listing = new JsonObject();
        listing.addProperty("kind", "Listing");
        listing.add("data", listingData);
        return listing.toString();
    }
}

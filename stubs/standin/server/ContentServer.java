/*
 * Stand-in for the content servers the app reads (its feeds, the search feed and the YouTube list
 * service), which cannot be reached here. A small HTTP server on 127.0.0.1 that computes each
 * answer from the data files of a folder:
 *   feeds/NAME            GET /feeds/NAME: the file as it is (RSS or Atom)
 *                         GET /search?q=QUERY: an RSS feed of the items of all feeds/ files whose
 *                         title or text holds QUERY as whole words, ignoring case, as a full-text
 *                         index matches words
 *   youtube.json          GET /youtube/v3/{channels,playlists,search,playlistItems}: a channel, its
 *                         playlists, a channel's or a playlist's videos, newest first, in pages of
 *                         maxResults with a nextPageToken
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ContentServer {

    public final File dataDir;
    public final HttpServer server;

    public ContentServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address the paths above are under, e.g. http://127.0.0.1:PORT/.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Parameters such as key and part are neither required nor used here, and every item
        // carries id and snippet. The YouTube Data API answers 400 without part and returns only
        // the parts asked for.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "application/rss+xml";
        String body;
        try {
            if (path.startsWith("/feeds/")) {
                File file = new File(dataDir, "feeds/" + new File(path).getName());
                if (!file.isFile()) {
                    throw new IllegalArgumentException("no feed " + path);
                }
                body = read(file);
            } else if (path.equals("/search")) {
                body = search(query.getOrDefault("q", ""));
            } else if (path.startsWith("/youtube/v3/")) {
                type = "application/json";
                body = youtube(path.substring("/youtube/v3/".length()), query).toString();
            } else {
                throw new IllegalArgumentException("no such path " + path);
            }
        } catch (IllegalArgumentException | JSONException e) {
            status = 404;
            type = "text/plain";
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public String search(String q) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(q.replace("&", "&amp;").replace("<", "&lt;")).append("</title>\n");
        File[] feeds = new File(dataDir, "feeds").listFiles();
        String needle = q.toLowerCase(Locale.ROOT);
        Pattern words = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(needle) + "(?![\\p{L}\\p{N}])");
        for (File feed : feeds == null ? new File[0] : feeds) {
            Document document = Jsoup.parse(read(feed), "", Parser.xmlParser());
            for (Element item : document.select("item, entry")) {
                String text = Jsoup.parse(item.text()).text().toLowerCase(Locale.ROOT);
                if (!needle.isEmpty() && words.matcher(text).find()) {
                    rss.append(item.outerHtml()).append('\n');
                }
            }
        }
        return rss.append("</channel></rss>\n").toString();
    }

    public JSONObject youtube(String resource, Map<String, String> q) throws IOException, JSONException {
        JSONArray channels = new JSONObject(read(new File(dataDir, "youtube.json"))).getJSONArray("channels");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONArray playlists = channel.getJSONArray("playlists");
            List<JSONObject> newestFirst = new ArrayList<>();
            JSONArray all = channel.getJSONArray("videos");
            for (int j = 0; j < all.length(); j++) {
                newestFirst.add(all.getJSONObject(j));
            }
            // Search and playlistItems always come newest first here; YouTube's search orders by
            // relevance unless told otherwise, and its playlistItems follow the playlist's own
            // order.
            newestFirst.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
            if (resource.equals("channels") && channel.getString("id").equals(q.get("id"))) {
                items.add(item(channel.getString("id"), channel.getString("title"), null));
            } else if (resource.equals("playlists") && channel.getString("id").equals(q.get("channelId"))) {
                for (int j = 0; j < playlists.length(); j++) {
                    items.add(item(playlists.getJSONObject(j).getString("id"), playlists.getJSONObject(j).getString("title"), null));
                }
            } else if (resource.equals("search") && channel.getString("id").equals(q.get("channelId"))) {
                for (JSONObject video : newestFirst) {
                    items.add(item(new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")),
                            video.getString("title"), video));
                }
            } else if (resource.equals("playlistItems")) {
                for (int j = 0; j < playlists.length(); j++) {
                    if (playlists.getJSONObject(j).getString("id").equals(q.get("playlistId"))) {
                        JSONArray ids = playlists.getJSONObject(j).getJSONArray("videos");
                        Set<String> listed = new HashSet<>();
                        for (int k = 0; k < ids.length(); k++) {
                            listed.add(ids.getString(k));
                        }
                        for (JSONObject video : newestFirst) {
                            if (!listed.contains(video.getString("id"))) {
                                continue;
                            }
                            JSONObject entry = item(video.getString("id") + "." + q.get("playlistId"), video.getString("title"), video);
                            entry.getJSONObject("snippet").put("resourceId", new JSONObject().put("videoId", video.getString("id")));
                            items.add(entry);
                        }
                    }
                }
            } else if (!resource.matches("channels|playlists|search|playlistItems")) {
                throw new IllegalArgumentException("no such resource " + resource);
            }
        }
        return page(items, q);
    }

    public static JSONObject item(Object id, String title, JSONObject video) throws JSONException {
        JSONObject snippet = new JSONObject().put("title", title);
        if (video != null) {
            snippet.put("publishedAt", video.optString("publishedAt"));
        }
        return new JSONObject().put("id", id).put("snippet", snippet);
    }

    /**
     * One page of the items: pageToken is the offset of its first item, "" the first page.
     */
    public static JSONObject page(List<JSONObject> items, Map<String, String> q) throws JSONException {
        int size = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        String token = q.getOrDefault("pageToken", "");
        // Tokens are "p" plus an offset: maxResults 10 on 14 items gives p10, then a second page
        // of 4 with no token, whereas YouTube's tokens are opaque. A token or maxResults that is
        // not a number ends here as 404 through NumberFormatException, where YouTube answers 400.
        // maxResults is not held to YouTube's 0 to 50.
        int from = token.isEmpty() ? 0 : Integer.parseInt(token.substring(1));
        JSONObject page = new JSONObject().put("pageInfo", new JSONObject().put("totalResults", items.size()));
        JSONArray array = new JSONArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            array.put(items.get(i));
        }
        page.put("items", array);
        if (from + size < items.size()) {
            page.put("nextPageToken", "p" + (from + size));
        }
        return page;
    }
}

/*
 * Downloads feed XML over HTTP and turns each item into an unread entry for the entry database.
 * doWork reads its input data and either builds one search url from search_query or walks the
 * stored feeds; every url goes through fetchEntries, which chains download and parseFeed.
 * parseFeed fills each row through text, parseDate, formatDate and excerpt. These static helpers
 * keep no state, which lets YoutubeTypeSyncWorker reuse download, parseDate and formatDate. A
 * network error fails the search branch, while a refresh logs each failed feed and still succeeds.
 */
package feed.reader.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.Supplier;

import app.feed.core.data.entity.Feed;
import app.feed.core.data.model.Entry;
import app.feed.reader.AppConfig;
import app.feed.reader.data.AppDataComponent;
import app.feed.reader.data.dao.EntryDatabase;
import feed.reader.app.MyApplication;
import timber.log.Timber;

/**
 * Refresh: downloads the feeds of a category (is_category) or all feeds, and stores the entries
 * whose url is not stored yet, unread. Search (is_search): stores the search feed's items for
 * search_query the same way, so the list's full-text query finds them.
 */
public class FeedSyncWorker extends Worker {

    /**
     * parseDate tries these in order: the RFC 822 form of RSS pubDate, then ISO 8601 with and
     * without milliseconds. The bare date comes last because parse reads only a prefix, so placed
     * earlier it would take a full timestamp as midnight of its day.
     */
    public static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd"};

    public FeedSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Only a category refresh reads id; a missing key gives 0.
        int id = getInputData().getInt("id", 0);
        AppDataComponent appData = ((MyApplication) getApplicationContext()).getDataComponent();
        EntryDatabase database = appData.appDatabase.entryDatabase();
        if (getInputData().getBoolean("is_search", false)) {
            try {
                // Search items get feed id 0 because they belong to no stored feed; a non-200
                // answer from download is an IOException too and fails the work.
                database.insertNew(fetchEntries(searchFeedUrl(getInputData().getString("search_query")), 0, Entry::new));
                return Result.success();
            } catch (IOException e) {
                Timber.e(e, "search feed");
                return Result.failure();
            }
        }
        List<Feed> feeds = getInputData().getBoolean("is_category", false)
                ? database.getCategoryFeeds(id) : database.getFeeds();
        List<Entry> entries = new ArrayList<>();
        for (Feed feed : feeds) {
            try {
                // Each feed's url is its stored path appended to the configured base.
                entries.addAll(fetchEntries(AppConfig.getFeedsBaseUrl() + feed.path, feed.id, Entry::new));
            } catch (IOException e) {
                // one feed that cannot be fetched does not stop the others
                Timber.e(e, "feed %s", feed.path);
            }
        }
        // stored at once, so that the list shows them in their order
        database.insertNew(entries);
        return Result.success();
    }

    public static String searchFeedUrl(String query) throws IOException {
        // URLEncoder turns a space into '+', so "storm news" becomes "storm+news", and a null
        // query leaves the bare base url. UnsupportedEncodingException is an IOException, which
        // the throws clause covers.
        return AppConfig.getSearchFeedUrl() + URLEncoder.encode(query == null ? "" : query, "UTF-8");
    }

    /**
     * Downloads an RSS or Atom feed and reads its items as unread entries of the given feed.
     */
    public static <T extends Entry> List<T> fetchEntries(String url, int feedId, Supplier<T> row) throws IOException {
        // row supplies a fresh instance for each item, so callers can collect a subtype of Entry.
        return parseFeed(download(url), feedId, row);
    }

    /**
     * The body of a GET that answers 200.
     */
    public static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any other status throws with the url and code, so an error page is never parsed as a
            // feed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // an empty body reads as "": a feed with no items
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            // Runs after both the return and a throw, releasing the connection either way.
            connection.disconnect();
        }
    }

    public static <T extends Entry> List<T> parseFeed(String xml, int feedId, Supplier<T> row) {
        // The XML parser keeps tags such as content:encoded and dc:date intact for the ns|tag
        // selectors below; item is the RSS element and entry the Atom one.
        Document document = Jsoup.parse(xml, "", Parser.xmlParser());
        List<T> entries = new ArrayList<>();
        for (Element item : document.select("item, entry")) {
            T entry = row.get();
            entry.feedId = feedId;
            entry.title = text(item, "title");
            Element link = item.selectFirst("link[href]:not([rel]), link[rel=alternate], link[href]");
            // Atom puts the url in href and RSS as element text; when no link has href, the first
            // link's text is used, and an item with neither gets "".
            entry.url = link != null ? link.attr("href") : text(item, "link");
            entry.dateMillis = parseDate(text(item, "pubDate, published, updated, dc|date"));
            // The raw text is passed along, so a date that matched none of DATE_FORMATS is still
            // shown as the feed wrote it.
            entry.date = formatDate(entry.dateMillis, text(item, "pubDate, published, updated, dc|date"));
            entry.author = text(item, "dc|creator, author > name, author");
            entry.content = text(item, "content|encoded, content, description, summary");
            Element thumb = item.selectFirst("media|thumbnail[url], media|content[url], enclosure[url]");
            entry.imageUrl = thumb != null ? thumb.attr("url") : null;
            entry.excerpt = excerpt(entry.content);
            entry.isUnread = 1;
            // insertNew tells stored entries apart by url, so an item without one is left out.
            if (!entry.url.isEmpty()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * The text of the first selector of the list that matches, in the list's order.
     */
    public static String text(Element item, String query) {
        // Each selector is tried on its own because one comma query given to selectFirst returns
        // whichever alternative comes first in the document, not first in the list. With "pubDate,
        // published, updated, dc|date", an Atom entry gives published even when updated is written
        // before it.
        for (String selector : query.split(",\\s*")) {
            Element element = item.selectFirst(selector);
            if (element != null) {
                return element.text().trim();
            }
        }
        return "";
    }

    public static long parseDate(String date) {
        for (String format : DATE_FORMATS) {
            try {
                // A new SimpleDateFormat per attempt, since instances are not thread-safe and both
                // workers call this. Locale.US reads English day and month names whatever the
                // device language; a ParseException moves on to the next format.
                return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
            } catch (ParseException ignored) {
            }
        }
        // 0 means unreadable, and formatDate then keeps the raw text.
        return 0;
    }

    /**
     * The date as this device shows dates, or as the feed gives it when it cannot be read.
     */
    public static String formatDate(long millis, String date) {
        // Medium date and short time in the device's default locale; a value of 0 or less, as
        // parseDate gives for an unreadable date, returns the raw text instead.
        return millis > 0 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis)) : date;
    }

    /**
     * The content as plain text, at most 156 characters and an ellipsis.
     */
    public static String excerpt(String html) {
        String text = Jsoup.parse(html).text();
        // Jsoup strips the tags and collapses whitespace; a 200-character text becomes its first
        // 156 characters plus "…", 157 in all, while 156 or fewer pass unchanged.
        return text.length() > 156 ? text.substring(0, 156) + "\u2026" : text;
    }
}

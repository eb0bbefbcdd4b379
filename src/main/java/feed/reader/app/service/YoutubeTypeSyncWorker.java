/*
 * Syncs YouTube data into YoutubeDao through the YouTube list service. doWork picks one of two
 * paths from its input data. syncTypes fetches the configured channel and the first page of its
 * playlists, upserting each one through saveType. syncVideos fetches one page of videos for a
 * stored type. The paging state lives outside the database as a per-type token in AppPreferences,
 * so repeated runs for one type_id walk forward page by page. Every request goes through get,
 * which reuses FeedSyncWorker.download, so a non-200 answer becomes an IOException that fails the
 * work.
 */
package feed.reader.app.service;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.feed.core.data.dao.YoutubeDao;
import app.feed.core.data.entity.YoutubeTypeItem;
import app.feed.core.data.entity.YoutubeVideoItem;
import app.feed.reader.AppConfig;
import app.feed.reader.data.AppPreferences;
import feed.reader.app.MyApplication;
import timber.log.Timber;

/**
 * is_type_video false: stores the YouTube types, the app's channel and its playlists. true: stores
 * the next page of videos of type type_id; the page token of each type is kept in AppPreferences.
 */
public class YoutubeTypeSyncWorker extends Worker {

    /**
     * maxResults of each video page request.
     */
    public static final int PAGE_SIZE = 10;

    public YoutubeTypeSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        YoutubeDao dao = ((MyApplication) getApplicationContext()).getDataComponent().appDatabase.youtubeDao();
        try {
            if (getInputData().getBoolean("is_type_video", false)) {
                syncVideos(dao, getInputData().getInt("type_id", 0));
            } else {
                syncTypes(dao);
            }
            return Result.success();
        } catch (IOException | JSONException e) {
            Timber.e(e, "youtube sync");
            return Result.failure();
        }
    }

    public void syncTypes(YoutubeDao dao) throws IOException, JSONException {
        String channelId = AppConfig.getYoutubeChannelId();
        JSONArray channels = get("channels", "part", "snippet", "id", channelId).getJSONArray("items");
        for (int i = 0; i < channels.length(); i++) {
            // isChannel 1 marks the channel row and playlists get 0; syncVideos chooses its
            // request by this flag.
            saveType(dao, channels.getJSONObject(i), 1);
        }
        // Only one page of playlists is read: maxResults 50 and no page token.
        JSONArray playlists = get("playlists", "part", "snippet", "channelId", channelId,
                "maxResults", "50").getJSONArray("items");
        for (int i = 0; i < playlists.length(); i++) {
            saveType(dao, playlists.getJSONObject(i), 0);
        }
    }

    public void saveType(YoutubeDao dao, JSONObject item, int isChannel) throws JSONException {
        YoutubeTypeItem type = new YoutubeTypeItem();
        type.uniqueId = item.getString("id");
        type.isChannel = isChannel;
        type.title = item.getJSONObject("snippet").getString("title");
        // Update first and insert only when no row matched, so repeating the sync refreshes titles
        // instead of adding a second row for the same uniqueId.
        if (dao.updateType(type.uniqueId, isChannel, type.title) == 0) {
            dao.insertType(type);
        }
    }

    public void syncVideos(YoutubeDao dao, int typeId) throws IOException, JSONException {
        YoutubeTypeItem type = dao.getType(typeId);
        String token = AppPreferences.getPageToken(getApplicationContext(), typeId);
        // Nothing to do for an unknown type, or for one whose stored token is LAST_PAGE. That
        // value is saved once a page comes back without nextPageToken, so paging stops after the
        // last page.
        if (type == null || AppPreferences.LAST_PAGE.equals(token)) {
            return;
        }
        // Channels are paged through search (videos only, newest first) and playlists through
        // playlistItems; both send PAGE_SIZE and the stored token.
        JSONObject page = type.isChannel == 1
                ? get("search", "part", "snippet", "channelId", type.uniqueId, "type", "video", "order", "date",
                "maxResults", String.valueOf(PAGE_SIZE), "pageToken", token)
                : get("playlistItems", "part", "snippet", "playlistId", type.uniqueId,
                "maxResults", String.valueOf(PAGE_SIZE), "pageToken", token);
        JSONArray items = page.getJSONArray("items");
        List<YoutubeVideoItem> videos = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject snippet = item.getJSONObject("snippet");
            YoutubeVideoItem video = new YoutubeVideoItem();
            video.typeId = typeId;
            // The video id sits at id.videoId in a search result but at snippet.resourceId.videoId
            // in a playlist item.
            video.videoId = type.isChannel == 1 ? item.getJSONObject("id").getString("videoId")
                    : snippet.getJSONObject("resourceId").getString("videoId");
            video.title = snippet.getString("title");
            // publishedAt is ISO 8601 and matches a FeedSyncWorker format; when it is absent,
            // optString gives "", which parses to 0 and leaves date as "".
            video.dateMillis = FeedSyncWorker.parseDate(snippet.optString("publishedAt"));
            video.date = FeedSyncWorker.formatDate(video.dateMillis, snippet.optString("publishedAt"));
            JSONObject thumbnail = snippet.optJSONObject("thumbnails");
            // Only the default thumbnail size is used; null when thumbnails or its default entry
            // is missing.
            video.thumbUrl = thumbnail != null && thumbnail.optJSONObject("default") != null
                    ? thumbnail.getJSONObject("default").optString("url") : null;
            videos.add(video);
        }
        // The next token is kept before the list shows these videos and asks for more.
        AppPreferences.setPageToken(getApplicationContext(), typeId,
                page.optString("nextPageToken", AppPreferences.LAST_PAGE));
        dao.insertVideos(videos);
    }

    /**
     * GETs a resource of the YouTube list service with the given parameter names and values.
     */
    public static JSONObject get(String resource, String... params) throws IOException, JSONException {
        Uri.Builder uri = Uri.parse(AppConfig.getYoutubeApiUrl() + resource).buildUpon();
        // params alternate name and value, so their count must be even: index i is a name and i +
        // 1 is its value.
        for (int i = 0; i < params.length; i += 2) {
            uri.appendQueryParameter(params[i], params[i + 1]);
        }
        // The key is appended after the caller's parameters on every request; appendQueryParameter
        // encodes each value.
        uri.appendQueryParameter("key", AppConfig.getYoutubeApiKey());
        return new JSONObject(FeedSyncWorker.download(uri.build().toString()));
    }
}

/*
 * Room queries over the YouTube tabs and their videos. Inserts ignore rows that clash with the
 * unique indexes, so fetched pages can be stored again without duplicates.
 */
package app.feed.core.data.dao;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import app.feed.core.data.entity.YoutubeTypeItem;
import app.feed.core.data.entity.YoutubeVideoItem;

@Dao
public interface YoutubeDao {

    /**
     * DESC puts the channel (1) before the playlists (0), and id then keeps them in insertion
     * order.
     */
    @Query("SELECT * FROM youtube_type ORDER BY is_channel DESC, id")
    List<YoutubeTypeItem> getTypes();

    @Query("SELECT * FROM youtube_type WHERE unique_id = :uniqueId LIMIT 1")
    YoutubeTypeItem getType(String uniqueId);

    @Query("SELECT * FROM youtube_type WHERE id = :id")
    YoutubeTypeItem getType(int id);

    /**
     * Returns the number of rows changed, so 0 means no type has that unique_id yet.
     */
    @Query("UPDATE youtube_type SET title = :title, is_channel = :isChannel WHERE unique_id = :uniqueId")
    int updateType(String uniqueId, int isChannel, String title);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertType(YoutubeTypeItem type);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertVideos(List<YoutubeVideoItem> videos);

    @Query("SELECT COUNT(*) FROM youtube_video WHERE type_id = :typeId")
    int countVideos(int typeId);

    @Query("SELECT * FROM youtube_video WHERE type_id = :typeId ORDER BY date_millis DESC, id")
    DataSource.Factory<Integer, YoutubeVideoItem> getVideos(int typeId);

    /**
     * GROUP BY video_id shows a video listed under several types only once. A % or _ in the query
     * acts as a LIKE wildcard.
     */
    @Query("SELECT * FROM youtube_video WHERE title LIKE '%' || :query || '%' GROUP BY video_id ORDER BY date_millis DESC")
    DataSource.Factory<Integer, YoutubeVideoItem> searchVideos(String query);
}

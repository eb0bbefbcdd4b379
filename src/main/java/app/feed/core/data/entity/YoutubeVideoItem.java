/*
 * Room entity for youtube_video. The unique (type_id, video_id) index stores a video once per
 * type, so a channel and a playlist may each hold it.
 */
package app.feed.core.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "youtube_video", indices = {@Index(value = {"type_id", "video_id"}, unique = true)})
public class YoutubeVideoItem {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "type_id")
    public int typeId;
    @ColumnInfo(name = "video_id")
    public String videoId;
    public String title;
    // date is the text shown, while dateMillis orders the lists.
    public String date;
    @ColumnInfo(name = "date_millis")
    public long dateMillis;
    @ColumnInfo(name = "thumb_url")
    public String thumbUrl;

    // Compares only id and title, so VideoListAdapter rebinds a row only when one of those
    // changes.
    @Override
    public boolean equals(Object o) {
        return o instanceof YoutubeVideoItem && ((YoutubeVideoItem) o).id == id
                && java.util.Objects.equals(((YoutubeVideoItem) o).title, title);
    }

    @Override
    public int hashCode() {
        return id;
    }
}

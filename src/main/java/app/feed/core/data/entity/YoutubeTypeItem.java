/*
 * Room entity for youtube_type rows. The unique index on unique_id makes a repeated insertType a
 * no-op, so calling updateType and then insertType keeps one row per tab.
 */
package app.feed.core.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A YouTube tab: the app's channel (isChannel 1) or one of its playlists.
 */
@Entity(tableName = "youtube_type", indices = {@Index(value = "unique_id", unique = true)})
public class YoutubeTypeItem {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "unique_id")
    public String uniqueId;
    @ColumnInfo(name = "is_channel")
    public int isChannel;
    public String title;
}

/*
 * Room entity for the feed table; its ids are given, not generated.
 */
package app.feed.core.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A feed of a category; its address is path under AppConfig's feeds base.
 */
@Entity(tableName = "feed")
public class Feed {
    @PrimaryKey
    public int id;
    /**
     * Holds a Category id. No foreign key is declared, so Room does not check it.
     */
    @ColumnInfo(name = "category_id")
    public int categoryId;
    public String title;
    public String path;
}

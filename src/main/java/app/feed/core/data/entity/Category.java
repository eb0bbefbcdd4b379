/*
 * Room entity for the category table; its ids are given, not generated.
 */
package app.feed.core.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "category")
public class Category {
    @PrimaryKey
    public int id;
    public String title;
}

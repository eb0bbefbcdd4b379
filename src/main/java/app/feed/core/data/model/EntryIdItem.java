/*
 * Holds just an id, which Room fills from a query that returns only ids.
 */
package app.feed.core.data.model;

public class EntryIdItem {
    public int id;
}

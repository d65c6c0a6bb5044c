/*
 * A title with a numeric id.
 */
package app.model;

public class ItemInfo {
    public String title;
    public long id;
}

/*
 * A named label with numeric id, shown in CardAdapter tag mode.
 */
package app.model;

public class Label {
    public String name;
    public long id;
}

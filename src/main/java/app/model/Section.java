/*
 * A titled group of media items and labels.
 */
package app.model;

import java.util.ArrayList;

public class Section {
    public String title;
    public ArrayList<MediaItem> mediaItems;
    public ArrayList<Label> labels;
}

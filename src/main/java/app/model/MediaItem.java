package app.model;

import java.util.ArrayList;

/**
 * One media item as the server describes it. length is the display string of its duration.
 */
public class MediaItem {
    public long id;
    public String title;
    public String comments;
    public String categoryTitle;
    public boolean noneFree;
    public boolean isVoice;
    /**
     * Both lists start empty, so they are never null unless replaced.
     */
    public ArrayList<Episode> parts = new ArrayList<>();
    public ArrayList<Label> tags = new ArrayList<>();
    public String filePath;
    public String fileName;
    public String gifPath;
    public String imageUrl;
    public String date;
    public String partModel;
    public String length;
}

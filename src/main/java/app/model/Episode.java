package app.model;

/**
 * Here duration is a long, unlike MediaItem's string duration.
 */
public class Episode {
    public long episodeId;
    public long duration;
    public String label;
}

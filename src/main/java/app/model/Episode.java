package app.model;

/**
 * One part of a media item: its id for the part request, its number, and the parent's part label.
 */
public class Episode {
    public long episodeId;
    public long partNumber;
    public String label;
}

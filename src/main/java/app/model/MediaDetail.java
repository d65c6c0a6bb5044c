package app.model;

public class MediaDetail {
    public String name;
    public String url;
    public String thumbnail;
    public int count;

    /**
     * The first argument n is accepted but never stored.
     */
    public MediaDetail(int n, String name, String url, String thumbnail, int count) {
        this.name = name;
        this.url = url;
        this.thumbnail = thumbnail;
        this.count = count;
    }
}

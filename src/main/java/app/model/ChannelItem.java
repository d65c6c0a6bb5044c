package app.model;

/**
 * One channel post as ChannelFragment parses it. pathFile is the server path of the post's file,
 * and its folder segment (ImagesChannel, VideoChannel or VoiceChannel) decides how the row shows it.
 */
public class ChannelItem {
    public long id;
    public String title;
    public boolean isVoice;
    public String comments;
    public String imageUrl;
    public String url;
    public String date;
    public String pathFile;
    public String lengthTime;
}

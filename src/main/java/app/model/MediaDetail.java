package app.model;

/**
 * One stored admin message: its server id, title, text and read state.
 */
public class MediaDetail {
    public String messageId;
    public String title;
    public String message;
    public int readState;

    /**
     * The first argument, the row id, is accepted but never stored.
     */
    public MediaDetail(int rowId, String messageId, String title, String message, int readState) {
        this.messageId = messageId;
        this.title = title;
        this.message = message;
        this.readState = readState;
    }
}

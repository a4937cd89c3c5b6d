package com.quavafen.zainuddin.mz;

/**
 * The status of a live stream as its SHOUTcast status page (7.html) gives it: the page body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    /** Not 0 when the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    private DownloadResult() {
    }

    /**
     * Reads a status page. Throws IllegalArgumentException when the page is not one.
     */
    public DownloadResult(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status page");
        }
        try {
            currentListeners = Integer.parseInt(fields[0].trim());
            online = Integer.parseInt(fields[1].trim());
            peakListeners = Integer.parseInt(fields[2].trim());
            maxListeners = Integer.parseInt(fields[3].trim());
            uniqueListeners = Integer.parseInt(fields[4].trim());
            bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a status page", e);
        }
        songTitle = fields[6].trim();
    }

    /**
     * The result that stands for no status; callers compare with it by reference.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}

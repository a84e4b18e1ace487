package com.mivorio.dev756127.app887496;

/**
 * The figures a SHOUTcast server reports on its 7.html status page:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfo {
    /**
     * Built from fixed digits, so this parse cannot throw while the class is being initialised.
     */
    private static final StreamInfo EMPTY = new StreamInfo(new String[] { "0", "0", "0", "0", "0", "0", "" });

    public final int currentListeners;
    /** 0 when the source is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The caller must pass at least seven fields with fields[0..5] holding integers; surrounding
     * spaces are trimmed.
     */
    private StreamInfo(String[] fields) {
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    /**
     * The one instance that stands for "no info"; callers compare against it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page; null if it does not hold the seven fields.
     */
    public static StreamInfo parse(String html) {
        // Tags are stripped and the limit of 7 keeps commas inside the song title.
        // "<body>12,1,40,100,9,128,Night Song</body>" gives 12 current listeners, status 1,
        // bitrate 128 and the title "Night Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty page splits into a single field, so it returns null too.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamInfo(fields);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}

package com.TorriDor.music;

/**
 * One SHOUTcast /7.html status line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
final class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    final String songTitle;

    ShoutcastStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no status" instance. */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses a 7.html body; HTML tags around the line are dropped. The title is everything after
     * the sixth comma, commas included. Null when the body is not such a line.
     */
    static ShoutcastStatus parse(String body) {
        if (body == null)
            return null;
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7)
            return null;
        int[] n = new int[6];
        try {
            for (int i = 0; i < n.length; i++)
                n[i] = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastStatus(n[0], n[1], n[2], n[3], n[4], n[5], parts[6].trim());
    }
}

package com.TorriDor.music;

import android.media.MediaMetadataRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Artist, album and year tags of one track; a missing tag is "".
 */
final class TrackInfo {
    private static final Pattern FOUR_DIGITS = Pattern.compile("\\d{4}");

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of a retriever whose data source is set. Without a YEAR tag the year is the
     * first four digits of the DATE tag ("20080101T000000.000Z" gives "2008").
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null || year.trim().length() == 0) {
            year = null;
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null) {
                Matcher m = FOUR_DIGITS.matcher(date);
                if (m.find())
                    year = m.group();
            }
        }
        return new TrackInfo(text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                text(year));
    }

    /** Releases the retriever; a failure while cleaning up is ignored. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException from API 33; nothing to do about it here
        }
    }

    private static String text(String value) {
        return value != null ? value.trim() : "";
    }
}

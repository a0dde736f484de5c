package com.miletia.peacocksounds.peacockcall;

/**
 * What a track info loader found. For a live stream: the listener statistics of its server's
 * SHOUTcast status page and the song on air (the notes).
 */
final class LoadResult
{
    private static final LoadResult EMPTY = new LoadResult();

    /** 1 when the stream is on air, 0 when not. */
    int online;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    private String notes = "";

    /** The result that has nothing to show; the screen compares it by reference. */
    static LoadResult empty() {
        return EMPTY;
    }

    /** Notes to show under the title, "" for none. */
    String getNotes() {
        return notes;
    }

    /**
     * Reads the line "current listeners,status,peak,max,unique,bitrate,song title" of a SHOUTcast
     * v1 /7.html page, inside or outside its HTML body.
     *
     * @return null when the page holds no such line
     */
    static LoadResult parseShoutcast7(String page) {
        if (page == null) {
            return null;
        }
        String line = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.notes = fields[6].trim();
            return result;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}

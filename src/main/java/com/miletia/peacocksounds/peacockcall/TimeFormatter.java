package com.miletia.peacocksounds.peacockcall;

/** Formats a time in milliseconds as minutes and seconds, m:ss. */
final class TimeFormatter
{
    private TimeFormatter() {
    }

    /** 0 gives "0:00", 61,000 gives "1:01"; a negative time gives "0:00". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}

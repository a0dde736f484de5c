/*
 * Gives tests reads and taps on the main screen. list() forces a 480x800 measure and layout of the
 * RecyclerView so that its rows exist as views, and the row, tap and playlist helpers all go
 * through it. playlist() reads the adapter's private playlist field by reflection, and a failed
 * lookup becomes an AssertionError that fails the test.
 */
package com.miletia.peacocksounds.peacockcall;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and taps the screen as a user would see and touch it. */
final class TestScreens
{
    private TestScreens() {
    }

    static RecyclerView list(Audio436875 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The playlist the screen shows. */
    static Playlist playlist(Audio436875 screen) {
        try {
            java.lang.reflect.Field field = PlaylistAdapter.class.getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist) field.get(list(screen).getAdapter());
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the titles by index from 0 to size() - 1, so an empty playlist gives an empty list.
     */
    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    static View row(Audio436875 screen, int index) {
        RecyclerView list = list(screen);
        // findViewHolderForAdapterPosition returns null for a row that did not fit in the 800
        // laid-out pixels, and reading itemView then throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static void tapRow(Audio436875 screen, int index) {
        row(screen, index).performClick();
    }

    static String title(Audio436875 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    static String text(Audio436875 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

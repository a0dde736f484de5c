/*
 * Starts the main screen under Robolectric and checks what a user first sees: the action-bar
 * title, a three-item list whose second row reads "Morning Call", an empty track title with a
 * total time of 0:00, and a visible play control.
 */
package com.miletia.peacocksounds.peacockcall;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Test
    public void screenOpensWithTitleRowsAndControls() {
        AppHost host = new AppHost();
        Audio436875 screen = Robolectric.buildActivity(Audio436875.class).setup().get();
        host.settle();

        assertEquals("Peacock Sounds", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        RecyclerView list = TestScreens.list(screen);
        assertEquals(3, list.getAdapter().getItemCount());
        // getChildAt(1) only finds a row because TestScreens.list has already measured and laid
        // out the list at 480x800, since a RecyclerView creates no child views before layout.
        assertEquals("Morning Call", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("No track", TestScreens.title(screen));
        assertEquals("0:00", TestScreens.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}

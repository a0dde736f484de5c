package com.miletia.peacocksounds.peacockcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Test
    public void screenOpensWithTitleRowsAndControls() {
        AppHost host = new AppHost();
        ActivityController<Audio436875> controller = Robolectric.buildActivity(Audio436875.class).setup();
        host.settle();
        Audio436875 screen = controller.get();

        assertEquals("Peacock Sounds", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Morning Call", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertTrue(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }
}

/*
 * Checks the span count that ColumnGridLayoutManager settles on after a layout pass, for a list
 * twice the screen's width that was built with two columns. On a 1024dp-wide screen the expected
 * count doubles to 4, matching the doubled width. Under Robolectric's default phone-sized
 * configuration the given 2 stays.
 */
package com.FenveRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out a list twice as wide as the screen with two columns.
     */
    private static int spanCountOfADoubleWidthList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        // The width is twice the screen width in pixels, and the height is a fixed 400 pixels.
        activity.setContentView(list, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 400));
        // Idling the main looper runs the pending layout, which is where the span count gets set.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void aWideScreenFitsTheColumnsToTheListsWidth() {
        assertEquals(4, spanCountOfADoubleWidthList());
    }

    @Test
    public void aPhoneKeepsTheGivenColumns() {
        assertEquals(2, spanCountOfADoubleWidthList());
    }
}

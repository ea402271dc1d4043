/*
 * Robolectric tests, on a 320 by 480 dp screen at mdpi, of how ColumnGridLayoutManager chooses its
 * span count and of the view CustomCheckboxPreference builds. laidOut places a RecyclerView in a
 * new activity at 480 px wide and idles the main looper, so layout has run before any span count
 * is read.
 */
package com.cylevel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ControlsTest {
    /** A 480 px wide RecyclerView, laid out in a new activity. */
    private static RecyclerView laidOut(RecyclerView.LayoutManager layout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(layout);
        // At mdpi one dp is one pixel, so the view's 480 px width is the screen's long side, not
        // its 320 px smallest width.
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 100));
        // Layout runs from the main looper, so idling it performs the pass that the span-count
        // assertions depend on.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void gridPicksTheSpanCountWhoseCardsComeClosestToTheIdealWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 2 is the requested count; with column adjustment on, the test expects 3 at this width.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        RecyclerView view = laidOut(grid);
        assertEquals(3, grid.getSpanCount());
        ViewGroup parent = (ViewGroup) view.getParent();
        // Detaching and reattaching the view twice must leave the span count at 3, so repeated
        // layouts do not keep changing it.
        for (int i = 0; i < 2; i++) {
            parent.removeView(view);
            parent.addView(view);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, grid.getSpanCount());
        }

        // A manager set on a view that is already laid out has its span count right away, without
        // another looper pass.
        RecyclerView already = laidOut(null);
        ColumnGridLayoutManager late = new ColumnGridLayoutManager(activity, 2);
        already.setLayoutManager(late);
        assertEquals(3, late.getSpanCount());

        // commit writes synchronously; with "column_adjustment" false, the requested count of 2 is
        // kept.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("column_adjustment", false).commit();
        ColumnGridLayoutManager fixed = new ColumnGridLayoutManager(activity, 2);
        laidOut(fixed);
        assertEquals(2, fixed.getSpanCount());
    }

    @Test
    public void checkboxPreferenceWrapsItsTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title far too long to fit on one line of a phone's settings screen");
        preference.setChecked(true);

        // With no view to reuse, getView builds a new one whose title must wrap and whose checkbox
        // shows the checked state.
        View view = preference.getView(null, new FrameLayout(activity));

        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
        assertTrue(((CheckBox) view.findViewById(android.R.id.checkbox)).isChecked());
    }
}

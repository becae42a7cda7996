/*
 * Checks under Robolectric that a ColumnGridLayoutManager given a default of three spans reports
 * five in a 1920x1080 dp landscape window and keeps three in portrait. showWithManager sets the
 * manager before the RecyclerView is laid out. The third test instead attaches the manager to a
 * view that has already been measured. The first test also detaches and reattaches the view, which
 * it reaches through the manager's recyclerRef, to show the count survives another attach.
 */
package com.renvetro.ahmad;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Shows a RecyclerView filling an activity; the manager is set before it is measured. */
    private static ColumnGridLayoutManager showWithManager() {

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView recyclerView = new RecyclerView(controller.get());
        // Three is the default count; only the landscape tests expect it to be replaced.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 3);
        recyclerView.setLayoutManager(manager);
        controller.get().setContentView(recyclerView);
        // Start, resume and visible put the view in a real window, so it receives measurements.
        controller.start().resume().visible();
        // Idling the main looper runs queued main-thread work, such as the layout pass, before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGetsNearlySquareCellsAfterFirstLayout() {

        ColumnGridLayoutManager manager = showWithManager();
        // The 1920x1080 landscape window turns the default three into five.
        assertEquals(5, manager.getSpanCount());

        // Attached again, the cells are still measured against the default count.
        RecyclerView recyclerView = manager.recyclerRef.get();
        // Removing and re-adding through the parent keeps the same view and manager but repeats
        // detach and attach.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsDefaultCount() {

        // The 1080-wide portrait window leaves the constructor's count unchanged.
        assertEquals(3, showWithManager().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void measuredViewGetsCountWhenAttached() {

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView recyclerView = new RecyclerView(controller.get());
        controller.get().setContentView(recyclerView);
        controller.start().resume().visible();
        // This idle lets the view finish layout with no manager attached.
        shadowOf(Looper.getMainLooper()).idle();

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 3);
        recyclerView.setLayoutManager(manager);

        // No looper idle follows setLayoutManager, so the count must already be set during that
        // call.
        assertEquals(5, manager.getSpanCount());
    }
}

/*
 * Robolectric tests of custom views and app setup. They check that the track list's adapter
 * survives an activity recreate, that AspectRatioImageView measures correctly under its fit and
 * ratio attributes, and which decode format Glide starts with. Each view case builds the view from
 * an attribute set, nests it under a 400x400 ancestor and measures it with exact specs.
 */
package com.TorriDor.music;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void trackListDropsAdapterOffWindowAndGetsOneWhenShownAgain() {
        AppHarness harness = new AppHarness();
        RecyclerView old = harness.launch().findViewById(R.id.recycler);
        assertEquals(3, old.getAdapter().getItemCount());
        // recreate replaces the activity with a new one, and idle runs what the new activity
        // posted to the main thread.
        harness.controller.recreate();
        AppHarness.idle();
        RecyclerView list = harness.controller.get().findViewById(R.id.recycler);
        // The old list, now off its window, must hold no adapter. The new list has its own
        // adapter, with all three rows laid out as children.
        assertNull(old.getAdapter());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void aspectRatioImageViewFitsDrawableAndReferenceCap() {
        // The drawable is 200x100, so the view keeps a 2:1 ratio. Fitting width 240 gives height
        // 120, fitting height 60 gives width 120, and fitting both inside 300x300 gives 300x150.
        assertSize(240, 120, "width", null, null, 240, 1000);
        assertSize(120, 60, "height", null, null, 1000, 60);
        assertSize(300, 150, "width|height", null, null, 300, 300);
        // The ancestor @id/toolbar is 400x400: ratios cap the available size at 200 wide or 80 high.
        assertSize(200, 100, "width|height", "0.5", null, 300, 300);
        // With height capped at 80, the 2:1 drawable gives 160 wide, below the 300 on offer.
        assertSize(160, 80, "width|height", null, "0.2", 300, 300);
    }

    @Test
    public void glideStartsWithManifestModuleDecodingArgb8888() {
        Application app = RuntimeEnvironment.getApplication();
        // Glide is a process-wide singleton. Tearing it down first makes Glide.get build it anew
        // from the app's configuration, and the finally block tears it down again so later tests
        // get a fresh instance.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        try {
            Glide glide = Glide.get(app);
            assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
        } finally {
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        }
    }

    /**
     * Measures an AspectRatioImageView built from the given attributes with exact specs wSpec by
     * hSpec. It asserts the size w by h and uses fit as the failure message.
     */
    private static void assertSize(int w, int h, String fit, String widthRatio, String heightRatio, int wSpec, int hSpec) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        // The reference view is set only when a ratio is given, so the first three cases measure
        // without a cap.
        if (widthRatio != null || heightRatio != null)
            b.addAttribute(R.attr.referenceView, "@id/toolbar");
        if (widthRatio != null)
            b.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null)
            b.addAttribute(R.attr.heightRatio, heightRatio);
        AttributeSet attrs = b.build();
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        view.setImageDrawable(d);
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.toolbar);
        // The ancestor is never measured; its 400x400 comes only from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(wSpec, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hSpec, MeasureSpec.EXACTLY));
        // Width and height are compared as one string so that a failure shows both.
        assertEquals(fit, w + "x" + h, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}

/*
 * Checks a freshly launched screen: the toolbar title, the three rows taken from the track arrays,
 * the empty control bar, and colours derived from the toolbar theme. A second test seeds the
 * stored modes in shared preferences before launch and reads the checked menu items back. A third
 * checks TimeFormat at its edges.
 */
package com.TorriDor.music;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void openingShowsTitleTracksAndThemedControls() {
        Audio588441 a = new AppHarness().launch();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals(a.getString(R.string.Audio588441_activity_title), toolbar.getTitle().toString());
        Resources res = a.getResources();
        String[] titles = res.getStringArray(R.array.Audio588441_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio588441_track_descriptions);
        RecyclerView list = a.findViewById(R.id.recycler);
        // All three stock tracks are attached as rows after launch.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.track_name));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.track_description));
        }
        View root = a.getWindow().getDecorView();
        assertEquals(a.getString(R.string.no_track), text(root, R.id.track_title));
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals("0:00", text(root, R.id.time_total));

        // The text colour of ?attr/toolbar_theme colours texts and buttons; shuffle and repeat are dimmed.
        TypedValue theme = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.toolbar_theme, theme, true);
        // The theme attribute holds a style reference; wrapping the activity in that style
        // resolves textColorPrimary as the toolbar sees it, and recycle releases the TypedArray
        // once the colour is read.
        TypedArray t = new ContextThemeWrapper(a, theme.resourceId).obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = t.getColor(0, 0);
        t.recycle();
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
            assertEquals(color, ((TextView) a.findViewById(id)).getCurrentTextColor());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView button = a.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            int filter = ((PorterDuffColorFilter) button.getColorFilter()).getColor();
            // Each button is tinted with the text colour's RGB, and only the alpha byte may
            // differ; >>> 24 reads alpha as 0 to 255, so, for example, a text alpha of 255 and a
            // filter alpha of 128 means a dimmed button, which must be shuffle or repeat.
            assertEquals(color & 0xFFFFFF, filter & 0xFFFFFF);
            assertEquals(id == R.id.indicator_shuffle || id == R.id.indicator_repeat, filter >>> 24 < color >>> 24);
        }
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // The control bar shares the toolbar's background colour.
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void optionsMenuChecksStoredModesAndHasNoRefresh() {
        AppHarness harness = new AppHarness();
        // The stored values are enum constant names, written before launch so the menu reflects
        // them from the start.
        harness.app.getSharedPreferences("com.TorriDor.music.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio588441 a = harness.launch();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode})
            assertNotNull(menu.findItem(id));
        // No refresh item appears for the stock list.
        assertNull(menu.findItem(R.id.refresh));
        int[] ids = {R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        boolean[] checked = {true, false, false, true, false};
        for (int i = 0; i < ids.length; i++)
            assertEquals(checked[i], menu.findItem(ids[i]).isChecked());
        // With nothing playing, going to the current track shows the no_current_track toast.
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timesFormatFromZeroToHours() {
        // Negative times clamp to 0:00; 3599999 ms truncates to 3599 s, shown as 59:59; from an
        // hour up, the hour is added and minutes are padded, so 3665000 ms, 1 h 1 min 5 s, reads
        // 1:01:05.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:01:05", TimeFormat.format(3665000));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

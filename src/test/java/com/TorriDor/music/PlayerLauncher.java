/*
 * Launches the activity through AppHarness and reads it back as text: the toolbar title, the track
 * title and times, the content description of each visible control button, and each attached list
 * row's name and description. It then draws the decor view into an ARGB_8888 bitmap, which native
 * graphics mode lets Robolectric render, and writes it out as a PNG.
 */
package com.TorriDor.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the player screen as Android would, prints what it shows and saves a
 * screenshot to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLauncher
{
    @Test
    public void start() throws Exception
    {
        Audio588441 activity = new AppHarness().launch();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Controls: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        StringBuilder buttons = new StringBuilder("Buttons:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids)
        {
            View button = activity.findViewById(id);
            // Hidden buttons are skipped, so at launch play is listed and pause is not.
            if (button.getVisibility() == View.VISIBLE)
                buttons.append(' ').append(button.getContentDescription());
        }
        System.out.println(buttons);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows attached by the last layout, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + text(row, R.id.track_name) + " - " + text(row, R.id.track_description));
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this needs the decor view laid
        // out by the launch.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static CharSequence text(Object parent, int id)
    {
        // The parent is either a View or the activity; anything else fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Audio588441) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}

/*
 * Drives the main activity through the Activity tab, then tabs 1 and 2, then the open drawer.
 * After each step it calls idle() and then, through show(), captures the whole decor view, so
 * every snapshot depends on the idle() that comes before it. show() lays the tree out at the
 * window's own size, renders it into a bitmap, writes a PNG and then hands the same tree to
 * printTexts.
 */
package com.miderio.rate_this;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the real MainFragmentActivity against the stub server, lets its
 * first loads finish, saves what it shows to target/start/main.png (the Activity tab), tab1.png
 * (New Topics), tab2.png (Explore) and drawer.png (the drawer open) and prints the texts it shows. Run with: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        show(activity.getWindow().getDecorView(), "main");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Tab 0 is already captured as "main", so the loop covers tabs 1 and 2 only; passing false
        // to setCurrentItem skips the scroll animation so the new page is in place before capture.
        for (int tab = 1; tab < 3; tab++) {
            pager.setCurrentItem(tab, false);
            idle();
            show(activity.getWindow().getDecorView(), "tab" + tab);
        }

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // With no animation the drawer is fully open when it is drawn, rather than caught partway.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        show(activity.getWindow().getDecorView(), "drawer");
    }

    private static void show(View root, String name) throws Exception {
        // Re-measuring with EXACTLY specs of the current size, then calling layout, makes draw see
        // a laid-out tree at window size. A zero width or height would make createBitmap throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        // mkdirs creates target/start on the first run; its false result when the folder already
        // exists is harmless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file.getAbsolutePath() + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so returning here drops
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // The traversal is depth-first in child order, so texts print in the order their views sit
        // in the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

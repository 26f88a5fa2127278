package com.evrino.rollereye;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evrino.rollereye.UI.Activity.HelloActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): brings the app up under Robolectric as a user's launch would and prints each
 * screen that opens with its visible texts, saving a PNG of it under target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        StandIns world = new StandIns();
        System.out.println("cloud replacement at " + world.cloud.baseUrl() + ", robot stand-in "
                + StandIns.SN + " at P2P port " + world.robot.p2pPort() + ", LAN port " + world.robot.lanPort());
        // The user accepts the storage permission request.
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ACTION_MAIN intent with the launcher category matches the way a home-screen launch
        // starts HelloActivity.
        Activity screen = driver.launch(HelloActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Runs the app for 300 ms before each capture so the screen's first layout and posted work
        // are done.
        while (screen != null) {
            driver.run(300);
            show(screen);
            screen = driver.follow(5000);
        }
        world.stop();
    }

    private static void show(Activity screen) {
        View root = screen.getWindow().getDecorView();
        System.out.println("SCREEN " + screen.getClass().getName() + " " + AppDriver.texts(screen));
        try {
            // Measures with exact specs and then lays out at a fixed size, so the picture does not
            // depend on the window size Robolectric chose.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + png.getPath());
        } catch (Throwable e) {
            System.out.println("  no picture: " + e);
        }
    }
}

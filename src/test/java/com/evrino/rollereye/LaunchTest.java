/*
 * Drives the app's first start under Robolectric. The storage permissions are granted, and then
 * the start screen is launched and must hand on to the launch screen. That screen's two buttons
 * are checked only by the intent each click queues; neither the register screen nor the login
 * screen is opened.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.evrino.rollereye.UI.Activity.HelloActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LoginActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the app's start on a first launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartOpensLaunchWhoseButtonsOpenRegisterAndLogin() {
        AppDriver driver = new AppDriver();
        // Granted on the shadow application before any screen starts.
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.launch(HelloActivity.class, new Intent(Intent.ACTION_MAIN));

        Activity launch = driver.follow(5000);
        assertTrue(launch instanceof LaunchActivity);

        launch.findViewById(R.id.btn_sign).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the login check below
        // sees only its own click's intent.
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
        launch.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
    }
}

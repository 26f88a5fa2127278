/*
 * Tests two rules around HelloActivity. The first is the WorkManager work it queues by tag as it
 * enters and leaves the foreground, read back through getWorkInfosByTag. The second is what
 * follows when storage permission is missing at launch: no service starts, and a dialog leads the
 * user to the app's system settings while the screen finishes.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.UI.Activity.HelloActivity;
import com.evrino.rollereye.WorkerTask.ServiceWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Rules the start rests on: the foreground/background switch and a refused permission. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * Blocks on the WorkManager future and returns the state of the list's last entry. The list
     * must not be empty, or get throws IndexOutOfBoundsException.
     */
    private static WorkInfo.State last(AppDriver driver, String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(driver.app).getWorkInfosByTag(tag).get();
        return infos.get(infos.size() - 1).getState();
    }

    @Test
    public void goingBackQueuesTheReleaseAndComingBackCancelsIt() throws Exception {
        AppDriver driver = new AppDriver();
        // setup runs the activity to resumed, which must queue exactly one INITSERVICE work.
        ActivityController<HelloActivity> hello = Robolectric.buildActivity(HelloActivity.class).setup();
        driver.run(100);
        assertEquals(1, WorkManager.getInstance(driver.app).getWorkInfosByTag(ServiceWorker.INITSERVICE).get().size());

        // Going to the background must enqueue a RELEASESERVICE work. Coming back must cancel it
        // and queue a second INITSERVICE, making two in all.
        hello.pause().stop();
        driver.run(100);
        assertEquals(WorkInfo.State.ENQUEUED, last(driver, ServiceWorker.RELEASESERVICE));

        hello.start().resume();
        driver.run(100);
        assertEquals(WorkInfo.State.CANCELLED, last(driver, ServiceWorker.RELEASESERVICE));
        assertEquals(2, WorkManager.getInstance(driver.app).getWorkInfosByTag(ServiceWorker.INITSERVICE).get().size());
    }

    @Test
    public void refusedStoragePermissionLeadsToTheAppSettings() {
        AppDriver driver = new AppDriver();
        // No permissions are granted here, so the launch must start no service and must show the
        // permission dialog instead.
        HelloActivity hello = driver.launch(HelloActivity.class, new Intent(Intent.ACTION_MAIN));
        driver.run(100);
        assertTrue(shadowOf(driver.app).getNextStartedService() == null);

        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.dialog_custom_message);
        assertEquals(hello.getString(R.string.setting_permission), message.getText().toString());
        // The positive button must open the app's details page in system settings and finish
        // HelloActivity.
        dialog.findViewById(R.id.dialog_custom_positive_btn).performClick();
        Intent settings = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(hello.isFinishing());
    }
}

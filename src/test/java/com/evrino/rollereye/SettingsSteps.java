/*
 * Shared steps for the settings tests. Each acts on or reads driver.current by view id. Both click
 * helpers run the app for 300 ms after the click, so what the click started can take effect before
 * the next step. The readers cast the found view: a missing id, or a view of another type, throws
 * instead of returning a value.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evrino.rollereye.UI.Activity.Setting.SettingActivity;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the settings screen and its dialogs; used by the Settings tests. */
public abstract class SettingsSteps extends WithRobotAccount {

    /**
     * Fails with the class of the screen actually opened when the tap does not lead to
     * SettingActivity.
     */
    protected Activity openSettingsFromHome() {
        Activity settings = driver.tap(R.id.top_setting_ly);
        assertTrue(String.valueOf(settings), settings instanceof SettingActivity);
        return settings;
    }

    /** Taps a view that opens no screen. */
    protected void press(int id) {
        driver.current.findViewById(id).performClick();
        driver.run(300);
    }

    protected void confirm() {
        // Clicks the positive button of whichever dialog opened last, so callers use it right
        // after the step that shows the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_positive_btn).performClick();
        driver.run(300);
    }

    protected String text(int id) {
        return ((TextView) driver.current.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        // isShown is false when the view or any ancestor is not visible, so this also catches a
        // hidden parent section.
        return driver.current.findViewById(id).isShown();
    }

    protected boolean checked(int id) {
        return ((CompoundButton) driver.current.findViewById(id)).isChecked();
    }

    /**
     * Searches depth-first in child order and returns the first EditText it meets, or null if the
     * tree has none.
     */
    static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

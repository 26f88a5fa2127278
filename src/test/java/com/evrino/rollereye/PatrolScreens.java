package com.evrino.rollereye;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.robot.RobotServer;

/**
 * What a user does on the patrol, schedule and detection screens (rows of lists, the app's dialogs, a drag),
 * on top of the host driver; used by PatrolTest and PatrolRulesTest.
 */
class PatrolScreens {
    interface Check {
        boolean ok();
    }

    private final AppDriver driver;

    PatrolScreens(AppDriver driver) {
        this.driver = driver;
    }

    /** Runs the app until check holds, up to ms. */
    boolean waitFor(Check check, long ms) {
        return driver.waitFor(() -> {
            try {
                return check.ok();
            } catch (RuntimeException | AssertionError e) {
                return false; // not there yet
            }
        }, ms);
    }

    /** Taps a view that opens no screen. */
    void click(int id) {
        driver.current.findViewById(id).performClick();
        driver.run(100);
    }

    boolean shown(int id) {
        View view = driver.current.findViewById(id);
        return view != null && view.isShown();
    }

    /** The row view (rowId) at a list position; the swipe list wraps each row in its menu layout. */
    View row(int listId, int position, int rowId) {
        RecyclerView list = driver.current.findViewById(listId);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView.getId() == rowId ? holder.itemView : holder.itemView.findViewById(rowId);
    }

    int rows(int listId) {
        RecyclerView list = driver.current.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps the button of a row's swipe menu (the row swiped open). */
    void swipeMenu(int listId, int position) {
        RecyclerView list = driver.current.findViewById(listId);
        ViewGroup menu = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.swipe_right);
        menu.getChildAt(0).performClick();
        driver.run(100);
    }

    /** The dialog shown last. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("dialog closed", dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    static boolean dialogShows(String text) {
        return AppDriver.dialogTexts().contains(text);
    }

    void typeInDialog(String text) {
        EditText edit = find(dialog(), EditText.class, null);
        assertNotNull("no text field", edit);
        edit.setText(text);
    }

    /** Presses a dialog button (the app's dialogs: dialog_custom_positive_btn / _negative_btn). */
    void pressDialog(int id) {
        dialog().findViewById(id).performClick();
        driver.run(100);
    }

    /** Taps the entry with this text in the list of the dialog shown last. */
    void chooseInDialog(String text) {
        AdapterView<?> list = find(dialog(), AdapterView.class, null);
        assertNotNull("no list", list);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (find(adapter.getView(i, null, list), TextView.class, text) != null) {
                list.performItemClick(null, i, adapter.getItemId(i));
                driver.run(50);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** A finger put down at (x1, y1) on a view, moved to (x2, y2) and lifted. */
    void drag(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        driver.run(50);
    }

    /** The system hands a finished screen's result to the screen that started it for a result, and goes back to it. */
    void returnResult(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("not started for a result", request);
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        driver.back(caller);
    }

    /** Does something on the screen and returns the body of the command with this id it makes the app send. */
    JsonObject sentBy(RobotServer robot, int id, Runnable action) {
        int before = commands(robot, id).size();
        action.run();
        boolean sent = waitFor(() -> commands(robot, id).size() > before, 2000);
        List<String> received = robot.received();
        assertTrue("the robot got no " + id + "; last: " + received.subList(Math.max(0, received.size() - 10), received.size()), sent);
        List<JsonObject> commands = commands(robot, id);
        JsonObject last = commands.get(commands.size() - 1);
        return last.get("body").isJsonObject() ? last.getAsJsonObject("body") : new JsonObject();
    }

    private static List<JsonObject> commands(RobotServer robot, int id) {
        List<JsonObject> found = new ArrayList<>();
        for (String text : robot.received()) {
            if (text.startsWith("{")) {
                JsonObject command = JsonParser.parseString(text).getAsJsonObject();
                if (command.get("id").getAsString().equals(String.valueOf(id))) {
                    found.add(command);
                }
            }
        }
        return found;
    }

    static <T> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

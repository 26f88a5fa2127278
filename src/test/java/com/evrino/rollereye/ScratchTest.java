package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Scratch.ScratchActivity;
import com.evrino.rollereye.UI.Activity.Scratch.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * J32: a program file is imported into the local list, opened in the editor, saved and run on the robot, which
 * reports the running block and the program's output; the user stops it. J33: a program goes to the cloud and comes
 * back, and the cloud's examples are downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScratchTest.EditorPage.class)
public class ScratchTest extends WithRobotAccount {
    @Before
    public void setUp() {
        world.robot.setBattery(80, false);
    }

    @Test
    public void aProgramIsImportedOpenedSavedAndRunOnTheRobot() throws Exception {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        ScratchActivity list = (ScratchActivity) driver.tap(R.id.activity_scout_scratch);

        // A program of fifteen lines, as typed in the editor page and as the page hands it over to run: a highlight
        // call before each line.
        StringBuilder typed = new StringBuilder("print(\"Hello\")\nprint(\"robot\")");
        for (int line = 3; line <= 15; line++) {
            typed.append("\nprint(\"line ").append(line).append("\")");
        }
        String code = typed.toString();
        StringBuilder marked = new StringBuilder();
        String[] lines = code.split("\n");
        for (int i = 0; i < lines.length; i++) {
            marked.append("highlight_block(\"").append(i + 1).append("\")\n").append(lines[i]).append('\n');
        }

        // The import button opens the system picker; the user picks a program file.
        String saved = json(code.replace("robot", "world"));
        File picked = write(new File(driver.app.getCacheDir(), "hello.html"), saved);
        list.findViewById(R.id.right_btn_2).performClick();
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(driver.waitForText("hello", 1000));
        File program = new File(FilePathController.getInstance().getScratchPath(), "hello.scout");
        assertEquals(saved, read(program));

        // Opened, the editor page gets the program and saves it edited.
        row(list, "hello").performClick();
        WebActivity web = (WebActivity) driver.follow(3000);
        EditorPage page = EditorPage.of(web);
        assertEquals("file:///android_asset/www/main.html", page.getLastLoadedUrl());
        page.finishLoading();
        assertTrue(world.robot.ioTypes().contains(IoMessage.IOTYPE_USER_IPCAM_START));
        assertEquals(saved, page.asked(259).getJSONObject("body").getString("data"));
        page.answerWhenAsked(R.id.top_scratch_save, 257, json(code));
        assertTrue(AppDriver.dialogTexts().contains(web.getString(R.string.scratch_dialog_save_success)));
        assertEquals(json(code), read(program));
        ShadowDialog.getLatestDialog().dismiss();

        // The code view shows the program as the page hands it over.
        page.answerWhenAsked(R.id.top_scratch_preview, 256, code);
        assertEquals(code, ((TextView) web.findViewById(R.id.activity_web_preview)).getText().toString());

        // Run: the robot marks the lines it runs, and its output goes to the console.
        page.answerWhenAsked(R.id.top_scratch_run, 261, marked.toString());
        assertTrue(world.robot.received().toString(), waitForCommand(4001));
        assertTrue(sent(4001).toString().contains("\"last\":1"));
        assertTrue(driver.waitForText(web.getString(R.string.Console) + "\nHello\nrobot", 3000));
        assertEquals(List.of("1", "2"), page.marks().subList(0, 2));
        assertTrue(driver.waitForText(web.getString(R.string.Stop), 3000));

        // Stop while it runs: the robot is told, and the page's marks are cleared.
        page.asked.clear();
        web.findViewById(R.id.top_scratch_run).performClick();
        assertTrue(waitForCommand(4002));
        assertNotNull(page.asked(263));
        assertTrue(driver.waitForText(web.getString(R.string.Run), 3000));
        TextView console = web.findViewById(R.id.activity_web_preview_console);
        assertFalse(console.getText().toString(), console.getText().toString().contains("line 15"));

        // Back: the page's program is the saved one, so the editor closes without asking, and the video stops.
        page.answerWhenAsked(R.id.layout_left, 257, json(code));
        assertTrue(web.isFinishing());
        driver.run(300);
        List<Integer> video = new ArrayList<>(world.robot.ioTypes());
        video.retainAll(List.of(IoMessage.IOTYPE_USER_IPCAM_START, IoMessage.IOTYPE_USER_IPCAM_STOP));
        assertEquals(IoMessage.IOTYPE_USER_IPCAM_STOP, (int) video.get(video.size() - 1));
    }

    @Test
    public void aProgramIsBackedUpAndTheCloudsProgramsAndExamplesComeBack() throws Exception {
        world.cloud.addExampleScratch("dance", "Lab", "Spins and waves", json("print(\"dance\")"));
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        // A program made earlier on this phone.
        String patrol = json("print(\"patrol\")");
        write(new File(FilePathController.getInstance().getScratchPath(), "patrol.scout"), patrol + "\n");
        ScratchActivity list = (ScratchActivity) driver.tap(R.id.activity_scout_scratch);

        // Backed up from its menu.
        row(list, "patrol").findViewById(R.id.item_adapter_scratch_content_customer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customer_dialog_scratch_backup).performClick();
        assertTrue(waitForDialogText(driver, list.getString(R.string.scratch_backup_success)));
        ShadowDialog.getLatestDialog().dismiss();
        // ... and deleted from the phone.
        File local = new File(FilePathController.getInstance().getScratchPath(), "patrol.scout");
        row(list, "patrol").findViewById(R.id.item_adapter_scratch_content_customer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customer_dialog_scratch_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertFalse(local.exists());

        // The cloud dialog opens on the examples; one is downloaded into the local list.
        list.findViewById(R.id.right_btn).performClick();
        Dialog cloud = shownDialogWith(R.id.dialog_rv_list);
        assertTrue(waitForRows(cloud, 1));
        assertTrue(texts(cloud).containsAll(List.of("dance", "Lab", "Spins and waves")));
        rows(cloud).getChildAt(0).findViewById(R.id.item_adapter_scratch_recommend_btn).performClick();
        assertTrue(driver.waitForText("dance", 3000));
        assertEquals(json("print(\"dance\")"), read(new File(FilePathController.getInstance().getScratchPath(), "dance.scout")));

        // The account's own programs: the backup is there, is downloaded back to the phone, then deleted.
        cloud.findViewById(R.id.custom_dialog_scratch_title_2).performClick();
        driver.run(300);
        assertTrue(waitForRows(cloud, 1));
        assertTrue(texts(cloud).contains("patrol"));
        rows(cloud).getChildAt(0).findViewById(R.id.item_adapter_scratch_download_btn).performClick();
        assertTrue(driver.waitForText("patrol", 3000));
        assertEquals(patrol, read(local));

        rows(cloud).getChildAt(0).findViewById(R.id.item_adapter_scratch_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertTrue(waitForRows(cloud, 0));
        String token = Global.getInstance().getToken(list);
        assertTrue(Global.getInstance().getHttpServices().getServerServiceAPI().queryScratch(token, 0, 20)
                .blockingFirst().getData().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** A program as the editor page saves it: its text as one JSON string line. */
    static String json(String text) {
        return JSONObject.quote(text);
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(text);
        }
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The commands with this id the robot received so far. */
    List<String> sent(int id) {
        List<String> found = new ArrayList<>();
        for (String text : world.robot.received()) {
            if (text.contains("\"id\":" + id + ",") || text.contains("\"id\":\"" + id + "\"")) {
                found.add(text);
            }
        }
        return found;
    }

    /** Waits up to 3 s for the robot to receive a command with this id. */
    boolean waitForCommand(int id) {
        return driver.waitFor(() -> !sent(id).isEmpty(), 3000);
    }

    /** The local list's row that shows this program name. */
    static View row(ScratchActivity list, String name) {
        RecyclerView rows = list.findViewById(R.id.activity_scratch_rv);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.item_adapter_scratch_content_name);
            if (label != null && name.equals(label.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + AppDriver.texts(list));
    }

    /** The showing dialog that holds this view. */
    static Dialog shownDialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog with " + id);
    }

    /** The texts a user sees in a dialog. */
    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static RecyclerView rows(Dialog cloud) {
        return cloud.findViewById(R.id.dialog_rv_list);
    }

    /** Waits up to 6 s for a text in the dialog shown last (its snackbars included). */
    static boolean waitForDialogText(AppDriver driver, String text) {
        return driver.waitFor(() -> AppDriver.dialogTexts().contains(text), 6000);
    }

    private boolean waitForRows(Dialog cloud, int count) {
        return driver.waitFor(() -> rows(cloud).getChildCount() == count, 3000);
    }

    /**
     * Plays the editor page (assets/www/main.html): Robolectric runs no JavaScript. What the app asks the page
     * (NativeCallJS(...)) is kept, and the page's answers go to the bridge the app registered as "Native", called the
     * way a WebView calls it: by name, on a method marked @JavascriptInterface.
     */
    @Implements(WebView.class)
    public static class EditorPage extends ShadowWebView {
        /** What main.html calls its answers (the app goes by the id). */
        private static final java.util.Map<Integer, String> REPLIES = java.util.Map.of(
                256, "getCodeRep", 257, "saveCodeRep", 261, "getCodePro");
        final List<JSONObject> asked = new ArrayList<>();
        private WebView view;

        private static void idle() {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        static EditorPage of(WebActivity web) {
            WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.activity_web_container)).getChildAt(0);
            EditorPage page = Shadow.extract(view);
            page.view = view;
            return page;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            assertTrue(script, script.startsWith("NativeCallJS(") && script.endsWith(")"));
            try {
                asked.add(new JSONObject(script.substring("NativeCallJS(".length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }

        /** The WebView has loaded the page. */
        void finishLoading() {
            getWebViewClient().onPageFinished(view, getLastLoadedUrl());
            idle();
        }

        /** The last request with this id the app made of the page, or null. */
        JSONObject asked(int id) throws JSONException {
            for (int i = asked.size() - 1; i >= 0; i--) {
                if (asked.get(i).getInt("id") == id) {
                    return asked.get(i);
                }
            }
            return null;
        }

        /** The block ids the app has asked the page to mark (262), in order. */
        List<String> marks() throws JSONException {
            List<String> marks = new ArrayList<>();
            for (JSONObject message : asked) {
                if (message.getInt("id") == 262) {
                    marks.add(message.getJSONObject("body").getString("blockid"));
                }
            }
            return marks;
        }

        /** The user taps a button of the editor screen; the page answers the request it brings with data. */
        void answerWhenAsked(int button, int id, String data) throws Exception {
            asked.clear();
            view.getRootView().findViewById(button).performClick();
            idle();
            assertNotNull("the app did not ask the page for " + id, asked(id));
            answer(id, data);
        }

        void answer(int id, String data) throws Exception {
            JSONObject body = new JSONObject().put("data", data);
            String message = new JSONObject().put("cmd", REPLIES.get(id)).put("id", id).put("body", body).toString();
            Object bridge = getJavascriptInterface("Native");
            Method method = bridge.getClass().getMethod("JSCallNative", String.class);
            assertNotNull(method.getAnnotation(JavascriptInterface.class));
            method.invoke(bridge, message);
            idle();
        }
    }
}

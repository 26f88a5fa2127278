/*
 * Checks the rules of the program screens, with ScratchTest.EditorPage installed as a Robolectric
 * shadow for the editor page. newProgram brings a test to a new program that is open in the editor
 * with the robot's status loaded. segments pulls the body of every command with id 4001 that the
 * robot received. scratch resolves a file in the app's program folder. The tests answer the page's
 * requests through answerWhenAsked, then check what reached the robot, the console, the dialogs
 * and the program files.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Scratch.ScratchActivity;
import com.evrino.rollereye.UI.Activity.Scratch.WebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the program screens check: a program goes to the robot in segments and only off the charger; a rename needs a
 * new, non-empty name; the robot's error ends a run and is shown; only HTML files from other apps are imported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScratchTest.EditorPage.class)
public class ScratchRulesTest extends WithRobotAccount {
    private File scratch(String name) {
        // The program folder comes from FilePathController. Every program is saved there as a
        // name.scout file.
        return new File(FilePathController.getInstance().getScratchPath(), name);
    }

    /**
     * Logs in, waits for the robot, opens a new program in the editor, lets its page load and the robot's status reach
     * the editor, as it has by the time a user taps anything there.
     */
    private ScratchTest.EditorPage newProgram() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.waitForRobot(10000));
        // The first row of the program list is tapped to open the editor, and follow waits up to 3
        // s for the WebActivity.
        ScratchActivity list = (ScratchActivity) driver.tap(R.id.activity_scout_scratch);
        RecyclerView rows = list.findViewById(R.id.activity_scratch_rv);
        rows.getChildAt(0).performClick();
        WebActivity web = (WebActivity) driver.follow(3000);
        ScratchTest.EditorPage page = ScratchTest.EditorPage.of(web);
        page.finishLoading();
        // systemStatus being set shows the robot's status reached the editor; the wait allows up
        // to 3 s.
        assertTrue(driver.waitFor(() -> web.systemStatus != null, 3000));
        return page;
    }

    private List<JSONObject> segments() throws Exception {
        List<JSONObject> segments = new ArrayList<>();
        for (String text : world.robot.received()) {
            // Every received text is parsed as JSON, so a text that is not a JSON object makes the
            // caller throw. Only bodies with id 4001 are kept, in the order they were received.
            JSONObject command = new JSONObject(text);
            if (command.getInt("id") == 4001) {
                segments.add(command.getJSONObject("body"));
            }
        }
        return segments;
    }

    @Test
    public void aProgramGoesInSegmentsOf512OnlyOffTheChargerAndNotWhenEmpty() throws Exception {
        ScratchTest.EditorPage page = newProgram();
        // Each line is highlight_block("N") (20 characters with its newline), print(" (7), 60
        // copies of "line N " (420) and ") with a newline (3), for 450 characters. Three lines
        // give 1350 characters, which is more than two 512-character segments but within three.
        StringBuilder code = new StringBuilder();
        for (int line = 1; line <= 3; line++) {
            code.append("highlight_block(\"").append(line).append("\")\nprint(\"");
            for (int i = 0; i < 60; i++) {
                code.append("line ").append(line).append(' ');
            }
            code.append("\")\n");
        }
        assertTrue(code.length() > 1024 && code.length() <= 1536);

        // On the charger: a notice, and nothing goes to the robot.
        page.answerWhenAsked(R.id.top_scratch_run, 261, code.toString());
        driver.run(300);
        assertTrue(AppDriver.dialogTexts().contains(driver.current.getString(R.string.scratch_cant_execute_on_charging_pile)));
        ShadowDialog.getLatestDialog().dismiss();

        world.robot.setBattery(80, false);
        // setBattery(80, false) takes the robot off the charger, and 2500 ms lets that status
        // reach the app before Run is tried again.
        driver.run(2500);
        // An empty program sends nothing either.
        page.answerWhenAsked(R.id.top_scratch_run, 261, "");
        driver.run(300);
        // segments() reads everything received so far, so this also shows the attempt on the
        // charger sent nothing.
        assertTrue(segments().isEmpty());

        page.answerWhenAsked(R.id.top_scratch_run, 261, code.toString());
        driver.run(500);
        List<JSONObject> segments = segments();
        // The 1350 characters split into 512, 512 and 326. Segments are numbered 0 to 2, only the
        // last carries last=1, and joining their contents gives back the exact code.
        assertEquals(3, segments.size());
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            JSONObject segment = segments.get(i);
            assertEquals(i, segment.getInt("segment"));
            assertEquals(i == 2 ? 1 : 0, segment.getInt("last"));
            assertEquals("python", segment.getString("language"));
            assertEquals("text", segment.getString("encode"));
            assertEquals("_tempFile_", segment.getString("name"));
            assertEquals(i < 2 ? 512 : code.length() - 1024, segment.getString("content").length());
            joined.append(segment.getString("content"));
        }
        assertEquals(code.toString(), joined.toString());
        // The robot put the segments back together and runs the program.
        TextView console = driver.current.findViewById(R.id.activity_web_preview_console);
        driver.waitFor(() -> console.getText().toString().contains("line 3 line 3"), 3000);
        // Each program line's output is checked to start on its own console line.
        assertTrue(console.getText().toString(), console.getText().toString().contains("\nline 1 line 1"));
        assertTrue(console.getText().toString().contains("\nline 3 line 3"));
    }

    @Test
    public void leavingANewProgramWithNothingInItClosesTheEditor() throws Exception {
        ScratchTest.EditorPage page = newProgram();
        // Leaving by the back arrow while the page answers with empty content closes the editor at
        // once.
        page.answerWhenAsked(R.id.layout_left, 257, "");
        assertTrue(driver.current.isFinishing());
    }

    @Test
    public void theRobotsErrorIsShownAndEndsTheRun() throws Exception {
        // The robot is off the charger before the program opens, so Run is allowed.
        world.robot.setBattery(80, false);
        ScratchTest.EditorPage page = newProgram();
        page.answerWhenAsked(R.id.top_scratch_preview, 256, "");
        String code = "highlight_block(\"1\")\nprint(\"start\")\nhighlight_block(\"2\")\nprint(\"oops\"\n"
                + "highlight_block(\"3\")\nprint(\"after\")\n";
        page.answerWhenAsked(R.id.top_scratch_run, 261, code);

        String error = "line 4: SyntaxError: '(' was never closed";
        assertTrue(ScratchTest.waitForDialogText(driver, error));
        TextView console = driver.current.findViewById(R.id.activity_web_preview_console);
        // The console ends with the output of the lines before the error, followed by the error
        // itself.
        assertTrue(console.getText().toString(), console.getText().toString().endsWith("\nstart\n" + error));
        // The button returning to Run shows the run ended. The extra 500 ms confirms no later
        // output arrives and that only the marks for blocks 1 and 2 reached the page.
        assertTrue(driver.waitForText(driver.current.getString(R.string.Run), 4000));
        driver.run(500);
        assertFalse(console.getText().toString().contains("after"));
        assertEquals(List.of("1", "2"), page.marks());
    }

    @Test
    public void aRenameNeedsANewNonEmptyNameAndADeleteRemovesTheFile() throws Exception {
        ScratchTest.write(scratch("alpha.scout"), ScratchTest.json("print(1)"));
        ScratchTest.write(scratch("beta.scout"), ScratchTest.json("print(2)"));
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        ScratchActivity list = (ScratchActivity) driver.tap(R.id.activity_scout_scratch);

        ScratchTest.row(list, "alpha").findViewById(R.id.item_adapter_scratch_content_customer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customer_dialog_scratch_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // The name field is the first child of the dialog's content. It is filled with the
        // program's name without .scout.
        EditText name = (EditText) ((ViewGroup) rename.findViewById(R.id.dialog_custom_content)).getChildAt(0);
        assertEquals("alpha", name.getText().toString());

        // Empty: the dialog stays open.
        name.setText("");
        rename.findViewById(R.id.dialog_custom_positive_btn).performClick();
        driver.run(100);
        // An empty name keeps the rename dialog open.
        assertTrue(rename.isShowing());

        // Another program's name: nothing changes.
        name.setText("beta");
        rename.findViewById(R.id.dialog_custom_positive_btn).performClick();
        driver.run(100);
        // Renaming to an existing program's name changes neither file: alpha stays, and beta keeps
        // its own content.
        assertTrue(scratch("alpha.scout").exists());
        assertEquals(ScratchTest.json("print(2)"), ScratchTest.read(scratch("beta.scout")));
        ScratchTest.row(list, "alpha");

        // A new name, with a character no file name can hold.
        ScratchTest.row(list, "alpha").findViewById(R.id.item_adapter_scratch_content_customer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customer_dialog_scratch_rename).performClick();
        rename = ShadowDialog.getLatestDialog();
        name = (EditText) ((ViewGroup) rename.findViewById(R.id.dialog_custom_content)).getChildAt(0);
        // The slash cannot be part of a file name and is replaced by an underscore. The file moves
        // to my_dance.scout with its content unchanged.
        name.setText("my/dance");
        rename.findViewById(R.id.dialog_custom_positive_btn).performClick();
        driver.run(100);
        assertFalse(scratch("alpha.scout").exists());
        assertEquals(ScratchTest.json("print(1)"), ScratchTest.read(scratch("my_dance.scout")));

        ScratchTest.row(list, "my_dance").findViewById(R.id.item_adapter_scratch_content_customer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customer_dialog_scratch_delete).performClick();
        // Delete asks for confirmation. After that, the file is gone and its row leaves the list,
        // while the other program stays.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_positive_btn).performClick();
        driver.run(500);
        assertFalse(scratch("my_dance.scout").exists());
        assertFalse(AppDriver.texts(list).contains("my_dance"));
        assertTrue(AppDriver.texts(list).contains("beta"));
    }

    @Test
    public void onlyAnHtmlFileFromAnotherAppIsImported() throws Exception {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        File shared = ScratchTest.write(new File(driver.app.getCacheDir(), "shared.html"), ScratchTest.json("print(3)"));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "text/html");
        // Exactly one activity in the app handles a text/html VIEW intent, and it is
        // ScratchActivity.
        List<ResolveInfo> handlers = driver.app.getPackageManager().queryIntentActivities(open, 0);
        assertEquals(1, handlers.size());
        assertEquals(ScratchActivity.class.getName(), handlers.get(0).activityInfo.name);

        // Opening the shared file imports it under its base name with .scout, with its content
        // unchanged, and shows it in the list.
        ScratchActivity list = driver.launch(ScratchActivity.class, open);
        driver.run(300);
        ScratchTest.row(list, "shared");
        assertEquals(ScratchTest.json("print(3)"), ScratchTest.read(scratch("shared.scout")));

        File notes = ScratchTest.write(new File(driver.app.getCacheDir(), "notes.txt"), "print(4)");
        // A .txt file with plain content, sent with the text/html type, is refused with the
        // import-failure text, and no program file is created.
        list = driver.launch(ScratchActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(notes), "text/html"));
        assertTrue(driver.waitForText(list.getString(R.string.scratch_import_fail), 1000));
        assertFalse(scratch("notes.scout").exists());
    }
}

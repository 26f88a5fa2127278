/*
 * Drives the account, privacy, notification and voice-assistant settings through the app's
 * screens, then checks the result both on screen and in the cloud. Each test logs in as bob and
 * opens settings. It acts through inherited helpers such as press, confirm, checked and shown, and
 * then polls with driver.waitFor, because the app's cloud calls finish asynchronously. Cloud state
 * is read back through api() with the token the app saved, so the checks see what the server
 * stored and not only what the screen shows. totp produces authenticator codes, so the two-step
 * setup can be completed inside the test.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.Bean.ServerBean.QueryPushMessageSettingBean;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.TwoSetpAuthActivity;
import com.evrino.rollereye.UI.Activity.ThirdPartSystem.AlexaLoginActivity;
import com.evrino.rollereye.UI.Activity.ThirdPartSystem.ThirdPartDoneActivity;
import com.evrino.rollereye.UI.Activity.ThirdPartSystem.ThirdPartFailActivity;
import com.evrino.rollereye.UI.Activity.ThirdPartSystem.ThirdPartLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** J8, J9, J36, J40: the account and cloud settings, from the app's start against the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest extends SettingsSteps {
    @Before
    public void setUp() {
        // No firmware update on offer, so the home screen below asks nothing meanwhile.
        world.robot.setOtaAvailable(null);
    }

    /**
     * Looked up on every call from Global, so it is whatever HTTP service the app holds at that
     * moment; callers block on it with blockingFirst.
     */
    private ServerServiceApi api() {
        return Global.getInstance().getHttpServices().getServerServiceAPI();
    }

    /** The account as the cloud holds it, read with the app's own token. */
    private UserBean.DataBean account() {
        // blockingFirst makes this synchronous, which lets the tests call it repeatedly inside
        // driver.waitFor conditions until the cloud reflects a switch.
        return api().queryInfo(token()).blockingFirst().getData();
    }

    private QueryPushMessageSettingBean.DataBean pushSetting() {
        // Takes the first entry of the setting list; get(0) throws if the account has no entry,
        // and cloudAndNotificationSettings expects that entry to carry StandIns.SN.
        return api().queryPushMsgSettings(token()).blockingFirst().getData().get(0);
    }

    private String token() {
        // Read from preferences on each call, so it follows whatever token the app last saved;
        // after the account is deleted it is null or empty.
        return SharedPreferenceData.getUserToken(driver.app);
    }

    private Activity openSettings() {
        // Unlike the robot settings tests, this does not wait for the robot to connect, because
        // these screens talk only to the cloud.
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        return openSettingsFromHome();
    }

    /** The code an authenticator app shows for a base32 key (RFC 6238: HmacSHA1, 30 s steps, 6 digits). */
    static String totp(String base32Key, long millis) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Each base32 character carries 5 bits, rounded down to whole bytes: a 16-character key
        // gives 16 * 5 / 8 = 10 bytes.
        ByteBuffer key = ByteBuffer.allocate(base32Key.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        // Shifts 5 bits into buffer per character and emits the top 8 pending bits whenever at
        // least 8 are held, so at most 12 bits are ever pending; fewer than 8 left at the end are
        // dropped.
        for (char c : base32Key.toUpperCase().toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        // The counter is the number of whole 30-second steps since the epoch, written as 8
        // big-endian bytes: 95,000 ms gives step 3.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        // Dynamic truncation: the low 4 bits of the last HMAC-SHA1 byte pick an offset from 0 to
        // 15, so with a 20-byte hash at + 3 is at most 18 and stays in range.
        int at = h[h.length - 1] & 0x0f;
        // Joins four bytes big-endian and clears the top bit, so value is a non-negative 31-bit
        // number.
        int value = ((h[at] & 0x7f) << 24) | ((h[at + 1] & 0xff) << 16) | ((h[at + 2] & 0xff) << 8) | (h[at + 3] & 0xff);
        // Keeps the last six decimal digits, zero-padded: a value ending in 001234 gives "001234".
        return String.format("%06d", value % 1000000);
    }

    @Test
    public void twoStepSettingsEmailSwitchAndAuthenticator() throws Exception {
        Activity settings = openSettings();
        press(R.id.activity_setting_radio_secrecy);
        assertFalse(checked(R.id.fragment_secrecy_2_step_switch));
        assertFalse(shown(R.id.fragment_secrecy_2_step_authenticator_layout));

        press(R.id.fragment_secrecy_2_step_switch);
        assertTrue(driver.waitFor(() -> account().getTfa() == 1, 5000));
        assertTrue(shown(R.id.fragment_secrecy_2_step_authenticator_layout));
        assertFalse(shown(R.id.fragment_secrecy_2_step_authenticator_lock));

        assertTrue(driver.tap(R.id.fragment_secrecy_2_step_authenticator_layout) instanceof TwoSetpAuthActivity);
        TextView keyView = driver.current.findViewById(R.id.activity_two_step_auth_key);
        // The key arrives from the cloud asynchronously; the pattern accepts only base32 letters
        // and digits, 16 or more of them, before the key is used.
        assertTrue(driver.waitFor(() -> keyView.getText().toString().matches("[A-Z2-7]{16,}"), 5000));
        String key = keyView.getText().toString();
        press(R.id.activity_two_step_auth_key);
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(driver.waitForText(driver.current.getString(R.string.setting_secrecy_2_step_auth_copy_key), 1000));

        // The code is computed from the key on screen and the current time, so the app's
        // verification with the cloud must accept it for the success dialog to appear.
        driver.type(R.id.activity_two_step_auth_et, totp(key, System.currentTimeMillis()));
        press(R.id.activity_two_step_auth_btn);
        String success = driver.current.getString(R.string.Verification_successful);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(success), 5000));
        confirm();
        assertTrue(driver.current.isFinishing());
        assertEquals(1, account().getTotp());

        // After enrolment, the settings screen shows a lock on the authenticator row; pressing it
        // and confirming turns the authenticator off.
        driver.back(settings);
        assertTrue(driver.waitFor(() -> shown(R.id.fragment_secrecy_2_step_authenticator_lock), 5000));
        press(R.id.fragment_secrecy_2_step_authenticator_lock);
        confirm();
        assertTrue(driver.waitFor(() -> !shown(R.id.fragment_secrecy_2_step_authenticator_lock), 5000));
        assertEquals(0, account().getTotp());
        assertTrue(checked(R.id.fragment_secrecy_2_step_switch));
    }

    @Test
    public void deleteTheAccount() {
        openSettings();
        press(R.id.activity_setting_radio_secrecy);
        press(R.id.fragment_secrecy_remove_account);
        assertTrue(AppDriver.dialogTexts().contains(driver.current.getString(R.string.setting_secrecy_delete_account_tips)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_positive_btn).performClick();

        assertTrue(driver.follow(8000) instanceof LaunchActivity);
        assertNull(SharedPreferenceData.getDefaultUser(driver.app));
        String token = SharedPreferenceData.getUserToken(driver.app);
        assertTrue(token == null || token.isEmpty());
        assertTrue(Global.getInstance().getP2PService().getList_client().isEmpty());
        assertNotEquals(200, api().login("bob", "secret123").blockingFirst().getCode());
        assertNull(world.cloud.robotOwner(StandIns.SN));
    }

    @Test
    public void cloudAndNotificationSettings() {
        // Two messages and one video are seeded before login, so the unread count the app syncs
        // after login reaches 2.
        world.cloud.addPushMessage("bob", "Motion", "Motion seen in the hall", null, 0, null, null);
        world.cloud.addPushMessage("bob", "Person", "A person was seen", null, 0, null, null);
        world.cloud.addVideo("bob", "clip1.mp4", 1, 30, null, new byte[]{1, 2, 3}, null);
        openSettings();
        assertTrue(driver.waitFor(() -> new MessageHelper(driver.app).checkUnreadNotification() == 2, 5000));

        // Initial notification tab: app push on, email push on, and cloud storage off, which hides
        // the delete-cloud-video item.
        press(R.id.activity_setting_radio_notification);
        assertTrue(driver.waitFor(() -> checked(R.id.fragment_setting_notification_app_switch), 5000));
        assertFalse(checked(R.id.fragment_cloud_switch));
        assertFalse(shown(R.id.fragment_system_delete_cloud_video));
        assertTrue(checked(R.id.fragment_setting_notification_email_switch));

        press(R.id.fragment_cloud_switch);
        assertTrue(driver.waitFor(() -> account().getCloud() == 1, 5000));
        assertTrue(shown(R.id.fragment_system_delete_cloud_video));

        // Turning app push off writes appPush 0 for the robot's sn in the cloud and leaves
        // emailPush at 1.
        press(R.id.fragment_setting_notification_app_switch);
        assertTrue(driver.waitFor(() -> pushSetting().getAppPush() == 0, 5000));
        assertEquals(StandIns.SN, pushSetting().getSn());
        assertEquals(1, pushSetting().getEmailPush());

        // The format item clears messages both in the cloud and in the local database: the query
        // from "0" comes back empty and the unread count drops to 0.
        press(R.id.fragment_setting_notification_format);
        confirm();
        assertTrue(driver.waitForText(driver.current.getString(R.string.delete_success), 2000));
        assertTrue(api().queryPushMessage(token(), "0", 20).blockingFirst().getData().isEmpty());
        assertEquals(0, new MessageHelper(driver.app).checkUnreadNotification());

        // Confirming deletes the cloud videos; the check polls until a query from time 0 returns
        // none.
        press(R.id.fragment_system_delete_cloud_video);
        confirm();
        assertTrue(driver.waitFor(() -> api().queryVideos(token(), 0L, 10).blockingFirst().getData().isEmpty(), 5000));
    }

    @Test
    public void voiceAssistantLinkingRoutes() {
        Activity settings = openSettings();
        // Skill 1 signs in inside an in-app WebView pointed at the cloud's skills/1/signin page.
        Activity login = driver.tap(R.id.fragment_setting_connect_alexa_cus_config);
        assertTrue(String.valueOf(login), login instanceof ThirdPartLoginActivity);
        assertTrue(AppDriver.texts(login).contains(login.getString(R.string.alexa_sign_in)));
        Activity alexa = driver.tap(R.id.activity_thirdpart_login_sign_in);
        assertTrue(String.valueOf(alexa), alexa instanceof AlexaLoginActivity);
        WebView page = alexa.findViewById(R.id.activity_alexa_login_webview);
        assertEquals(world.cloud.baseUrl() + "skills/1/signin", shadowOf(page).getLastLoadedUrl());

        // Amazon's sign-in page answers that the user declined; the system hands the result back.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/link?error=access_denied");
        // The error redirect finishes the web screen; receiveResult hands its result code back to
        // the login screen, which then opens the fail screen naming the assistant.
        assertTrue(alexa.isFinishing());
        shadowOf(login).receiveResult(alexa.getIntent(), shadowOf(alexa).getResultCode(), null);
        Activity fail = driver.follow(3000);
        assertTrue(String.valueOf(fail), fail instanceof ThirdPartFailActivity);
        assertTrue(AppDriver.texts(fail).contains(
                fail.getString(R.string.acts_third_part_not_linked, fail.getString(R.string.Amazon_Alexa))));

        driver.back(settings);
        // Skill 2 signs in through an external browser (ACTION_VIEW on skills/2/signin) rather
        // than a WebView.
        login = driver.tap(R.id.fragment_setting_connect_google_config);
        assertTrue(String.valueOf(login), login instanceof ThirdPartLoginActivity);
        login.findViewById(R.id.activity_thirdpart_login_sign_in).performClick();
        Intent browser = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(world.cloud.baseUrl() + "skills/2/signin", browser.getDataString());

        // The user links the account in the browser and comes back to the app.
        world.cloud.setSkillStatus("bob", 2, 1);
        // Coming back to the login screen, with the cloud now reporting status 1 for skill 2,
        // leads to the done screen.
        driver.back(login);
        Activity done = driver.follow(3000);
        assertTrue(String.valueOf(done), done instanceof ThirdPartDoneActivity);
        assertTrue(AppDriver.texts(done).contains(
                done.getString(R.string.acts_third_part_linked, done.getString(R.string.Google_Home))));

        // Amazon's sign-in redirects with an authorization code: the app hands it to the cloud, which links the skill.
        driver.back(settings);
        login = driver.tap(R.id.fragment_setting_connect_alexa_cus_config);
        AlexaLoginActivity linking = (AlexaLoginActivity) driver.tap(R.id.activity_thirdpart_login_sign_in);
        page = linking.findViewById(R.id.activity_alexa_login_webview);
        // A redirect carrying a code is passed to the cloud; waitFor is needed because the screen
        // finishes only after that call returns.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/link?code=amzn-1234");
        assertTrue(driver.waitFor(linking::isFinishing, 3000));
        shadowOf(login).receiveResult(linking.getIntent(), shadowOf(linking).getResultCode(), null);
        assertTrue(driver.follow(3000) instanceof ThirdPartDoneActivity);
        driver.back(settings);
        // Once skill 1 is linked, its settings entry opens the done screen directly instead of the
        // login screen.
        assertTrue(driver.tap(R.id.fragment_setting_connect_alexa_cus_config) instanceof ThirdPartDoneActivity);
    }
}

/*
 * Runs the account flows from the app's first start against a CloudServer started for each test:
 * registration confirmed by an emailed code, plain and two-step login, and password reset.
 * Accounts, robots and settings are seeded through the cloud stub or the app's own API before the
 * UI is driven. Results are checked on screen, in the app's shared preferences and by what the
 * cloud now accepts.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.DataBase.P2PClientHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LoginActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.RegisterActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.SendEmailCodeActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.TwoStepEmailCodeActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudServer;

/** J2-J5: account jobs from the app's start against the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private CloudServer cloud;
    private AppDriver driver;

    @Before
    public void setUp() {
        cloud = CloudServer.start(0);
        ServerConstent.baseURL = cloud.baseUrl();
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private ServerServiceApi api() {
        return Global.getInstance().getHttpServices().getServerServiceAPI();
    }

    /**
     * Starts the app, checks that it opens on the launch screen, goes to login and submits. It
     * returns whatever screen the login tap leads to, so callers can assert where it went.
     */
    private Activity logIn(String user, String password) {
        Activity launch = driver.startApp();
        assertTrue(launch instanceof LaunchActivity);
        assertTrue(driver.tap(R.id.btn_login) instanceof LoginActivity);
        driver.type(R.id.activity_login_email_et, user);
        driver.type(R.id.activity_login_pwd_et, password);
        return driver.tap(R.id.activity_login_login_btn);
    }

    @Test
    public void registerWithTheEmailedCode() {
        driver.startApp();
        assertTrue(driver.tap(R.id.btn_sign) instanceof RegisterActivity);
        driver.type(R.id.activity_register_email_et, "ann@example.com");
        driver.type(R.id.activity_register_username_et, "ann_01");
        driver.type(R.id.activity_register_pwd_et, "secret123");
        driver.type(R.id.activity_register_re_pwd_et, "secret123");
        ((CheckBox) driver.current.findViewById(R.id.activity_register_terms_n_condition_checkbox)).setChecked(true);
        assertTrue(driver.tap(R.id.activity_register_register_btn) instanceof SendEmailCodeActivity);
        // Lets the code request reach the cloud before lastCode reads the code it emailed.
        driver.run(500);

        driver.type(R.id.activity_send_email_code_et, cloud.lastCode("ann@example.com"));
        // A new account has no robot, so a successful registration lands on the setup guide.
        assertTrue(driver.follow(8000) instanceof GuideConDevActivity);
        assertEquals("ann_01", SharedPreferenceData.getDefaultUser(driver.app).get("username"));
        // The account exists on the cloud: logging in by username through the API gives code 200.
        assertEquals(200, api().login("ann_01", "secret123").blockingFirst().getCode());
    }

    @Test
    public void logInWithoutRobotsOpensTheSetupGuide() {
        cloud.addAccount("bob", "bob@example.com", "secret123");
        assertTrue(logIn("bob", "secret123") instanceof GuideConDevActivity);
        assertNotNull(SharedPreferenceData.getUserToken(driver.app));
        // The whole preference file, read as one string, must not contain the password typed at
        // login.
        assertFalse(driver.app.getSharedPreferences(SharedPreferenceData.PERFERENCE_NAME, Context.MODE_PRIVATE)
                .getAll().toString().contains("secret123"));
    }

    @Test
    public void logInSyncsTheAccountsRobotsAndOpensTheHomeScreen() {
        cloud.addAccount("bob", "bob@example.com", "secret123");
        CloudServer.Creds robot = cloud.addRobot("SN0001", "key-1");
        String token = api().login("bob", "secret123").blockingFirst().getData().getToken();
        // Binding through the API beforehand gives the account a robot. This changes the login's
        // destination from the setup guide to the home screen.
        assertEquals(200, api().bindRobot(token, "SN0001", "key-1", 1).blockingFirst().getCode());

        assertTrue(logIn("bob", "secret123") instanceof ScoutActivity);
        assertEquals("SN0001", SharedPreferenceData.getDefaultP2PClient(driver.app));
        // The login copies the account's robots into local storage: the bound serial becomes the
        // default client, and the device list holds the robot's uid.
        assertTrue(new P2PClientHelper(driver.app).getDevices().toString().contains(robot.uid));
    }

    @Test
    public void twoStepLogInByEmailedCode() {
        cloud.addAccount("bob", "bob@example.com", "secret123");
        String token = api().login("bob", "secret123").blockingFirst().getData().getToken();
        // Turns on two-step login for the account through the API before the app logs in.
        api().TFASettings(token, 1).blockingFirst();

        assertTrue(logIn("bob", "secret123") instanceof TwoStepEmailCodeActivity);
        // No user is stored until the emailed code is accepted, so the password alone does not
        // complete the login.
        assertNull(SharedPreferenceData.getDefaultUser(driver.app));
        driver.type(R.id.activity_send_email_code_et, cloud.lastCode("bob@example.com"));
        assertTrue(driver.follow(8000) instanceof GuideConDevActivity);
        assertEquals("bob", SharedPreferenceData.getDefaultUser(driver.app).get("username"));
    }

    @Test
    public void resetPasswordByEmail() {
        cloud.addAccount("bob", "bob@example.com", "secret123");
        logInScreen();
        driver.tap(R.id.activity_login_forget_btn);
        driver.type(R.id.activity_forget_password_email_et, "bob@example.com");
        driver.current.findViewById(R.id.activity_forget_password_reset_btn).performClick();
        driver.run(1000);
        // The reset is only requested here; success shows as a dialog telling the user to check
        // their email.
        assertTrue(AppDriver.dialogTexts().contains(driver.current.getString(R.string.forget_check_email)));

        String newPassword = cloud.lastResetPassword("bob@example.com");
        // The cloud replaced the old password with the one it emailed, and the API logins confirm
        // both sides of that change.
        assertNotEquals(200, api().login("bob", "secret123").blockingFirst().getCode());
        assertEquals(200, api().login("bob", newPassword).blockingFirst().getCode());
    }

    /**
     * Opens the login screen from a fresh start, without the checks that logIn makes.
     */
    private void logInScreen() {
        driver.startApp();
        driver.tap(R.id.btn_login);
    }
}

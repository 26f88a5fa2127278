/*
 * Drives the app as bob, who owns a robot but is not a cloud member, from login through the path
 * screen to the cloud subscription screen, and checks three steps in one test: asking for the free
 * trial, buying the monthly plan by card, and cancelling the order that purchase leaves behind.
 * Each step goes through the shared driver, which taps views and waits for screens, texts or
 * dialogs, while world.cloud, the cloud replacement, is queried to confirm what the app sent. The
 * steps must run in this order, because the order list checked at the end holds the order made by
 * the card step.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;

import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.CloudService.CardActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudMealActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudOrderActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudSubscriptionActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PathChoiseActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J31: a non-member's subscription: plans, the free trial, an unpaid card payment, the order list. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends WithRobotAccount {
    /** Types a card into the card form's fields: number, expiry, CVC, postal code. */
    static void typeCard(Activity card, String... fields) {
        // Fields go into the widget's children by position, so the arguments must follow the
        // widget's child order; children past the last given field keep their text, as the postal
        // code does in the test below, which passes only three fields.
        ViewGroup form = card.findViewById(R.id.acitivty_card_cardInputWidget);
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.getChildAt(i)).setText(fields[i]);
        }
    }

    @Test
    public void aNonMemberAsksForTheTrialPaysByCardUnpaidAndCancelsTheOrder() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        assertTrue(driver.tap(R.id.photo_ly) instanceof PathChoiseActivity);
        // Gives the path screen 500 ms of run time before its cloud entry is tapped.
        driver.run(500);
        Activity subscription = driver.tap(R.id.activity_path_cloud);
        assertTrue(subscription instanceof CloudSubscriptionActivity);
        assertTrue(driver.waitForText(driver.current.getString(R.string.btn_buy_plan), 3000));

        // The free plan: the cloud takes the trial request and the app says so.
        Activity plans = driver.tap(R.id.activity_cloud_subscription_order);
        assertTrue(plans instanceof CloudMealActivity);
        assertTrue(driver.waitForText("Yearly plan", 3000));
        MediaRows.inRow(driver, "Free trial", R.id.item_adapter_meal_order).performClick();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(
                plans.getString(R.string.setting_subscription_video_cloud_purchase_success)), 3000));
        // Exactly one trial request, with the value "1", must have reached the cloud for bob; a
        // second click or a missing request fails here.
        assertEquals(java.util.Collections.singletonList("1"), world.cloud.trialRequests("bob"));
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), plans.getString(R.string.OK));
        driver.run(100);
        // Confirming the success dialog closes the plans screen, so the paid plan below needs a
        // fresh plans screen opened from the subscription screen.
        assertTrue(plans.isFinishing());

        // A paid plan by card: the order is made, the payment stays unpaid.
        driver.back(subscription);
        assertTrue(driver.tap(R.id.activity_cloud_subscription_order) instanceof CloudMealActivity);
        // Kept because driver.current moves on to the card screen once a plan row is clicked.
        Activity monthly = driver.current;
        assertTrue(driver.waitForText("Monthly plan", 3000));
        MediaRows.inRow(driver, "Monthly plan", R.id.item_adapter_meal_order).performClick();
        // The plan click opens the card screen; follow waits up to 3000 ms for it to become
        // current.
        Activity card = driver.follow(3000);
        assertTrue(card instanceof CardActivity);
        assertTrue(AppDriver.texts(card).containsAll(java.util.Arrays.asList("Monthly plan", "$4.99")));
        // The expiry year is two years past the current one, written as two digits, so the date
        // stays in the future whenever the test runs.
        typeCard(card, "4242 4242 4242 4242", "12/" + (java.time.LocalDate.now().getYear() % 100 + 2), "123");
        card.findViewById(R.id.purchase_button).performClick();
        // Paying ends in this dialog, yet the order itself is still made; the order list below
        // checks that it exists and is unpaid.
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("Card payments are not available in this build."), 3000));
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card.getString(R.string.OK));
        driver.run(100);
        assertTrue(card.isFinishing());
        // Only the card screen closes; the plans screen stays open underneath.
        assertFalse(monthly.isFinishing());
        driver.back(monthly);
        monthly.findViewById(R.id.layout_left).performClick();

        // The order list shows the unpaid order; cancelling closes it.
        driver.back(subscription);
        Activity orders = driver.tap(R.id.right_btn);
        assertTrue(orders instanceof CloudOrderActivity);
        assertTrue(driver.waitForText("Monthly plan", 3000));
        // The order id is read as the text right after "Monthly plan" in the screen's text list,
        // so this relies on each order row showing its plan name just before its id.
        String order = AppDriver.texts(orders).get(AppDriver.texts(orders).indexOf("Monthly plan") + 1);
        assertTrue(AppDriver.texts(orders).contains(orders.getString(R.string.Unpaid)));
        // The cloud reports status 1 for the order before the cancel; the same order must read 6
        // afterwards.
        assertEquals(1, world.cloud.orderStatus(order));
        MediaRows.inRow(driver, order, R.id.item_adapter_order_cancel).performClick();
        assertTrue(driver.waitForText(orders.getString(R.string.Payment_Closed), 3000));
        assertEquals(View.GONE, MediaRows.inRow(driver, order, R.id.item_adapter_order_paid).getVisibility());
        assertEquals(6, world.cloud.orderStatus(order));
        // Asks the cloud for bob's info with the token the app saved; member 0 shows that neither
        // the trial request nor the unpaid order made him a member.
        assertEquals(0, Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryInfo(SharedPreferenceData.getUserToken(driver.app)).blockingFirst().getData().getMember());
    }
}

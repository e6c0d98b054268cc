/*
 * Drives RemoverAdsActivity through its launcher intent under Robolectric, against the store held
 * in PlayStoreStandIn. Each test seeds that store with products, purchases, a planned flow outcome
 * or a forced response code. It then opens the screen or clicks a view, and reads view visibility,
 * button text, the ads switch, the "IsAdsOn" preference and the latest dialog's message. The
 * billing client calls its listeners before its calls return, so assertions can follow setup() or
 * performClick() directly. Only the restart check has to idle the main looper.
 */
package com.nornerio.android.icnh.simulado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.nornerio.android.icnh.simulado.billing.SkusConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoverAdsActivityTest {

    /**
     * The Robolectric application: it resolves the launch intent and opens the same preferences
     * file that the activity is expected to share.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void emptyStore() {
        // PlayStoreStandIn keeps all its state in static fields, so without this reset, products,
        // purchases, a planned flow outcome or a forced error code would leak from one test into
        // the next.
        PlayStoreStandIn.reset();
    }

    private Intent launchIntent() {
        // The first test asserts that this resolves to RemoverAdsActivity, so open() depends on
        // the manifest keeping it as the launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the screen as Android starts the app's launcher activity, through onResume. */
    private RemoverAdsActivity open() {
        // setup() runs through resume and makes the activity visible, so the store queries have
        // answered and the views show their results by the time this returns.
        return Robolectric.buildActivity(RemoverAdsActivity.class, launchIntent()).setup().get();
    }

    private SharedPreferences prefs() {
        // The file name and the "IsAdsOn" key must match what the activity reads and writes, since
        // the tests check the setting only through them.
        return context.getSharedPreferences("MySimuladoPrefs", Context.MODE_PRIVATE);
    }

    private void addAllProducts() {
        // Each product gets a distinct price so a button's text shows which product it was bound
        // to; for example, "R$ 10,00" must end up on btnPremium.
        PlayStoreStandIn.addProduct(SkusConstants.SKU_NORMAL, "R$ 5,00");
        PlayStoreStandIn.addProduct(SkusConstants.SKU_PREMIUM, "R$ 10,00");
        PlayStoreStandIn.addProduct(SkusConstants.SKU_DELUXE, "R$ 20,00");
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown since the last ShadowDialog reset, which is how
        // tests assert that no message appeared.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int visibility(RemoverAdsActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    // Job 1: open the screen.
    @Test
    public void opensWithBuyButtonsHiddenAndTheSwitchDisabledShowingTheSavedSetting() {
        // commit() writes synchronously, so the stored false is in place before the activity reads
        // it.
        prefs().edit().putBoolean("IsAdsOn", false).commit();
        assertEquals(RemoverAdsActivity.class.getName(), launchIntent().getComponent().getClassName());

        // Stops at start(), before onResume, so the store has not been queried yet: every buy
        // control stays hidden, and the switch only mirrors the saved false.
        RemoverAdsActivity activity = Robolectric.buildActivity(RemoverAdsActivity.class, launchIntent())
                .create().start().get();

        assertEquals(View.GONE, visibility(activity, R.id.btnNormal));
        assertEquals(View.GONE, visibility(activity, R.id.btnPremium));
        assertEquals(View.GONE, visibility(activity, R.id.btnDeluxe));
        assertEquals(View.GONE, visibility(activity, R.id.contribuicao_info));
        SwitchCompat adsSwitch = activity.findViewById(R.id.switchRemoverAds);
        assertFalse(adsSwitch.isEnabled());
        assertFalse(adsSwitch.isChecked());
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    // Job 2: load the store on resume.
    @Test
    public void resumeShowsPricesAndOnlyTheButtonsOfProductsNotOwned() {
        addAllProducts();
        // An owned, acknowledged NORMAL purchase should hide only its own button and enable the
        // switch; the other two buttons show their prices through the remover_ads_donate format.
        PlayStoreStandIn.addPurchase(SkusConstants.SKU_NORMAL, PurchaseState.PURCHASED, true);

        RemoverAdsActivity activity = open();

        assertEquals(View.GONE, visibility(activity, R.id.btnNormal));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnPremium));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnDeluxe));
        assertEquals(activity.getString(R.string.remover_ads_donate, "R$ 10,00"),
                ((TextView) activity.findViewById(R.id.btnPremium)).getText().toString());
        assertEquals(activity.getString(R.string.remover_ads_donate, "R$ 20,00"),
                ((TextView) activity.findViewById(R.id.btnDeluxe)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.contribuicao_info));
        assertTrue(activity.findViewById(R.id.switchRemoverAds).isEnabled());
    }

    @Test
    public void contributionInfoIsHiddenOnceAllThreeAreOwned() {
        addAllProducts();
        PlayStoreStandIn.addPurchase(SkusConstants.SKU_NORMAL, PurchaseState.PURCHASED, true);
        PlayStoreStandIn.addPurchase(SkusConstants.SKU_PREMIUM, PurchaseState.PURCHASED, true);
        PlayStoreStandIn.addPurchase(SkusConstants.SKU_DELUXE, PurchaseState.PURCHASED, true);

        RemoverAdsActivity activity = open();

        assertEquals(View.GONE, visibility(activity, R.id.contribuicao_info));
        assertEquals(View.GONE, visibility(activity, R.id.btnDeluxe));
    }

    @Test
    public void pendingOrUnacknowledgedPurchasesGrantNothingAndStoredAdsOffIsReset() {
        addAllProducts();
        // Neither purchase counts: NORMAL is still pending and PREMIUM is unacknowledged. Both
        // buttons are still expected to hide, while the switch stays locked.
        PlayStoreStandIn.addPurchase(SkusConstants.SKU_NORMAL, PurchaseState.PENDING, false);
        PlayStoreStandIn.addPurchase(SkusConstants.SKU_PREMIUM, PurchaseState.PURCHASED, false);
        prefs().edit().putBoolean("IsAdsOn", false).commit();

        RemoverAdsActivity activity = open();

        SwitchCompat adsSwitch = activity.findViewById(R.id.switchRemoverAds);
        assertFalse(adsSwitch.isEnabled());
        // The saved ads-off value is expected to be overwritten with ads on, because no granted
        // purchase backs it.
        assertTrue(adsSwitch.isChecked());
        assertTrue(prefs().getBoolean("IsAdsOn", false));
        assertEquals(View.GONE, visibility(activity, R.id.btnNormal));
        assertEquals(View.GONE, visibility(activity, R.id.btnPremium));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnDeluxe));
    }

    // Job 3: buy a product.
    @Test
    public void aPurchasedFlowIsAcknowledgedAndUnlocksTheSwitch() {
        addAllProducts();
        RemoverAdsActivity activity = open();
        // Set after open(), so it affects only the click below: the flow adds an unacknowledged
        // PURCHASED DELUXE purchase and reports it with OK.
        PlayStoreStandIn.endNextFlowAs(PurchaseState.PURCHASED);

        activity.findViewById(R.id.btnDeluxe).performClick();

        assertEquals(activity.getString(R.string.remover_ads_purchase_success), latestDialogMessage());
        assertEquals(View.GONE, visibility(activity, R.id.btnDeluxe));
        // Only DELUXE was bought, so NORMAL stays on offer.
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnNormal));
        assertTrue(activity.findViewById(R.id.switchRemoverAds).isEnabled());
    }

    @Test
    public void aPendingFlowShowsTheWaitingMessageAndACancelledOneNothing() {
        addAllProducts();
        RemoverAdsActivity activity = open();

        // No outcome is planned yet, so the flow ends as USER_CANCELED with no purchases, and no
        // dialog is expected.
        activity.findViewById(R.id.btnNormal).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        PlayStoreStandIn.endNextFlowAs(PurchaseState.PENDING);
        activity.findViewById(R.id.btnNormal).performClick();
        assertEquals(activity.getString(R.string.remover_ads_waiting_confirmation), latestDialogMessage());
        assertFalse(activity.findViewById(R.id.switchRemoverAds).isEnabled());
    }

    // Job 4: turn ads off or on.
    @Test
    public void aBuyersSwitchSavesTheSettingAndAsksForARestart() {
        addAllProducts();
        PlayStoreStandIn.addPurchase(SkusConstants.SKU_PREMIUM, PurchaseState.PURCHASED, true);
        RemoverAdsActivity activity = open();

        // With PREMIUM owned the switch is enabled; the click is expected to store ads as off,
        // update the label and show the restart message.
        activity.findViewById(R.id.switchRemoverAds).performClick();

        assertFalse(prefs().getBoolean("IsAdsOn", true));
        assertEquals(activity.getString(R.string.remover_ads_desligadas),
                ((TextView) activity.findViewById(R.id.txtRemoverAds)).getText().toString());
        assertEquals(activity.getString(R.string.remover_ads_restart_msg), latestDialogMessage());

        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the dialog is expected to post work that starts RemoverAdsActivity again;
        // idling the main looper runs it before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoverAdsActivity.class.getName(), started.getComponent().getClassName());
    }

    // Job 5: billing errors.
    @Test
    public void aFailedProductQueryShowsTheMessageForItsCode() {
        // These are parallel arrays: ITEM_UNAVAILABLE maps to its own message, 99 matches no
        // BillingResponseCode constant and gets the unmanaged-error text, and USER_CANCELED shows
        // no dialog (null).
        int[] codes = {BillingResponseCode.ITEM_UNAVAILABLE, 99, BillingResponseCode.USER_CANCELED};
        String[] messages = {"ITEM_UNAVAILABLE", "ERROR_UNMANAGED", null};
        addAllProducts();
        for (int i = 0; i < codes.length; i++) {
            // Clears the dialog from the previous pass so it is not read as this pass's message.
            ShadowDialog.reset();
            // The forced code lasts until the next reset; the product query then answers with an
            // empty list, so NORMAL's button must stay hidden.
            PlayStoreStandIn.answerWith(codes[i]);

            RemoverAdsActivity activity = open();

            assertEquals(messages[i], latestDialogMessage());
            assertEquals(View.GONE, visibility(activity, R.id.btnNormal));
        }
    }

    @Test
    public void aFailedPurchaseShowsTheMessageForItsCode() {
        addAllProducts();
        RemoverAdsActivity activity = open();
        // Forced only after open(), so the screen loads normally and the buttons are shown; the
        // click's flow then reports ERROR with null purchases.
        PlayStoreStandIn.answerWith(BillingResponseCode.ERROR);

        activity.findViewById(R.id.btnPremium).performClick();

        assertEquals("Requer conexão com a Internet", latestDialogMessage());
    }

    // Job 6: up.
    @Test
    public void upFinishesTheScreen() {
        RemoverAdsActivity activity = open();

        // The home item is the up arrow enabled in the first test.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}

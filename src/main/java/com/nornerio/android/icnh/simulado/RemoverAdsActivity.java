/*
 * Lets the user buy one of three one-time in-app products through Google Play Billing, and once an
 * owned, acknowledged purchase exists, unlocks a switch that stores whether ads are on in shared
 * preferences. onCreate wires the views, reads the stored flag and builds the billing client,
 * whose purchase listener sends results to handlePurchase or isShowedError. Each onResume connects
 * and queries product details to label the buttons and fill skuListDetails, then queries owned
 * purchases into verifyAndGrantAccessToPurchases, which sets the ownership flags and calls
 * updateUi. A new purchase is acknowledged first, and then purchases are queried again with the
 * success message enabled. Turning the switch saves the flag and offers to restart the app.
 */
package com.nornerio.android.icnh.simulado;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoverAdsActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {

    /**
     * Name of the preferences file holding the "IsAdsOn" flag; every read and write in this class
     * uses it, so renaming it makes the previously saved choice unreadable here.
     */
    private final String PREFS = "MySimuladoPrefs";

    private BillingClient billingClient;
    /**
     * Product details keyed by product ID, filled only after the details query in onResume
     * succeeds; onBuyAppButtonClicked looks products up here, so a click before that query returns
     * does nothing.
     */
    private Map<String, ProductDetails> skuListDetails;

    private AppCompatButton mNormalButton;
    private AppCompatButton mPremiumButton;
    private AppCompatButton mDeluxeButton;
    private Group mContribuicaoInfo;

    private SwitchCompat mSwitchAdsOnOff;
    private AlertDialog.Builder alertDialogBuilder;
    private TextView mTextLigDesl;
    /**
     * True only when at least one purchase is both PURCHASED and acknowledged; it decides whether
     * the switch can be changed. The three flags below are set per owned product and are never
     * reset to false in this class; each hides its product's button.
     */
    private boolean mIsPurchased;
    private boolean mIsNormal;
    private boolean mIsPremium;
    private boolean mIsDeluxe;

    public RemoverAdsActivity() {
        skuListDetails = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remover_ads);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mNormalButton = findViewById(R.id.btnNormal);
        mPremiumButton = findViewById(R.id.btnPremium);
        mDeluxeButton = findViewById(R.id.btnDeluxe);
        mContribuicaoInfo = findViewById(R.id.contribuicao_info);

        mSwitchAdsOnOff = findViewById(R.id.switchRemoverAds);
        mTextLigDesl = findViewById(R.id.txtRemoverAds);
        View rootView = findViewById(R.id.activity_remover_ads);

        // Buttons and the contribution info stay hidden until updateUi runs after the purchase
        // query, so they do not appear before ownership is known.
        mNormalButton.setVisibility(View.GONE);
        mPremiumButton.setVisibility(View.GONE);
        mDeluxeButton.setVisibility(View.GONE);

        mNormalButton.setOnClickListener(this::onBuyAppButtonClicked);
        mPremiumButton.setOnClickListener(this::onBuyAppButtonClicked);
        mDeluxeButton.setOnClickListener(this::onBuyAppButtonClicked);

        mContribuicaoInfo.setVisibility(View.GONE);

        // Builder shared by the switch listener; its cancel listener is this activity, so
        // dismissing the restart prompt with back or an outside touch runs onCancel.
        alertDialogBuilder = new AlertDialog.Builder(rootView.getContext());
        alertDialogBuilder.setOnCancelListener(this);

        mIsPurchased = false;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Ads default to on when the key was never written. The switch starts disabled and only
        // updateUi enables it, once a valid purchase is confirmed.
        boolean isAdsOn = prefs.getBoolean("IsAdsOn", true);
        mSwitchAdsOnOff.setEnabled(false);
        mSwitchAdsOnOff.setChecked(isAdsOn);
        // The listener is attached after setChecked, so restoring the saved value neither saves it
        // again nor opens the restart prompt.
        mSwitchAdsOnOff.setOnCheckedChangeListener(getIsAdsOnCheckedChangeListener());


        // Receives the results of launchBillingFlow. OK with a list goes to handlePurchase;
        // anything else goes to isShowedError, which shows nothing for OK with a null list.
        // enablePendingPurchases lets purchases arrive in the PENDING state that handlePurchase
        // reports.
        billingClient = BillingClient.newBuilder(this).setListener((billingResult, list) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                handlePurchase(list);
            } else {
                isShowedError(billingResult.getResponseCode());
            }
        }).enablePendingPurchases().build();
    }

    /**
     * Only PURCHASED entries go on to acknowledgement; each PENDING one shows the waiting message,
     * and UNSPECIFIED ones are ignored. The UI is not refreshed here; that happens after
     * acknowledgement triggers a new purchase query.
     */
    private void handlePurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    acknowledgePurchase(purchase);
                    break;
                case Purchase.PurchaseState.PENDING:
                    showMessageDialog(R.string.remover_ads_waiting_confirmation);
                    break;
            }
        }
    }

    /**
     * onPurchaseNewSubs is true only on the acknowledgement path, where it enables the success
     * dialog; onResume passes false. A null list just refreshes the UI with the flags as they are.
     */
    private void verifyAndGrantAccessToPurchases(List<Purchase> purchases, boolean onPurchaseNewSubs){
        if (purchases == null) {
            updateUi();
            return;
        }

        for (Purchase purchase : purchases) {
            // Only the first product ID of each purchase is examined, and unknown IDs change
            // nothing. Example: owning premium and deluxe hides those two buttons and leaves the
            // normal button and the contribution info visible.
            switch (purchase.getProducts().get(0)) {
                case "com.nornerio.android.icnh.simulado.ba.normal":
                    mIsNormal = true;
                    break;
                case "com.nornerio.android.icnh.simulado.ba.premium":
                    mIsPremium = true;
                    break;
                case "com.nornerio.android.icnh.simulado.ba.deluxe":
                    mIsDeluxe = true;
                    break;
            }
        }

        // The ownership flags above are set whatever the purchase state, but mIsPurchased requires
        // an acknowledged PURCHASED entry. Without one, a stored "ads off" choice is reset to
        // true. Example: the user turned ads off and the purchase is no longer returned, so the
        // next onResume writes IsAdsOn=true.
        if (hasAtLeastOneValidPurchase(purchases)) {
            mIsPurchased = true;
            if (onPurchaseNewSubs) {
                showMessageDialog(R.string.remover_ads_purchase_success);
            }
        } else {
            mIsPurchased = false;
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            boolean pay = prefs.getBoolean("IsAdsOn", true);
            if (!pay) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IsAdsOn", true);
                editor.apply();
            }
        }
        updateUi();
    }

    /**
     * Returns true at the first purchase that is PURCHASED and acknowledged, and false for an
     * empty list. A pending purchase, or one not yet acknowledged, does not count.
     */
    private boolean hasAtLeastOneValidPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.isAcknowledged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Purchases that are already acknowledged are skipped, with no new query and no dialog. On an
     * OK result, owned INAPP purchases are queried again so the acknowledged state is read back
     * before access is granted; any other result does nothing further.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                                    verifyAndGrantAccessToPurchases(list, true);
                                }
                    });

                }
            });
        }
    }

    @NonNull
    private CompoundButton.OnCheckedChangeListener getIsAdsOnCheckedChangeListener() {
        // Every toggle saves the new value, relabels the text and shows the restart prompt. Its
        // positive button starts the launch intent with CLEAR_TOP and NEW_TASK, then
        // System.exit(0) ends the current process.
        return (compoundButton, isChecked) -> {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsAdsOn", isChecked);
            editor.apply();
            mTextLigDesl.setText(isChecked ? getResources().getString(R.string.remover_ads_ligadas) :
                    getResources().getString(R.string.remover_ads_desligadas));
            // The builder is reused, so each toggle sets the same message and button again; show()
            // creates a new dialog each time.
            alertDialogBuilder.setMessage(getResources()
                            .getString(R.string.remover_ads_restart_msg))
                            .setPositiveButton(getResources().getString(R.string.remover_ads_restart), (dialog, id) -> {
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                if (i != null) {
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                startActivity(i);
                                System.exit(0);
                            })
                            .show();
        };
    }

    /**
     * Returns false only for OK, which callers take as the signal to proceed. USER_CANCELED
     * returns true without a dialog. Most codes show the constant's name, ERROR shows an
     * internet-connection message, SERVICE_UNAVAILABLE shows a string resource, and unlisted codes
     * show "ERROR_UNMANAGED".
     */
    private boolean isShowedError(int billingResponseCode) {
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                showMessageDialog("FEATURE_NOT_SUPPORTED");
                return true;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                showMessageDialog("ITEM_ALREADY_OWNED");
                return true;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                showMessageDialog("ITEM_NOT_OWNED");
                return true;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                showMessageDialog("BILLING_UNAVAILABLE");
                return true;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                showMessageDialog("DEVELOPER_ERROR");
                return true;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                showMessageDialog("ITEM_UNAVAILABLE");
                return true;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return true;
            case BillingClient.BillingResponseCode.ERROR:
                showMessageDialog("Requer conexão com a Internet");
                return true;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                showMessageDialog(R.string.remover_ads_fail_query_inventory);
                return true;
            case BillingClient.BillingResponseCode.OK:
                return false;
            default:
                showMessageDialog("ERROR_UNMANAGED");
                return true;
        }
    }

    /**
     * Uses its own builder with no cancel listener, so closing these messages never reaches
     * onCancel. Nothing is shown while the activity is finishing, because its window is going
     * away.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.remover_ads_ok, (dialog, id) -> dialog.cancel())
                .create();

        if(!this.isFinishing()) {
            builder.show();
        }
    }

    private void showMessageDialog(int resId) {
        showMessageDialog(getResources().getString(resId));
    }

    /**
     * Posted to the UI thread because billing callbacks may arrive elsewhere. Without a valid
     * purchase the switch is disabled and forced checked; with one, its current state is kept. If
     * the switch was unchecked, forcing it checked runs the change listener, which saves true and
     * shows the restart prompt. The contribution info is hidden only when all three products are
     * owned.
     */
    void updateUi() {
        RemoverAdsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                mSwitchAdsOnOff.setEnabled(mIsPurchased);
                mSwitchAdsOnOff.setChecked(!mIsPurchased || mSwitchAdsOnOff.isChecked());
                mContribuicaoInfo.setVisibility(mIsNormal && mIsPremium && mIsDeluxe ? View.GONE : View.VISIBLE);
                mNormalButton.setVisibility(mIsNormal ? View.GONE : View.VISIBLE);
                mPremiumButton.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
                mDeluxeButton.setVisibility(mIsDeluxe ? View.GONE : View.VISIBLE);

                // The label is read after setChecked, so it matches the forced state.
                mTextLigDesl.setText(mSwitchAdsOnOff.isChecked() ?
                        getResources().getString(R.string.remover_ads_ligadas)
                        : getResources().getString(R.string.remover_ads_desligadas));
            }
        });
    }

    /**
     * Connects on every resume, so returning to this screen refreshes prices and ownership. A
     * setup code other than OK shows nothing, and a disconnect is ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(new ArrayList<QueryProductDetailsParams.Product>() {{
                                            add(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("com.nornerio.android.icnh.simulado.ba.normal")
                                                    .setProductType(BillingClient.ProductType.INAPP).build());
                                            add(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("com.nornerio.android.icnh.simulado.ba.premium")
                                                    .setProductType(BillingClient.ProductType.INAPP).build());
                                            add(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("com.nornerio.android.icnh.simulado.ba.deluxe")
                                                    .setProductType(BillingClient.ProductType.INAPP).build());
                                                }}
                                        ).build();
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                                // The purchase query runs only when the details query reports no
                                // error.
                                if (!isShowedError(billingResult.getResponseCode()) && list != null) {
                                    for (ProductDetails skuDetails : list) {
                                        // The price is blank when a product has no one-time offer.
                                        // It fills the remover_ads_donate format string for the
                                        // matching button.
                                        String price = skuDetails.getOneTimePurchaseOfferDetails() != null ?
                                                skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() : "";

                                        switch (skuDetails.getProductId()) {
                                            case "com.nornerio.android.icnh.simulado.ba.normal":
                                                mNormalButton.setText(String.format(getResources().getString(R.string.remover_ads_donate), price));
                                                break;
                                            case "com.nornerio.android.icnh.simulado.ba.premium":
                                                mPremiumButton.setText(String.format(getResources().getString(R.string.remover_ads_donate), price));
                                                break;
                                            case "com.nornerio.android.icnh.simulado.ba.deluxe":
                                                mDeluxeButton.setText(String.format(getResources().getString(R.string.remover_ads_donate), price));
                                                break;
                                        }
                                        // Every returned product is stored, including any ID not
                                        // matched by the switch above.
                                        skuListDetails.put(skuDetails.getProductId(), skuDetails);
                                    }

                                    PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                                            verifyAndGrantAccessToPurchases(list, false);
                                        }
                                    };
                                    // Runs after the details are stored, so buttons revealed by
                                    // updateUi can already be bought.
                                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesResponseListener);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });

        }
    }

    /**
     * Matches the clicked view's ID against each button. If details for that product are not
     * loaded yet, nothing happens. The launch's response code is discarded; the outcome arrives
     * through the purchase listener built in onCreate.
     */
    public void onBuyAppButtonClicked(View view) {
        try {
            ProductDetails sku = null;
            if (view.getId() == mNormalButton.getId()) {
                sku = skuListDetails.get("com.nornerio.android.icnh.simulado.ba.normal");
            }
            if (view.getId() == mPremiumButton.getId()) {
                sku = skuListDetails.get("com.nornerio.android.icnh.simulado.ba.premium");
            }
            if (view.getId() == mDeluxeButton.getId()) {
                sku = skuListDetails.get("com.nornerio.android.icnh.simulado.ba.deluxe");
            }
            if (sku != null) {
                List<BillingFlowParams.ProductDetailsParams> productDetails = new ArrayList<>();
                productDetails.add(0, BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(sku).build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetails).build();
                this.billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
            }
        } catch (Exception e) {
            // Failures are only logged; the user sees no message.
            Log.w("RemoverAds", "Unsuccessful query for type: " + BillingClient.ProductType.INAPP + ". Error code: " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow in the action bar closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
    }
}

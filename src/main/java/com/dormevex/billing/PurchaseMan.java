/*
 * Runs a one-time in-app purchase that turns ads off, starting from the static
 * startPurchase(Activity) entry. It connects a BillingClient and first checks owned in-app
 * purchases for the target product. Only if none is in the PURCHASED state does it fetch product
 * details, ask the user to confirm and launch the billing flow, whose results return through
 * onPurchasesUpdated. Callbacks from setup, queries, acknowledgement and purchase updates repost
 * their work to a main-looper Handler, so dialogs, toasts and fields are touched on one thread.
 * Outcomes end in finish, which ends the connection and nulls the client and progress dialog, so
 * an instance serves a single attempt.
 */
package com.dormevex.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dormevex.ads.AdPreferences;

import java.util.ArrayList;
import java.util.List;

public class PurchaseMan
{
    private Activity        mParentActivity;
    /**
     * Modal, non-cancelable dialog shown while a billing request is outstanding; finish sets it to
     * null.
     */
    private ProgressDialog  mProgressDialog = null;
    /**
     * Product id read from a string resource in the constructor, compared against the product ids
     * of owned purchases and of returned product details.
     */
    private String          mTargetProduct = "";
    /**
     * Created in startPurchase, ended and cleared in finish.
     */
    private BillingClient   mClient;

    /**
     * Bound to the main looper; billing listeners post their handling here.
     */
    private Handler mHandler = null;

    public static final boolean isPurchaseEnabled() { return true; }

    /**
     * Private, so instances come only from the static startPurchase(Activity).
     */
    private PurchaseMan(Activity p) {
        mParentActivity = p;

        mProgressDialog = new ProgressDialog(p);
        mProgressDialog.setMessage(p.getString(R.string.msg_purchase_loading));
        mProgressDialog.setCancelable(false);

        mTargetProduct = p.getString(R.string.app_purchase_item_remove_ads);
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A messageId of 0 ends quietly with no toast; any other id is shown as a long toast before
     * the dialog and connection are torn down.
     */
    private void finish(int messageId)
    {
        if (messageId != 0) {
            Toast.makeText(mParentActivity, mParentActivity.getString(messageId), Toast.LENGTH_LONG).show();
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        if (mClient != null) {
            mClient.endConnection();
        }
        mClient = null;
    }

    private void setAdsEnabled(boolean enabled) {
        AdPreferences.setAdsEnabled(mParentActivity, enabled);
    }

    private void consumePurchase(String purchaseToken)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult _billingResult, @NonNull String s) {
                _billingResult.getResponseCode();
            }
        });
    }

    /**
     * Returns at once for an already acknowledged purchase, leaving the dialog and connection as
     * they are. Otherwise ads are disabled only after the acknowledgement reports OK.
     */
    private void acknowledgePurchase(Purchase p)
    {
        if (p.isAcknowledged()) { return; }

        mProgressDialog.show();

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken())
                .build();

        mClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult _billingResult) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            setAdsEnabled(false);
                            finish(R.string.msg_purchase_purchased);
                        } else {
                            finish(R.string.msg_purchase_error);
                        }
                    }
                });
            }
        });
    }

    /**
     * The confirmation text is the resource format filled with the product title and description.
     * Continue launches the billing flow, whose outcome comes back via onPurchasesUpdated; Cancel
     * ends through finish(0) with no toast.
     */
    private void showPurchaseDialog(final ProductDetails details)
    {
        String text = String.format(mParentActivity.getString(R.string.format_purchase_confirm), details.getTitle(), details.getDescription());
        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is hidden before the billing UI opens, but the connection
                // stays up because the purchase result still has to arrive.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .build()
                );

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                mClient.launchBillingFlow(mParentActivity, flowParams);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish(0);
            }
        });
        // Not cancelable, so back cannot dismiss it and one of the two button paths always runs.
        builder.setCancelable(false);
        builder.show();
    }

    private void startPurchase()
    {
        mProgressDialog.show();

        // The update listener forwards to onPurchasesUpdated on the main thread. Pending purchases
        // are enabled for one-time products and prepaid plans, which is why onPurchasesUpdated has
        // a PENDING case.
        mClient = BillingClient.newBuilder(mParentActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult _billingResult, @Nullable List<Purchase> _purchases) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PurchaseMan.this.onPurchasesUpdated(_billingResult, _purchases);
                            }
                        });
                    }
                })
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .enablePrepaidPlans()
                                .build()
                )
                .build();
        // On a successful connection, owned purchases are checked before any product details, so
        // an item the user already bought is not offered again.
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult _billingResult) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryPurchasedHistory(mTargetProduct);
                        } else {
                            finish(R.string.msg_purchase_error);
                        }
                    }
                });
            }

            // A disconnect is ignored here: no retry and no finish.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryItemDetails(final String targetProduct)
    {
        // Asks for details of just the one in-app product.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(targetProduct)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult _billingResult, @NonNull List<ProductDetails> _productDetails) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query ends with an error message; an empty result means the
                        // product is not available.
                        if (_billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            finish(R.string.msg_purchase_error);
                        } else  if (_productDetails == null || _productDetails.size() == 0) {
                            finish(R.string.msg_purchase_unavailable);
                        } else {
                            ProductDetails details = _productDetails.get(0);

                            // Only the first entry is checked and it must carry the requested id,
                            // otherwise the product counts as unavailable.
                            if (!details.getProductId().equals(targetProduct)) {
                                finish(R.string.msg_purchase_unavailable);
                            } else  {
                                showPurchaseDialog(details);
                            }
                        }
                    }
                });
            }
        });
    }

    private void queryPurchasedHistory(final String targetProduct)
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchasesList) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        billingResult.getResponseCode();

                        // For each purchase listing the target id: PURCHASED leads to
                        // acknowledgement or to an already-purchased finish, then returns. Any
                        // other state breaks the inner loop and the scan continues. Example: a
                        // single PENDING purchase of the target breaks out, the loop ends, and the
                        // product-details query and purchase dialog follow.
                        for (Purchase p : purchasesList) {
                            List<String> products = p.getProducts();
                            for (String pid : products) {
                                if (pid.equals(targetProduct)) {
                                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        if (!p.isAcknowledged()) {
                                            acknowledgePurchase(p);
                                        } else {
                                            setAdsEnabled(false);
                                            finish(R.string.msg_purchase_already_purchased);
                                        }
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                        // Reached when no owned purchase of the target is in the PURCHASED state.
                        queryItemDetails(targetProduct);
                    }
                });
            }
        });
    }

    // いかなる場合もこのメソッドは main thread 上で呼ばれる
    public void onPurchasesUpdated(@NonNull BillingResult _billingResult, @Nullable List<Purchase> _purchases) {
        // Dispatches on the flow's response code: OK handles each purchase by state, cancellation
        // and already-owned show their own messages, and every other code ends silently.
        switch (_billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK : {
                // An OK result with a null list falls through without calling finish.
                if (_purchases != null) {
                    for (Purchase p : _purchases) {
                        switch (p.getPurchaseState()) {
                            // Pending ends the attempt with a message and leaves ads enabled,
                            // since setAdsEnabled is not called.
                            case Purchase.PurchaseState.PENDING :
                                finish(R.string.msg_purchase_pending);
                                break;
                            case Purchase.PurchaseState.PURCHASED :
                                // Ads are turned off only once the acknowledgement succeeds.
                                acknowledgePurchase(p);
                                break;
                        }
                    }
                }
                break;
            }

            case BillingClient.BillingResponseCode.USER_CANCELED :
                finish(R.string.msg_purchase_canceled);
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED :
                // Already-owned disables ads directly, without querying or acknowledging the
                // purchase.
                setAdsEnabled(false);
                finish(R.string.msg_purchase_already_purchased);
                break;

            default :
                finish(0);
                break;
        }
    }

    public static void startPurchase(Activity p)
    {
        // The instance is not returned; the listeners it registers keep it reachable until the
        // flow completes.
        PurchaseMan pm = new PurchaseMan(p);
        pm.startPurchase();
    }
}

/*
 * Connects to Google Play Billing, looks up one-time products and runs their purchase flow,
 * reporting each outcome to the script layer through a numeric callback id. init must run first:
 * it creates the singleton, opens the connection and, once setup reports OK, fills the product
 * details that startPurchase2 searches. A completed purchase is consumed, reported as success and
 * then posted to a validation server. Only a confirming server reply calls the script function
 * that grants the product. Every script call is posted to the GL thread.
 */
package com.evvelio.realvegas;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Billing {
    private static Log log = new Log("Billing");
    /**
     * Set only by init; the static startPurchase dereferences it, so calling that before init
     * throws.
     */
    static Billing instance = null;
    /**
     * Callback id of the purchase in progress, where zero means no caller is waiting; each report
     * clears it, so a purchase answers its caller at most once.
     */
    private int purchaseCallbackId = 0;
    /**
     * Receives results of flows started by launchBillingFlow: each purchase in an OK result is
     * consumed, while a cancel, an error or an OK with no purchase list reports failure.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                purchaseFailed();
            } else {
                purchaseFailed();
            }
        }
    };
    /**
     * Built against the current activity with pending purchases enabled; it can only query
     * products after startConnection in init2 reports OK.
     */
    private BillingClient billingClient = BillingClient
            .newBuilder(AppActivity.instance)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
    /**
     * Full Play product ids built from the comma-separated list given to init.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * Details returned by the Play query; a purchase started before that answer arrives finds no
     * match and fails at once.
     */
    private List<SkuDetails> myskuDetailsList = new ArrayList<> ();

    /**
     * Each call replaces the singleton, so a second call opens a new connection with an empty
     * product list.
     */
    static void init(String webProductIds) {
        instance = new Billing();
        instance.init2(webProductIds);
    }

    static void startPurchase(String productId, int callbackId) {
        instance.startPurchase2(productId, callbackId);
    }

    /**
     * Consumes the purchase so the same product can be bought again; only an OK consume reports
     * success and starts validation, and a failed consume reports nothing.
     */
    void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchaseSucceeded();
                    // Runs after the caller has already been told of success; its outcome reaches
                    // script only through purchaseValidationSucceeded.
                    verifyPurchase(purchase);
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Sends the product id and purchase token as form parameters; the handler below reads the
     * reply asynchronously.
     */
    private void verifyPurchase(final Purchase purchase) {
        RequestParams params = new RequestParams();
        params.put("productId", purchase.getSku());
        params.put("token", purchase.getPurchaseToken());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://purchase-validation.example/validateGooglePurchase", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                log.method();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                log.method();
                String responseString = new String(responseBody);
                log.d("responseString: " + responseString);

                // The reply is matched by substring: one marker grants the product, the other logs
                // a rejection event, and any other body logs the same event as an HTTP failure.
                if (responseString.contains("yay")) {
                    purchaseValidationSucceeded(purchase.getSku());
                } else if (responseString.contains("nay")) {
                    Firebase.trackEvent("purchase_validation_failed");
                } else {
                    Firebase.trackEvent("purchase_validation_failed2");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                log.method();
                log.d("statusCode: " + statusCode);
                Firebase.trackEvent("purchase_validation_failed2");
            }

            @Override
            public void onRetry(int retryNo) {
                log.method();
            }
        });
    }

    private void purchaseValidationSucceeded(final String productId) {
        log.method();
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String packageName = AppActivity.instance.getPackageName();
                // Strips the prefix added in init2, e.g. "com.evvelio.realvegas.coins1" becomes
                // "coins1" when that is the package name, before quoting it into the script call.
                String webProductId = productId.replace(packageName + ".", "");
                log.d("webProductId: " + webProductId);
                Utils.jsCall("gg.purchaseValidationSucceeded('" + webProductId + "')");
            }
        });
    }

    private void init2(final String webProductIds) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // For example "coins1,coins2" adds "com.evvelio.realvegas.coins1" and
                    // "com.evvelio.realvegas.coins2" to skuList.
                    String webProductIdsArray[] = webProductIds.split(",");
                    for (int j = 0; j < webProductIdsArray.length; j++) {
                        skuList.add("com.evvelio.realvegas." + webProductIdsArray[j]);
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Replaces the whole list with whatever the query returns.
                                    myskuDetailsList = skuDetailsList;
                                }
                            });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void startPurchase2(String productId, int purchaseCallbackId) {
        log.method();
        log.d("productId: " + productId);
        log.d("callbackId: " + purchaseCallbackId);

        // Stored before the lookup, so a missing product, a cancelled flow or a consumed purchase
        // all answer this caller; a newer call overwrites an unanswered id.
        this.purchaseCallbackId = purchaseCallbackId;
        final AppActivity activity = AppActivity.instance;
        String prodId = "com.evvelio.realvegas." + productId;
        SkuDetails matchingSkuDetails = null;

        // Linear search on the full Play id; the first match wins.
        for (int i = 0; i < myskuDetailsList.size(); i++) {
            SkuDetails skuDetails = myskuDetailsList.get(i);
            if (skuDetails.getSku().equals(prodId)) {
                matchingSkuDetails = skuDetails;
                break;
            }
        }

        if (matchingSkuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(matchingSkuDetails)
                    .build();
            // Opens the Play purchase screen; the outcome arrives later in
            // purchasesUpdatedListener.
            billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
        } else {
            // Reached for an unknown product or when details have not loaded yet.
            purchaseFailed();
        }
    }

    private void purchaseFailed() {
        log.method();

        // Runs on the GL thread so the script callback and the reset of the id happen on the
        // thread that runs script.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Zero means nothing is pending or the result was already sent, so a late
                // duplicate report does nothing.
                if (purchaseCallbackId > 0) {
                    Utils.jsCallback(purchaseCallbackId, false);
                    purchaseCallbackId = 0;
                }
            }
        });
    }

    private void purchaseSucceeded() {
        log.method();
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (purchaseCallbackId > 0) {
                    Utils.jsCallback(purchaseCallbackId, true);
                    purchaseCallbackId = 0;
                }
            }
        });
    }
}

/*
 * Connects the game's script layer to Google Play Billing: product queries, purchase results and
 * consume results go back to the script as calls through AppActivity.callJsFunction_fromOutside.
 * Each client call passes through startServiceConnectionIfNeeded, which runs it at once when the
 * client is ready or holds it until one shared connection setup finishes. The constructor's setup
 * callback sets isSupportV5, and billInit and launchBillingFlow use it to pick the product-details
 * API or the older SKU-details API. Store purchases flow into processPurchases, which consumes
 * those the game has already confirmed through paidBillListUpdate. A purchase not yet confirmed is
 * instead sent to the script as base64 signature and JSON.
 */
package org.cocos2dx.javascript.util;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class BillingManager_Google {
    private static final String TAG = "BillingManager";
    /**
     * Built once in the constructor with pending purchases enabled; every later call reaches it
     * through startServiceConnectionIfNeeded or after an isReady check.
     */
    private final BillingClient mBillingClient;
    /**
     * Static, so one setting covers all instances; it gates only LogD, and the plain Log.d calls
     * in the constructor's setup callback ignore it.
     */
    private static boolean bDebug = false;

    public static void BillingManagerSet(boolean bDebug){
        BillingManager_Google.bDebug = bDebug;
    }
    /**
     * The TAG parameter shadows the field; callers pass the field, so output is the same.
     */
    private void LogD(String TAG,String content){
        if(bDebug) {
            Log.d(TAG, content);
        }
    }

    /**
     * Read only inside the constructor's setup callback, so it must be set before that setup
     * succeeds to have any effect on isSupportV5.
     */
    private static boolean isUseProductDetail=false;
    public static void UseProductDetailSet(boolean isUseProductDetail){
        BillingManager_Google.isUseProductDetail = isUseProductDetail;
    }

    /**
     * Written only by the constructor's setup callback and false until then, so billInit or
     * launchBillingFlow called before setup completes take the SKU-details path.
     */
    private static boolean isSupportV5=false;

    /**
     * Keeps the list free of duplicates: two PURCHASED records for product "a" leave a single "a"
     * entry.
     */
    private void add_purchaseNeedProcessList(String sku){
        boolean needAdd=true;
        for(String listedSku:purchaseNeedProcessList){
            if(listedSku.equals(sku)){
                needAdd=false;
                break;
            }
        }
        if(needAdd==true) {
            LogD(TAG, "add_purchaseNeedProcessList sku:"+sku);
            purchaseNeedProcessList.add(sku);
        }
    }

    /**
     * Returns the first product id of the purchase, or "" for a null purchase or one with no
     * products; any further ids in a multi-product purchase are ignored.
     */
    private String getProduct(Purchase purchase){
        List<String> products = new ArrayList<>();
        if(purchase != null){
            products = purchase.getProducts();
        }
        if(products.size()>0){
            LogD(TAG,"getProduct :"+products.get(0));
            return products.get(0);
        }
        else{
            LogD(TAG,"getProduct failed");
            return "";
        }
    }

    /**
     * Products the game has granted, added by paidBillListUpdate with only a sku; processPurchases
     * fills in the token on a match, and a successful consume of that token removes the entry.
     */
    private List<PaidBill> paidBillList =new ArrayList<>();
    /**
     * Static product ids seen in PURCHASED state and not yet consumed against a paid bill; shared
     * by all instances and read by isempty_purchaseNeedProcessList.
     */
    private static List<String> purchaseNeedProcessList =new ArrayList<>();

    /**
     * Links a granted sku to the purchase token that will be consumed for it; the token stays null
     * until a matching purchase is seen.
     */
    private static class PaidBill{
        String sku = null;
        String purchaseToken = null;
    }

    private final Activity mActivity;
    /**
     * Setup listeners of the calls waiting for the connection that is being set up.
     */
    private final List<BillingClientStateListener> connectionWaiters = new ArrayList<>();
    /**
     * Builds the client and starts the first connection; its purchase listener receives the
     * outcome of every launchBillingFlow call.
     */
    public BillingManager_Google(Activity activity){
        LogD(TAG,"BillingManager_Google");
        mActivity = activity;
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            // Each response code maps to one script callback: OK processes the purchases fully,
            // USER_CANCELED calls onCanceled, and other codes call onFailure with the debug
            // message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                LogD(TAG,"onPurchasesUpdated OK");
                processPurchases(purchases,0);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                LogD(TAG,"onPurchasesUpdated USER_CANCELED");
                AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.onCanceled()");
            } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                LogD(TAG,"onPurchasesUpdated ITEM_ALREADY_OWNED");
                // An already-owned item is still unconsumed, so a full query sends it back through
                // processPurchases to be consumed or handed to the script.
                queryPurchasesAsync(0, null);
            }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                LogD(TAG,"onPurchasesUpdated SERVICE_DISCONNECTED");
                AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.onFailure(\""+billingResult.getDebugMessage()+"\")");
            }else {
                LogD(TAG,"onPurchasesUpdated other ResponseCode:"+billingResult.getResponseCode()
                                +",message:"+billingResult.getDebugMessage()
                );
                AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.onFailure(\""+billingResult.getDebugMessage()+"\")");
            }
        };
        // With pending purchases enabled the store can report purchases not yet PURCHASED;
        // processPurchases skips those.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();
        // The null failure callback means a setup failure here is only logged, and isSupportV5
        // keeps its false value.
        startServiceConnectionIfNeeded(() -> {
            if(isUseProductDetail==true) {
                final BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isSupportV5=true;
                    Log.d(TAG, "Current Device is support the newer Google Play Service");
                } else {
                    isSupportV5=false;
                    Log.d(TAG, "Current Device is not support the newer Google Play Service "+billingResult.getDebugMessage()+"    ConnectionState::"+mBillingClient.getConnectionState() );
                }
            }
            else{
                isSupportV5=false;
                Log.d(TAG, "Not Use ProductDetail" );
            }
        },null);
    }

    /**
     * Static, so it reports across all instances, not only purchases from the latest query.
     */
    public static boolean isempty_purchaseNeedProcessList(){
        return purchaseNeedProcessList.isEmpty();
    }
    /**
     * List.remove(Object) drops the first equal entry; since adds skip duplicates, at most one
     * exists.
     */
    private  void remove_purchaseNeedProcessList(String sku){
        boolean needRemove=false;
        for(String listedSku:purchaseNeedProcessList){
            if(listedSku.equals(sku)){
                needRemove=true;
                break;
            }
        }
        if(needRemove==true) {
            LogD(TAG, "remove_purchaseNeedProcessList sku:"+sku);
            purchaseNeedProcessList.remove(sku);
        }
    }

    /**
     * Issues one consumeAsync per purchase, so the listener is called once per token, each time
     * with that token.
     */
    private void handleConsumablePurchasesAsync(List<Purchase> purchases, ConsumeResponseListener consumeResponseListener) {
        startServiceConnectionIfNeeded(() -> {
            for (Purchase purchase : purchases) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        },null);
    }

    /**
     * getPurchaseStatus 1 only records purchased products; any other value goes on to hand over or
     * consume. Example: paid bill "a", PURCHASED purchases "a" and "b": "a" joins consumeList with
     * its token saved, "b" is unmatched, both enter purchaseNeedProcessList, and only "b" goes to
     * the script.
     */
    private void processPurchases(List<Purchase> purchases,int getPurchaseStatus) {
        LogD(TAG,"processPurchases getPurchaseStatus:"+getPurchaseStatus);
        // Holds the last unmatched purchase seen; earlier unmatched ones in the same list are
        // overwritten and not reported in this call.
        Purchase purchaseOrder_missingFinishcall = null;
        final List<Purchase> consumeList = new ArrayList<>();
        boolean match_paidBillList;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState()
                        == Purchase.PurchaseState.PURCHASED) {
                    match_paidBillList=false;
                    // paidBillListUpdate keeps skus unique, so at most one entry matches a given
                    // product.
                    for(PaidBill paidBill: paidBillList) {
                        if(paidBill!=null && paidBill.sku!=null && getProduct(purchase).equals(paidBill.sku)) {
                            consumeList.add(purchase);
                            paidBill.purchaseToken = purchase.getPurchaseToken();
                            LogD(TAG,"processPurchases item consumed: " + paidBill.sku);
                            match_paidBillList = true;
                        }
                    }
                    if(match_paidBillList==false){
                        LogD(TAG,"processPurchases item not given: " + getProduct(purchase));
                        purchaseOrder_missingFinishcall =purchase;
                    }
                    // Recorded whether matched or not; removal happens only after a successful
                    // consume.
                    add_purchaseNeedProcessList(getProduct(purchase));
                }
            }
        }
        // status 1 only records the purchases that still need processing
        if(getPurchaseStatus==1) {
            return;
        }
        // An unmatched purchase takes priority: matched purchases in consumeList are not consumed
        // during this call.
        if(purchaseOrder_missingFinishcall!=null){
            LogD(TAG,"processPurchases deal with item not given");
            // Signature and JSON are UTF-8 bytes turned into URL-safe base64 without line breaks,
            // so neither contains quotes or newlines inside the quoted script argument.
            String Signature = purchaseOrder_missingFinishcall.getSignature();
            byte[] Signature_bytes = Signature.getBytes(StandardCharsets.UTF_8);
            Signature = Base64.encodeToString(Signature_bytes, Base64.NO_WRAP | Base64.URL_SAFE);

            String OriginalJSON = purchaseOrder_missingFinishcall.getOriginalJson();
            byte[] OriginalJSON_bytes = OriginalJSON.getBytes(StandardCharsets.UTF_8);
            OriginalJSON = Base64.encodeToString(OriginalJSON_bytes, Base64.NO_WRAP | Base64.URL_SAFE);

            AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.billProcess(\""+Signature+"\",\""+OriginalJSON+"\",\""+getProduct(purchaseOrder_missingFinishcall)+"\")");
        }
        else if (!consumeList.isEmpty()) {
            LogD(TAG,"processPurchases deal with consumeList");
            // On OK the paid bill holding the consumed token is removed from both lists, and the
            // loop breaks right after removal so it never keeps iterating the changed list.
            // onConsume gets "0" on OK, even with no match, and "1" otherwise; a failed consume
            // leaves its entries so a later query matches and consumes it again.
            ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogD(TAG,"processPurchases onConsumeResponse purchaseToken: " + purchaseToken);
                    for(PaidBill paidBill: paidBillList) {
                        if(paidBill!=null && paidBill.purchaseToken!=null && purchaseToken.equals(paidBill.purchaseToken)){
                            LogD(TAG,"queryPurchasesAsync consumeResponseListener remove paidbill: " + paidBill.sku);
                            remove_purchaseNeedProcessList(paidBill.sku);
                            paidBillList.remove(paidBill);
                            break;
                        }
                    }

                    AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.onConsume(\"0\")");
                } else {
                    AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.onConsume(\"1\")");
                }
            };

            handleConsumablePurchasesAsync(consumeList,consumeResponseListener);
        }
    }





    /**
     * Builds one Product per id, all of one type, before connecting; the lambda captures the
     * finished list.
     */
    private void queryProductDetailsAsync(String productType, List<String>productIdStrList, ProductDetailsResponseListener productDetailsResponseListener, String onFailureCallBack){
        LogD(TAG,"queryProductDetailsAsync");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(int i=0;i<productIdStrList.size();i++) {
            QueryProductDetailsParams.Product.Builder product_tmpBuilder = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productIdStrList.get(i))
                    .setProductType(productType);
            productList.add(product_tmpBuilder.build());
        }
        startServiceConnectionIfNeeded(() -> {
            QueryProductDetailsParams.Builder queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList);
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams.build(), productDetailsResponseListener);
        },onFailureCallBack);
    }

    /**
     * Older API: the id list and type go to SkuDetailsParams directly.
     */
    private void querySkuDetailsAsync(String productType, List<String>productIdStrList, SkuDetailsResponseListener skuDetailsResponseListener, String onFailureCallBack){
        LogD(TAG,"querySkuDetailsAsync");
        startServiceConnectionIfNeeded(() -> {
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(productIdStrList).setType(productType);
            mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsResponseListener);
        },onFailureCallBack);
    }

    /**
     * Runs executeOnSuccess at once if the client is ready. Otherwise it runs only after setup,
     * whether started by this call or already under way, returns OK. On any other setup result,
     * onFailureCallBack is called as a script function with the debug message, e.g.
     * onFailure("msg"). A null callback means the failure is only logged.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess, String onFailureCallBack) {
        if (mBillingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            // A fresh listener per call, holding this call's action and failure callback;
            // disconnection is only logged, and since isReady is then false the next call starts a
            // new connection.
            final BillingClientStateListener listener = new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    LogD(TAG,"onBillingServiceDisconnected()");
                }

                @Override
                public void onBillingSetupFinished(@NotNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready.
                        LogD(TAG,"onBillingSetupFinished() response OK");
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
                        LogD(TAG,"onBillingSetupFinished() response BILLING_UNAVAILABLE:"+billingResult.getDebugMessage());
                        // The debug message goes into the script call as one quoted string
                        // argument to the named function.
                        if(onFailureCallBack!=null)
                            AppActivity.callJsFunction_fromOutside(onFailureCallBack+"(\""+billingResult.getDebugMessage()+"\")");
                    }
                    else{
                        LogD(TAG,"onBillingSetupFinished() error code: "+billingResult.getDebugMessage());
                        if(onFailureCallBack!=null)
                            AppActivity.callJsFunction_fromOutside(onFailureCallBack+"(\""+billingResult.getDebugMessage()+"\")");
                    }
                }
            };
            // The client refuses a second start while one is being set up, so only the first
            // waiter starts the connection, and every waiter gets its result.
            connectionWaiters.add(listener);
            if (connectionWaiters.size() == 1) {
                // Only the first waiter's listener hears disconnection, and it just logs.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        listener.onBillingServiceDisconnected();
                    }

                    @Override
                    public void onBillingSetupFinished(@NotNull BillingResult billingResult) {
                        // Copying and clearing before notifying means a waiter that calls
                        // startServiceConnectionIfNeeded again either runs at once if ready or
                        // starts a new setup with a fresh list, never adding to the list being
                        // iterated.
                        List<BillingClientStateListener> waiters = new ArrayList<>(connectionWaiters);
                        connectionWaiters.clear();
                        for (BillingClientStateListener waiter : waiters) {
                            waiter.onBillingSetupFinished(billingResult);
                        }
                    }
                });
            }
        }
    }

    /**
     * Takes product ids joined by "|"; the pipe is escaped because split takes a regex. Example:
     * "a|b" gives ids a and b. If the store finds both, ["a","b"] is encoded as standard base64
     * without line breaks and passed to requestProductsFinish. Query errors and setup failures are
     * only logged.
     */
    public void billInit(String p_productData) {
        LogD(TAG,"billInit");
        String []productIdStrs = p_productData.split("\\|");
        if(isSupportV5==true) {
            ProductDetailsResponseListener productDetailsResponseListener = (billingResult, productDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    List<String>productIdList=new ArrayList<>();
                    for (ProductDetails productDetails : productDetailsList) {
                        LogD(TAG,"billInit Found product: " + productDetails);
                        productIdList.add(productDetails.getProductId());
                    }
                    // JSONArray built from a collection yields a JSON array of the id strings, in
                    // store order.
                    JSONArray productJsonArr = new JSONArray(productIdList);
                    String skuStr = productJsonArr.toString();
                    LogD(TAG,"billInit skuStr: " + skuStr);
                    byte[] skuStr_bytes = skuStr.getBytes(StandardCharsets.UTF_8);
                    skuStr = Base64.encodeToString(skuStr_bytes, Base64.NO_WRAP);
                    AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.requestProductsFinish(\""+skuStr+"\")");

                } else {
                    LogD(TAG,"billInit error:" + billingResult.getDebugMessage());
                }
            };
            // Arrays.asList gives a fixed-size view over the split result; it is only read here.
            List<String> productIdList = Arrays.asList(productIdStrs);
            LogD(TAG,"isSupportV5 true billInit products:"+productIdList);
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIdList, productDetailsResponseListener, null);
        }
        else{
            SkuDetailsResponseListener skuDetailsResponseListener=(billingResult,skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    List<String>skuStrList=new ArrayList<>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        LogD(TAG,"billInit Found sku: " + skuDetails);
                        skuStrList.add(skuDetails.getSku());
                    }
                    JSONArray productJsonArr = new JSONArray(skuStrList);
                    String skuStr = productJsonArr.toString();
                    LogD(TAG,"billInit skuStr: " + skuStr);
                    byte[] skuStr_bytes = skuStr.getBytes(StandardCharsets.UTF_8);
                    skuStr = Base64.encodeToString(skuStr_bytes, Base64.NO_WRAP);
                    AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.requestProductsFinish(\""+skuStr+"\")");

                } else {
                    LogD(TAG,"billInit error:" + billingResult.getDebugMessage());
                }
            };
            List<String> productIdList = Arrays.asList(productIdStrs);
            LogD(TAG,"isSupportV5 false billInit skus:"+productIdList);
            querySkuDetailsAsync(BillingClient.ProductType.INAPP, productIdList, skuDetailsResponseListener, null);
        }
    }

    /**
     * Ends the connection held by mBillingClient.
     */
    public void destroy(){
        mBillingClient.endConnection();
    }
    /**
     * Looks up the single product id, then starts the purchase screen with the first result; the
     * outcome arrives in the constructor's purchase listener. A failed setup calls
     * GameCtr.selfPayCtr.onFailure with the debug message.
     */
    public void launchBillingFlow(String productId) {
        LogD(TAG,"launchBillingFlow");
        if(isSupportV5==true) {
            final ProductDetailsResponseListener productDetailsResponseListener = (billingResult, productDetailsList) -> {
                // An empty result is a failure: the flow cannot be built without a product.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()) {
                    // Only the first product becomes a ProductDetailsParams entry.
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    for (ProductDetails productDetails : productDetailsList) {
                        LogD(TAG, "launchBillingFlow Found product: " + productDetails);
                        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());
                        break;  // only the first product is used
                    }
                    // If the client dropped between query and launch, the connection is restarted
                    // with no follow-up action, so this attempt launches nothing and sends no
                    // script callback.
                    if (mBillingClient.isReady()) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setIsOfferPersonalized(false)
                                .build();
                        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                    } else {
                        startServiceConnectionIfNeeded(null, null);
                    }

                } else {
                    LogD(TAG, "launchBillingFlow onSkuDetailsResponse error:" + billingResult.getDebugMessage());
                    AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.onFailure(\"" + billingResult.getDebugMessage() + "\")");
                }
            };
            // A single-element mutable list holding the requested id.
            List<String> productIdList = new ArrayList<>();
            productIdList.add(productId);
            LogD(TAG, "isSupportV5 true launchBillingFlow products:" + productIdList);
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIdList, productDetailsResponseListener, "GameCtr.selfPayCtr.onFailure");
        }
        else{
            // Older path: takes the first SkuDetails and launches it, with the same reconnect-only
            // branch when the client is not ready.
            final SkuDetailsResponseListener skuDetailsResponseListener = (billingResult, skuDetailsList) -> {
                // An OK response with an empty list passes this check, but the loop then runs zero
                // times.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    BillingFlowParams billingFlowParams;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        LogD(TAG, "launchBillingFlow Found sku: " + skuDetails);
                        if (mBillingClient.isReady()) {
                            billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                        } else {
                            startServiceConnectionIfNeeded(null, null);
                        }
                        break;  // only the first sku is used
                    }


                } else {
                    LogD(TAG, "launchBillingFlow onSkuDetailsResponse error:" + billingResult.getDebugMessage());
                    AppActivity.callJsFunction_fromOutside("GameCtr.selfPayCtr.onFailure(\"" + billingResult.getDebugMessage() + "\")");
                }
            };
            List<String> productIdList = new ArrayList<>();
            productIdList.add(productId);
            LogD(TAG, "isSupportV5 false launchBillingFlow skus:" + productIdList);
            querySkuDetailsAsync(BillingClient.ProductType.INAPP, productIdList, skuDetailsResponseListener, "GameCtr.selfPayCtr.onFailure");
        }
    }

    /**
     * Records a sku the game has granted so the next processPurchases can consume its purchase; an
     * existing sku is left unchanged and keeps any saved token.
     */
    public void paidBillListUpdate(String skuStr) {
        LogD(TAG, "paidBillListUpdate str:" + skuStr);
        boolean match_paidBillList=false;
        for(PaidBill paidBill: paidBillList) {
            if(skuStr.equals(paidBill.sku)){
                match_paidBillList=true;
                break;
            }
        }
        if(match_paidBillList==false){
            LogD(TAG,"HANDLER_GOTO_BillPaid sku add:"+skuStr);
            PaidBill paidBill_tmp=new PaidBill();
            paidBill_tmp.sku=skuStr;
            paidBillList.add(paidBill_tmp);
        }
    }


    /**
     * getPurchaseStatus 1 only records purchased products, other values also hand over or consume;
     * only 3 reports back. Example: status 3, timeKey "k1", no pending products gives
     * "success_noOrder_k1" to rawMissOrderCheckReceive.
     */
    public void queryPurchasesAsync(int getPurchaseStatus,String timeKey) {
        LogD(TAG,"queryPurchasesAsync getPurchaseStatus:"+getPurchaseStatus +"  timeKey: "+timeKey);
        // Runs after the query returns; processPurchases runs first so the pending-product check
        // reflects this query.
        PurchasesResponseListener purchasesResponseListener = (billingResult, list) -> {
            String message;
            String state;
            if( billingResult!=null && (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )) {
                processPurchases(list, getPurchaseStatus);
                state="success";

                // The list is static and holds every recorded product not yet consumed, so earlier
                // unmatched purchases also count as "haveOrder".
                if(isempty_purchaseNeedProcessList()){
                    LogD(TAG,"queryPurchasesAsync purchaseNeedProcessList empty");
                    message="noOrder";
                }
                else{
                    LogD(TAG,"queryPurchasesAsync purchaseNeedProcessList empty not");
                    message="haveOrder";
                }
            } else {
                message=billingResult.getDebugMessage();
                state="fail";
            }
            // status 3 reports the check result back to the game
            if(getPurchaseStatus==3){
                // Parts are joined with "_", so a debug message or timeKey containing "_" will
                // shift the fields when split.
                String callBackStr=state+"_"+message+"_"+timeKey;
                LogD(TAG,"queryPurchasesAsync needResponse timeKey:"+timeKey+" state:"+state+" message:"+message);
                AppActivity.callJsFunction_fromOutside("GameCtr.PayCtr.rawMissOrderCheckReceive(\""+callBackStr+"\")");
            }

        };
        // Queries in-app products only; subscriptions are never requested, and setup failure is
        // only logged.
        startServiceConnectionIfNeeded(() -> {
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    purchasesResponseListener
            );
        },null);
    }
}

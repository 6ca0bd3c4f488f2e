/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK's PurchasingService. The store is not part
 * of this game: this one sells what the harness or a test put in its catalogue, answers on the main
 * thread like the real service, and answers "not paid" unless a test's own call set it paid.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    /**
     * This is fixed to true, whereas the real SDK sets it at run time by whether the app runs in
     * sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener sListener;
    private static final Map<String, Product> sCatalogue = new HashMap<String, Product>();
    private static final List<Receipt> sReceipts = new ArrayList<Receipt>();
    private static final List<String> sFulfilled = new ArrayList<String>();
    private static String sUserId = "standin-user";
    private static boolean sPaid = false;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user()));
            }
        });
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> found = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (sCatalogue.containsKey(sku)) {
                found.put(sku, sCatalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        answer(new Runnable() {
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
            }
        });
        return id;
    }

    /**
     * No purchase screen is shown: the outcome is decided at once, and an unowned SKU fails unless
     * setPaid(true) was called.
     */
    public static RequestId purchase(final String sku) {
        final RequestId id = new RequestId();
        Product product = sCatalogue.get(sku);
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (!sPaid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), false);
            sReceipts.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(id, status, receipt, user());
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    /**
     * All receipts of this user, in one page.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is ignored and every receipt is returned, whereas the real SDK with reset
        // false returns only changes since the last call.
        final RequestId id = new RequestId();
        final List<Receipt> receipts = new ArrayList<Receipt>(sReceipts);
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false));
            }
        });
        return id;
    }

    /**
     * This only records FULFILLED receipt ids. Nothing is reported to a store, and UNAVAILABLE is
     * dropped.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            sFulfilled.add(receiptId);
        }
    }

    // The harness's and the tests' side of the stand-in.

    public static void addProduct(Product product) {
        sCatalogue.put(product.getSku(), product);
    }

    public static void addReceipt(Receipt receipt) {
        sReceipts.add(receipt);
    }

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static List<String> getFulfilled() {
        return sFulfilled;
    }

    public static void reset() {
        sListener = null;
        sCatalogue.clear();
        sReceipts.clear();
        sFulfilled.clear();
        sPaid = false;
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : sReceipts) {
            if (receipt.getSku().equals(sku) && receipt.getProductType() != ProductType.CONSUMABLE && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    private static UserData user() {
        return new UserData(sUserId);
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

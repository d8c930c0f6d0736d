/*
 * Request body for the purchases call, giving a purchase's product id, order id and purchase
 * token; it has setters only and is written by Gson.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.google.gson.annotations.SerializedName;

public class PurchaseReceipt {

    @SerializedName("productId")
    private String productId;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    /**
     * A field that is never set stays null and is left out of the body by the adapter's default
     * Gson.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}

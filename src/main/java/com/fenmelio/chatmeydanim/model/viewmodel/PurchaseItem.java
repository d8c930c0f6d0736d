/*
 * Plain holder for a purchasable item's display values, with no logic.
 */
package com.fenmelio.chatmeydanim.model.viewmodel;

public class PurchaseItem {
    public String title;
    public String advantage;
    public String price;
    public int iconColor;
    public boolean isPopular;
}

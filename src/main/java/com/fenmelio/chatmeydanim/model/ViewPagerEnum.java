/*
 * Pairs each of the two pager pages, in declaration order, with a layout resource id returned by
 * getLayoutResId.
 */
package com.fenmelio.chatmeydanim.model;

import com.fenmelio.chatmeydanim.R;

public enum ViewPagerEnum {

    FIRST ( R.layout.view_pager1),
    SECOND( R.layout.view_pager2);

    private int mLayoutResId;

    ViewPagerEnum(int layoutResId) {  mLayoutResId = layoutResId;  }
    public int getLayoutResId() { return mLayoutResId; }
}

/*
 * Shows purchasable items as rows with a title, an advantage line, a price and a colored icon.
 * Each item's iconColor does two jobs: it colors the advantage text, and it is matched against
 * three color resources to choose the icon's background drawable. Taps on a row container reach
 * the listener set through setOnRecyclerViewClickListener, along with the position stored in the
 * container's tag.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.model.viewmodel.PurchaseItem;

import java.util.ArrayList;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.MyViewHolder> implements View.OnClickListener {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView purchaseTitle, purchaseAdvantage, purchasePrice;
        public ImageView purchaseIcon;
        public RelativeLayout container;

        public MyViewHolder(View view) {
            super(view);
            purchaseIcon=(ImageView)view.findViewById(R.id.item_purchase_icon);
            purchaseTitle=(TextView)view.findViewById(R.id.item_purchase_title);
            purchaseAdvantage=(TextView)view.findViewById(R.id.item_purchase_advantage);
            purchasePrice=(TextView)view.findViewById(R.id.item_purchase_price);
            container = (RelativeLayout) view.findViewById(R.id.purchase_list_container);
        }
    }


    private Context mContext;
    /**
     * Each element is one row; loadData reads every field from the element at the holder's layout
     * position.
     */
    private ArrayList<PurchaseItem> purchaseItems;
    OnViewClickListener mOnViewClickListener;

    public PurchaseAdapter( Context context, ArrayList<PurchaseItem> purchaseItems) {
        this.mContext = context;
        this.purchaseItems=purchaseItems;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_purchase, parent, false);
        MyViewHolder holder =  new MyViewHolder(itemView);

        // A single listener handles all rows; the position kept in the tag tells which item was
        // tapped.
        holder.container.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Set again on every bind, because a recycled holder may have shown a different position
        // before.
        holder.container.setTag(position);
        loadData(holder);
    }


    @Override
    public int getItemCount() {
        return purchaseItems.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.purchase_list_container:{
                // Unboxes the Integer tag; taps on other view ids do nothing.
                mOnViewClickListener.onContextClick(view, (int)view.getTag());
                break;
            }
        }
    }

    /**
     * Lets setBackground compile against the minimum SDK, while the runtime checks below pick the
     * older call on devices before Jelly Bean.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadData(MyViewHolder holder) {
        final int position = holder.getLayoutPosition();
        holder.purchaseTitle.setText(purchaseItems.get(position).title);
        holder.purchaseAdvantage.setText(purchaseItems.get(position).advantage);
        // iconColor is used as a resolved color int, the same kind of value getColor returns
        // below.
        holder.purchaseAdvantage.setTextColor(purchaseItems.get(position).iconColor);
        // The price's string form gets the literal suffix "TL" with no space, so a price of 25
        // shows as "25TL".
        holder.purchasePrice.setText(purchaseItems.get(position).price+"TL");
        // Exact int comparison with the resolved colors. If iconColor matches none of the three,
        // the background is not touched, and a recycled row keeps whatever background it had
        // before.
        if(purchaseItems.get(position).iconColor==mContext.getResources().getColor(R.color.cm_blue)) {
            // setBackground exists only from Jelly Bean on, so older devices use the deprecated
            // setBackgroundDrawable for the same drawable.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                holder.purchaseIcon.setBackgroundDrawable(ContextCompat.getDrawable(mContext,R.drawable.purchase_icon_blue_background));
            }
            else
                holder.purchaseIcon.setBackground(ContextCompat.getDrawable(mContext,R.drawable.purchase_icon_blue_background));
        }else if(purchaseItems.get(position).iconColor==mContext.getResources().getColor(R.color.cm_green)){
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                holder.purchaseIcon.setBackgroundDrawable(ContextCompat.getDrawable(mContext,R.drawable.purchase_icon_green_background));
            }
            else
                holder.purchaseIcon.setBackground(ContextCompat.getDrawable(mContext,R.drawable.purchase_icon_green_background));
        }else if(purchaseItems.get(position).iconColor==mContext.getResources().getColor(R.color.cm_orange)){
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                holder.purchaseIcon.setBackgroundDrawable(ContextCompat.getDrawable(mContext,R.drawable.purchase_icon_orange_background));
            }
            else
                holder.purchaseIcon.setBackground(ContextCompat.getDrawable(mContext,R.drawable.purchase_icon_orange_background));
        }
    }


    /**
     * Must be called before the first tap, since onClick calls the listener with no check.
     */
    public void setOnRecyclerViewClickListener(OnViewClickListener onRecyclerViewClickListener) {
        this.mOnViewClickListener = onRecyclerViewClickListener;
    }

    public interface OnViewClickListener {
        void onContextClick(View v, int position);
    }
}

/*
 * Shows countries as tappable rows, with the selected row's name in red and every other row's name
 * in white. A tap stores the row's position as the selection, rebinds all rows so they recolor,
 * and then reports the position to the registered listener.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.model.viewmodel.Country;

import java.util.List;

public class SelectCountryAdapter extends RecyclerView.Adapter<SelectCountryAdapter.MyViewHolder> implements
        View.OnClickListener {

    private Context mContext;
    private List<Country> countryList;
    /**
     * Defaults to 0, so the first country is highlighted before any tap.
     */
    int selectedPosition;

    OnViewClickListener mOnViewClickListener;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public LinearLayout container;

        public MyViewHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.text_country_name);
            container = (LinearLayout) view.findViewById(R.id.container_country_item);
        }
    }

    public SelectCountryAdapter(Context mContext, List<Country> countries) {
        this.mContext = mContext;
        this.countryList = countries;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_list, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        holder.container.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.container.setTag(position);
        loadData(holder);

        // Both branches set a color because a recycled holder keeps the color of the row it showed
        // before.
        if (position == selectedPosition)
            holder.name.setTextColor(mContext.getResources().getColor(R.color.cm_red));
        else
            holder.name.setTextColor(mContext.getResources().getColor(R.color.white));

    }

    @Override
    public int getItemCount() {
        return countryList.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.container_country_item) {
            selectedPosition = (int) v.getTag();
            // A full refresh also turns the previously selected row back to white; the listener is
            // called only after the selection is stored.
            notifyDataSetChanged();

            mOnViewClickListener.onContextClick(v, (int) v.getTag());
        }
    }

    private void loadData(MyViewHolder holder) {
        int position = holder.getLayoutPosition();
        final Country country = countryList.get(position);

        holder.name.setText(country.getName());

    }

    /**
     * interface for external call
     */
    public interface OnViewClickListener {
        public void onContextClick(View view, int position);
    }

    public void setOnRecyclerViewClickListener(OnViewClickListener onViewClickListener) {
        mOnViewClickListener = onViewClickListener;
    }
}

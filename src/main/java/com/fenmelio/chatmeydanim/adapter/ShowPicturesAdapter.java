/*
 * Shows a grid of pictures loaded from the "PublicUrl" field of custom objects and passes taps to
 * a listener through one of three callbacks. Each bind tags both the container and the delete
 * button with the row position. A container tap goes to onSetProfilePictureClick when the adapter
 * was built for album upload and to onContextClick otherwise, and a delete tap goes to
 * onRemoveClick. removeAt keeps the list and the RecyclerView in step after a picture is dropped.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.view.SquareImageView;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

public class ShowPicturesAdapter extends RecyclerView.Adapter<ShowPicturesAdapter.MyViewHolder> implements
        View.OnClickListener {

    private Context mContext;
    private ArrayList<QBCustomObject> pictureList;

    /**
     * When true, the delete button gets the remove icon; when false, it shows whatever image the
     * layout gives it.
     */
    private boolean isMyProfile;
    /**
     * Chooses which callback a container tap uses, and stays fixed for the adapter's lifetime.
     */
    private boolean isUploadFromAlbum;

    OnViewClickListener mOnViewClickListener;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView photo;
        public ImageView deletePhotoButton;

        public FrameLayout container;

        public MyViewHolder(View view) {
            super(view);

            photo = (SquareImageView) view.findViewById(R.id.show_pictures_image_view);
            deletePhotoButton = (ImageView) view.findViewById(R.id.delete_image_button);

            container = (FrameLayout) view.findViewById(R.id.show_pictures_list_container);
        }
    }

    public ShowPicturesAdapter(Context mContext, ArrayList<QBCustomObject> pictureList,
                               boolean isMyProfile, boolean isUploadFromAlbum) {
        this.mContext = mContext;
        this.pictureList = pictureList;
        this.isMyProfile = isMyProfile;
        this.isUploadFromAlbum = isUploadFromAlbum;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_pictures, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        holder.container.setOnClickListener(this);
        holder.deletePhotoButton.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.container.setTag(position);
        holder.deletePhotoButton.setTag(position);
        loadData(holder);
    }

    @Override
    public int getItemCount() {
        return pictureList.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_pictures_list_container:
                if (isUploadFromAlbum)
                    mOnViewClickListener.onSetProfilePictureClick(v, (int) v.getTag());
                else
                    mOnViewClickListener.onContextClick(v, (int) v.getTag());

                break;
        }

        // A separate switch on the same id; a given view can match at most one of the two cases.
        switch (v.getId()) {
            case R.id.delete_image_button:
                mOnViewClickListener.onRemoveClick(v, (int) v.getTag());
                break;
        }
    }

    private void loadData(MyViewHolder holder) {
        // Uses the adapter position, which during onBindViewHolder equals the position whose tags
        // were just set.
        int position = holder.getAdapterPosition();

        if (isMyProfile) {
            holder.deletePhotoButton.setImageResource(R.drawable.remove_img_icon);
        }

        Glide.with(mContext)
                .load(pictureList.get(position).getFields().get("PublicUrl"))
                .into(holder.photo);
    }

    public interface OnViewClickListener {
        public void onContextClick(View view, int position);
        public void onRemoveClick(View view, int position);
        public void onSetProfilePictureClick(View view, int position);
    }

    public void setOnRecyclerViewClickListener(OnViewClickListener onViewClickListener) {
        mOnViewClickListener = onViewClickListener;
    }

    public void removeAt(int position) {
        // Removes from the list passed to the constructor, so the caller's list shrinks as well.
        pictureList.remove(position);
        notifyItemRemoved(position);
        // Rebinds rows from the removed position onward so their tags match their new positions;
        // removing row 1 of 4 makes the old row 2 rebind with tag 1.
        notifyItemRangeChanged(position, pictureList.size());
    }
}

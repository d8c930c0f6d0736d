/*
 * Lists the people who viewed the user's profile, one row each with username, circular photo and
 * time of the view. Each bind reads the ProfileViewer at the holder's layout position and its
 * User. If UserStatusController says that user's picture is hidden, the profile image on the User
 * object is cleared, so the row falls back to a male or female default drawable; otherwise the
 * image is downloaded as a blob with a token header. Both kinds of image are drawn through Glide
 * as circular bitmaps. Taps on a row container reach the listener set with
 * setOnRecyclerViewClickListener, along with the position stored in the container's tag.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.UserStatusController;
import com.fenmelio.chatmeydanim.enums.Gender;
import com.fenmelio.chatmeydanim.model.cmapimodel.ProfileViewer;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.DateUtils;

import java.util.List;

public class ProfileViewedAdapter extends RecyclerView.Adapter<ProfileViewedAdapter.MyViewHolder> implements View.OnClickListener {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name,date;
        public ImageView photo;
        public RelativeLayout container;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.profile_viewed_item_name);
            photo = (ImageView) view.findViewById(R.id.profile_viewed_item_photo);
            container = (RelativeLayout) view.findViewById(R.id.profile_viewed_container);
            date = (TextView) view.findViewById(R.id.profile_viewed_item_time);
        }
    }


    private Context mContext;
    private List<ProfileViewer> userList;
    OnViewClickListener mOnViewClickListener;
    /**
     * Holds only the date string of the row bound most recently; every loadData call overwrites it
     * before using it.
     */
    private String activityDate;

    /**
     * The list is stored by reference, so getItemCount reflects the caller's current list.
     */
    public ProfileViewedAdapter( Context context, List<ProfileViewer> peoples) {
        this.mContext = context;
        this.userList = peoples;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_who_viewed, parent, false);


        MyViewHolder holder =  new MyViewHolder(itemView);

        // One listener, the adapter, serves every row; the row index comes from the tag set at
        // bind time.
        holder.container.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rewritten on each bind since holders are reused for different positions.
        holder.container.setTag(position);
        loadData(holder);
    }


    @Override
    public int getItemCount() {
        return userList.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.profile_viewed_container:{
                // The tag is an Integer unboxed by the cast; taps on any other view id are
                // ignored.
                mOnViewClickListener.onContextClick(view, (int)view.getTag());
                break;
            }
        }
    }

    private void loadData(MyViewHolder holder) {
        final int position = holder.getLayoutPosition();
        final User user = userList.get(position).getUser();
        activityDate=userList.get(position).getInteractionDate();
        holder.name.setText(user.getUsername());
        if (!UserStatusController.isShowUserProfilePicture(user)) {
            // Changes the User held in the list, so when this row is bound again it goes straight
            // to the default photo.
            user.setProfileImage(null);
        }
        if(user.getProfileImage()!=null){
            loadUrlGlide(user.getProfileImage(),holder);
        }
        else {
            // Cancels any Glide load still pending on this recycled ImageView, so a slow remote
            // image cannot land on top of the default picture.
            Glide.clear(holder.photo);
            // Only an exact match with FEMALE's name gets the female picture; any other gender
            // value, including an unknown one, gets the male one.
            if(user.getGender().equals(Gender.FEMALE.name())){
                loadDefaultPhoto(R.drawable.default_female_photo, holder);
            }else loadDefaultPhoto(R.drawable.default_male_photo,holder);
        }
        // The interaction date must be a decimal long in string form; Long.parseLong throws
        // NumberFormatException for anything else, including an empty string.
        holder.date.setText(DateUtils.longToMessageListHeaderDate(Long.parseLong(activityDate)));
    }


    private void loadDefaultPhoto(int id, final MyViewHolder holder){
        Glide.with(mContext)
                .load(id)
                .asBitmap()
                .into(new BitmapImageViewTarget(holder.photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.photo.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    private void loadUrlGlide(String id, final MyViewHolder holder) {
        // For example, id "abc" becomes QB_API_URL + "/blobs/abc/download.json", sent with the
        // current QB-Token value as a header.
        GlideUrl glideUrl = new GlideUrl(Const.QB_API_URL + "/blobs/"+ id +"/download.json",
                new LazyHeaders.Builder()
                        .addHeader("QB-Token", UserManager.QB_TOKEN)
                        .build());
        Glide.with(mContext)
                .load(glideUrl)
                .asBitmap()
                .into(new BitmapImageViewTarget(holder.photo) {
                    // Replaces Glide's default display so the downloaded bitmap is shown cropped
                    // to a circle.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.photo.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }


    public void setOnRecyclerViewClickListener(OnViewClickListener onRecyclerViewClickListener) {
        this.mOnViewClickListener = onRecyclerViewClickListener;
    }

    public interface OnViewClickListener {
        void onContextClick(View v, int position);
    }
}

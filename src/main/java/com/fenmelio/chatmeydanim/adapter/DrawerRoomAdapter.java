/*
 * Renders each user in a BaseAdapter list as a row with the username and a circular avatar.
 * getView reuses or inflates the row, sets the name, and then calls moderatePhoto, which may
 * replace the user's profileImage with a gender constant name before the avatar source is chosen.
 * The avatar then comes from one of two places: a bundled default drawable for the gender names,
 * or a blob downloaded through Glide with a QB-Token header. On both paths the bitmap is turned
 * into a circular drawable before it is shown.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.fenmelio.chatmeydanim.model.cmapimodel.User;

import java.util.List;

public class DrawerRoomAdapter extends BaseAdapter {

    /**
     * Caches the two child views, which are looked up once per inflated row, so a recycled row
     * skips findViewById.
     */
    static class ViewHolder{
        TextView name;
        ImageView photo;
    }

    private Context mContext;
    private List<User> userList;

    /**
     * The adapter keeps a reference to the caller's list, so changes to that list show on the next
     * getCount or getView.
     */
    public DrawerRoomAdapter(Context context, List<User> userList){
        mContext = context;
        this.userList = userList;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public User getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a user when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        // A new row is inflated only when there is no view to recycle, and its holder is stored as
        // the view tag; a recycled view hands back its holder through getTag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_room_people_list, null);
            holder.name = (TextView) convertView.findViewById(R.id.room_list_name_text_view);
            holder.photo = (ImageView) convertView.findViewById(R.id.room_list_profile_image_view);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = userList.get(position);
        holder.name.setText(user.getUsername());

        // Must run before the checks below, because it can rewrite profileImage so that a hidden
        // or missing picture falls into a default branch. It changes the User object held in
        // userList, so the rewrite remains for later calls.
        moderatePhoto(user);

        // profileImage holds either a Gender constant's name or a blob id for the download URL.
        if (user.getProfileImage().equals(Gender.MALE.name())){
            loadDefaultPhoto(R.drawable.default_male_photo, holder);

        } else if (user.getProfileImage().equals(Gender.FEMALE.name())){

            loadDefaultPhoto(R.drawable.default_female_photo, holder);
        } else {
            loadUrlGlide(user.getProfileImage(), holder);
        }

        return convertView;
    }

    // Replaces the profile image with the gender default when the user's picture must not be shown
    // or there is none
    private void moderatePhoto(User user) {
        // If the status controller hides the picture, or profileImage is null, the gender picks
        // the default. For example, gender "FEMALE" sets profileImage to "FEMALE", and every other
        // gender value sets it to "MALE".
        if (!UserStatusController.isShowUserProfilePicture(user) || user.getProfileImage() == null) {
            if (user.getGender().equals(Gender.FEMALE.name())) {
                user.setProfileImage(Gender.FEMALE.name());
            } else {
                user.setProfileImage(Gender.MALE.name());
            }
        }
    }

    /**
     * Loads the drawable resource as a bitmap. The overridden setResource swaps the plain bitmap
     * for a circular RoundedBitmapDrawable before it reaches the ImageView.
     */
    private void loadDefaultPhoto(int id, ViewHolder holder){

        Glide.with(mContext).load(id).asBitmap().into(new BitmapImageViewTarget(holder.photo) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.photo.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    private void loadUrlGlide(String id, final ViewHolder holder){

        // For an id "abc", the URL is QB_API_URL + "/blobs/abc/download.json". The header carries
        // the UserManager.QB_TOKEN value that is current when this method runs.
        GlideUrl glideUrl =
                new GlideUrl(Const.QB_API_URL + "/blobs/"+id+"/download.json",
                        new LazyHeaders.Builder()
                                .addHeader("QB-Token", UserManager.QB_TOKEN)
                                .build());
        Glide.with(mContext).load(glideUrl).asBitmap().into(new BitmapImageViewTarget(holder.photo) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.photo.setImageDrawable(circularBitmapDrawable);
            }
        });
    }
}

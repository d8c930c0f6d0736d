/*
 * Binds users to RecyclerView rows that show a username and a circular avatar, and reports taps on
 * a row's container to a registered listener. onCreateViewHolder inflates a row and makes the
 * adapter itself the container's click listener. onBindViewHolder stores the position in the
 * container's tag, and onClick reads it back for the listener. loadData chooses the avatar: a
 * non-null profileImage is downloaded as a blob with the QB-Token header and centre-cropped, and
 * otherwise a gender default drawable is shown.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.enums.Gender;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;

import java.util.List;

public class PeopleListAdapter extends RecyclerView.Adapter<PeopleListAdapter.MyViewHolder>
        implements View.OnClickListener{

    /**
     * Set only through setOnRecyclerViewClickListener. onClick calls it directly, so it must be
     * set before any row is tapped.
     */
    OnViewClickListener mOnViewClickListener;
    private Context mContext;
    private List<User> userList;

    public PeopleListAdapter(Context context, List<User> userList) {
        mContext = context;
        this.userList = userList;
    }

    /**
     * Looks up the name, photo, container and progress bar views once per inflated row, so binding
     * does no view lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        LinearLayout container;
        ImageView photo;
        ProgressBar loading;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.people_list_name_text_view);
            photo = (ImageView) view.findViewById(R.id.people_list_profile_image_view);
            container = (LinearLayout) view.findViewById(R.id.people_list_container);
            loading = (ProgressBar) view.findViewById(R.id.people_list_loading);
        }
    }

    @Override
    public PeopleListAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_people_list, viewGroup, false);

        PeopleListAdapter.MyViewHolder holder = new PeopleListAdapter.MyViewHolder(itemView);
        // This adapter is the one click listener for every row; rows are told apart only by the
        // tag set in onBindViewHolder.
        holder.container.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(PeopleListAdapter.MyViewHolder myViewHolder, int i) {
        // onClick casts this tag back to Integer and passes it on as the tapped position.
        myViewHolder.container.setTag(i);
        // loadData ignores i and reads the position from the holder itself.
        loadData(myViewHolder);
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    @Override
    public void onClick(final View v) {

        // Only the container id is handled, and taps from any other view are ignored.
        switch (v.getId()) {
            case R.id.people_list_container:
                mOnViewClickListener.onContextClick(v, (Integer)v.getTag());
                break;
            default:
                break;
        }
    }

    private void loadData(MyViewHolder holder) {

        int position = holder.getAdapterPosition();

        User user = userList.get(position);
        holder.name.setText(user.getUsername());

        // Any non-null profileImage is treated as a blob id. Gender constant names are not checked
        // here the way DrawerRoomAdapter checks them.
        if (user.getProfileImage() != null) {

            loadUrlGlide(user.getProfileImage(), holder);
        } else {

            // Hides the progress bar and cancels any Glide request still pending on this
            // ImageView, so a download started for the row's previous user cannot land here. The
            // download branch leaves the progress bar as it was.
            holder.loading.setVisibility(View.GONE);
            Glide.clear(holder.photo);

            // Gender "FEMALE" selects the female default, and every other value selects the male
            // one.
            if (user.getGender().equals(Gender.FEMALE.name())){
                loadDefaultPhoto(R.drawable.default_female_photo, holder);
            } else {

                loadDefaultPhoto(R.drawable.default_male_photo, holder);
            }
        }
    }

    /**
     * Loads the bundled drawable as a bitmap, and the overridden setResource shows it as a
     * circular RoundedBitmapDrawable.
     */
    private void loadDefaultPhoto(int id, PeopleListAdapter.MyViewHolder holder){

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

    private void loadUrlGlide(String id, final PeopleListAdapter.MyViewHolder holder){

        // For an id "abc", the URL is QB_API_URL + "/blobs/abc/download.json", with the current
        // UserManager.QB_TOKEN sent as the QB-Token header.
        GlideUrl glideUrl =
                new GlideUrl(Const.QB_API_URL + "/blobs/"+id+"/download.json",
                        new LazyHeaders.Builder()
                                .addHeader("QB-Token", UserManager.QB_TOKEN)
                                .build());

        // centerCrop runs before the circular clipping, so a non-square photo fills the circle
        // instead of being letterboxed.
        Glide.with(mContext)
                .load(glideUrl).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.photo) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.photo.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * Replaces any earlier listener; the adapter keeps only one.
     */
    public void setOnRecyclerViewClickListener(OnViewClickListener onRecyclerViewClickListener){
        mOnViewClickListener = onRecyclerViewClickListener;
    }

    public interface OnViewClickListener{

        /**
         * The position is the index stored in the container tag at bind time.
         */
        void onContextClick(View view, int position);
    }

}

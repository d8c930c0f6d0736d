/*
 * Turns a list of chat dialogs into RecyclerView rows, each showing the sender name, a circular
 * profile picture, an unread marker, a last-message preview and its time. Each bind reads the
 * Dialog at the holder's layout position. moderateProfilePhoto may rewrite that dialog's
 * profilePhotoId to a gender name, and that id then picks either a bundled default drawable or a
 * blob downloaded by Glide with a token header. When the last message is a call, its text is
 * parsed from JSON into a CallObject and shown as a colored phone icon plus a status string. Taps
 * on a row container reach the listener set through setOnRecyclerViewClickListener, which must be
 * set before the first tap, along with the position kept in the container's tag.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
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
import com.fenmelio.chatmeydanim.enums.UserInteractionActivityType;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.viewmodel.Dialog;
import com.fenmelio.chatmeydanim.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PersonelMessagesAdapter2 extends RecyclerView.Adapter<PersonelMessagesAdapter2.MyViewHolder> implements View.OnClickListener {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once here so that binding a recycled row only sets values and runs
         * no findViewById.
         */
        public TextView name, lastMessage, bannerView, date;
        public ImageView profile;
        public RelativeLayout container;

        public MyViewHolder(View view) {
            super(view);


            name = (TextView) view.findViewById(R.id.roomName);
            lastMessage = (TextView) view.findViewById(R.id.lastMessage);
            container = (RelativeLayout) view.findViewById(R.id.content);
            profile = (ImageView) view.findViewById(R.id.room_list_profile_photo_image_view);
            bannerView = (TextView) view.findViewById(R.id.red_banner);
            date = (TextView) view.findViewById(R.id.messages_item_time);
        }
    }


    private Context mContext;
    /**
     * One row per element; getItemCount and loadData both index into this list, and loadData
     * writes moderated photo ids back into its Dialog objects.
     */
    private List<Dialog> roomList;
    /**
     * May be null, in which case moderateProfilePhoto changes nothing and every dialog keeps its
     * own photo id.
     */
    private List<User> userList;
    OnViewClickListener mOnViewClickListener;

    /**
     * The lists are kept by reference, so the caller's later edits to them are what the adapter
     * reads on the next bind.
     */
    public PersonelMessagesAdapter2(Context context, List<Dialog> dialogs, List<User> userList) {
        this.mContext = context;
        this.roomList = dialogs;
        this.userList = userList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_personel_message, parent, false);


        MyViewHolder holder = new MyViewHolder(itemView);

        // The adapter is the single click listener for every row; which row was tapped is
        // recovered from the tag written in onBindViewHolder.
        holder.container.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The tag is rewritten on every bind because a holder moves between positions as rows are
        // recycled.
        holder.container.setTag(position);
        loadData(holder);
    }


    @Override
    public int getItemCount() {
        return roomList.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.content:
                // The tag holds a boxed Integer, unboxed by the cast; a view with any other id is
                // ignored.
                mOnViewClickListener.onContextClick(view, (int) view.getTag());
                break;
        }
    }

    private void loadData(MyViewHolder holder) {
        final int position = holder.getLayoutPosition();
        final Dialog dialog = roomList.get(position);
        final String photoId;
        // Runs before photoId is read, so a hidden picture has already been replaced by the MALE
        // or FEMALE name at this point.
        moderateProfilePhoto(dialog);
        photoId = dialog.profilePhotoId;
        holder.name.setText(dialog.senderName);
        moderateProfilePhoto(dialog);
        // With a null photo id no image request is made for this row, and its picture is cleared.
        if (photoId != null) {
            // A photo id equal to a gender name stands for "use the default picture" rather than a
            // blob id.
            if (photoId.equals(Gender.MALE.name())) {
                loadDefaultPhoto(R.drawable.default_male_photo, holder);
            } else if (photoId.equals(Gender.FEMALE.name())) {
                loadDefaultPhoto(R.drawable.default_female_photo, holder);
            } else
                loadUrlGlide(photoId, holder);
        } else {
            Glide.clear(holder.profile);
        }

        //Set unread message banner
        if (dialog.unReadMessageCount > 0)
            holder.bannerView.setVisibility(View.VISIBLE);
        else holder.bannerView.setVisibility(View.INVISIBLE);

        setLastMessage(holder, dialog);
        holder.date.setText(DateUtils.longToMessageListHeaderDate(dialog.lastMessageDateSent));
    }

    /**
     * Both branches set the drawable, gravity and text, because a recycled TextView would
     * otherwise keep the call icon or centering from an earlier row.
     */
    private void setLastMessage(MyViewHolder holder, Dialog dialog) {
        CallObject callObject;
        if (dialog.isLastMessageCall) {
            // Call messages carry a JSON body such as one with call_status and duration keys,
            // which Gson maps onto CallObject.
            callObject = parseString(dialog.lastMessage);
            Drawable drawable = prepareCallIcon(callObject);
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(
                    drawable, null, null, null);
            holder.lastMessage.setGravity(Gravity.CENTER);
            holder.lastMessage.setText(prepareCallText(dialog, callObject));
        } else {
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.lastMessage.setGravity(Gravity.TOP | Gravity.START);
            holder.lastMessage.setText(dialog.lastMessage);
        }
    }

    /**
     * Scans every user and acts on each whose external id equals the dialog's. If
     * UserStatusController says that user's picture is not to be shown, the dialog's photo id
     * becomes FEMALE's name when the gender string equals it and MALE's name for any other value.
     * The change is made on the Dialog inside roomList, so it stays in place for later binds.
     */
    private void moderateProfilePhoto(Dialog dialog) {
        if (userList != null) {
            for (User user : userList) {
                if (dialog.userExternalId.equals(user.getExternalId())) {
                    if (!UserStatusController.isShowUserProfilePicture(user)) {
                        dialog.profilePhotoId = null;
                        if (user.getGender().equals(Gender.FEMALE.name())) {
                            dialog.profilePhotoId = Gender.FEMALE.name();
                        } else dialog.profilePhotoId = Gender.MALE.name();
                    }
                }
            }
        }
    }

    /**
     * Loads a drawable resource through Glide as a bitmap, then wraps it in a circular
     * RoundedBitmapDrawable instead of setting the square bitmap on the view.
     */
    private void loadDefaultPhoto(int id, final MyViewHolder holder) {
        Glide.with(mContext)
                .load(id)
                .asBitmap()
                .into(new BitmapImageViewTarget(holder.profile) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.profile.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    private void loadUrlGlide(String id, final MyViewHolder holder) {
        // Builds the download address from the blob id, for example id "abc" gives QB_API_URL +
        // "/blobs/abc/download.json". The QB-Token header is read from UserManager at the moment
        // of the call, not when the adapter was created.
        GlideUrl glideUrl = new GlideUrl(Const.QB_API_URL + "/blobs/" + id + "/download.json",
                new LazyHeaders.Builder()
                        .addHeader("QB-Token", UserManager.QB_TOKEN)
                        .build());
        Glide.with(mContext)
                .load(glideUrl)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(holder.profile) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.profile.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }


    public void setOnRecyclerViewClickListener(OnViewClickListener onRecyclerViewClickListener) {
        this.mOnViewClickListener = onRecyclerViewClickListener;
    }

    public interface OnViewClickListener {
        void onContextClick(View v, int position);

        void onMessageButtonClick(View v, int position);
    }

    /**
     * Completed audio and video calls get the green icon; the two missed kinds and any unknown
     * status get the red one.
     */
    private Drawable prepareCallIcon(CallObject callObject) {
        if (callObject.callStatus.equals(UserInteractionActivityType.AUDIO_CALL.name())) {
            return ContextCompat.getDrawable(mContext, R.drawable.ic_phone_green);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_AUDIO_CALL.name())) {
            return ContextCompat.getDrawable(mContext, R.drawable.ic_phone_red);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.VIDEO_CALL.name())) {
            return ContextCompat.getDrawable(mContext, R.drawable.ic_phone_green);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_VIDEO_CALL.name())) {
            return ContextCompat.getDrawable(mContext, R.drawable.ic_phone_red);
        } else {
            return ContextCompat.getDrawable(mContext, R.drawable.ic_phone_red);
        }
    }

    private String prepareCallText(Dialog dialog, CallObject callObject) {
        String callText = null;
        // Compares as strings. A sender id of 42 becomes "42" and is matched against the current
        // user's external id, which tells calls this user placed from incoming ones.
        boolean isMe = String.valueOf(dialog.lastMessageSenderExternalId).equals(UserManager.getCMUser().getExternalId());
        if (callObject.callStatus.equals(UserInteractionActivityType.AUDIO_CALL.name())) {
            if (isMe)
                callText = mContext.getResources().getString(R.string.status_you_called);
            else
                callText = mContext.getResources().getString(R.string.status_opponent_called);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_AUDIO_CALL.name())) {
            // Missed calls show the same text whichever side placed the call.
            if (isMe)
                callText = mContext.getResources().getString(R.string.status_missed_call);
            else
                callText = mContext.getResources().getString(R.string.status_missed_call);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.VIDEO_CALL.name())) {
            if (isMe)
                callText = mContext.getResources().getString(R.string.status_you_called);
            else
                callText = mContext.getResources().getString(R.string.status_opponent_called);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_VIDEO_CALL.name())) {
            if (isMe)
                callText = mContext.getResources().getString(R.string.status_missed_call);
            else
                callText = mContext.getResources().getString(R.string.status_missed_call);
        }
        return callText;
    }

    private CallObject parseString(String message) {
        // A new Gson is built for every call message that gets bound.
        Gson gson = new Gson();
        CallObject callObject = gson.fromJson(message, CallObject.class);
        return callObject;
    }


    /**
     * Holds the fields read from a call message; Gson fills them by the serialized names below,
     * and a key absent from the JSON leaves its field null.
     */
    private class CallObject {

        @SerializedName("call_status")
        String callStatus;

        @SerializedName("duration")
        String duration;

    }
}

/*
 * Renders chat rows in a RecyclerView as call rows, the user's own messages, or other users'
 * messages. getItemViewType picks the row kind from the message flags. onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it. Clickable views store their position in a
 * tag and use this adapter as the listener. onClick then forwards each click by view id to the
 * OnViewClickListener the caller sets. Rows from others load a circular avatar, either a gender
 * default or a blob download, after moderatePhoto checks userList. Call rows parse the message
 * content as JSON to pick the text, duration and icon.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.fenmelio.chatmeydanim.enums.UserInteractionActivityType;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.viewmodel.Message;
import com.fenmelio.chatmeydanim.view.SwipeMenuLayout;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;

    /**
     * Holds the caller's list reference; add appends to it directly and calls no notify method, so
     * the caller must refresh the view.
     */
    private ArrayList<Message> list;
    /**
     * Searched by moderatePhoto to find the user whose id matches a message's userId.
     */
    private List<User> userList;

    /**
     * View type codes; they only need to be distinct, and getItemViewType returns only these
     * three.
     */
    private static final int ME = 1000;
    private static final int OTHER = 1001;
    private static final int CALL = 1002;

    public ChatAdapter(Context context, ArrayList<Message> list, List<User> userList) {
        this.context = context;
        this.list = list;
        this.userList = userList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a viewType outside the three codes, which getItemViewType never produces.
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case CALL:
                itemView = inflater.inflate(R.layout.item_message_call, parent, false);
                viewHolder = new MessageViewHolderCall(itemView);
                break;
            case OTHER:
                itemView = inflater.inflate(R.layout.item_message, parent, false);
                viewHolder = new MessageViewHolderOther(itemView);
                break;
            case ME:
                itemView = inflater.inflate(R.layout.item_message_me, parent, false);
                viewHolder = new MessageViewHolderMe(itemView);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = list.get(position);
        // The call flag is checked first, so a call sent by this user still uses the call layout,
        // not the own-message one.
        return message.isCallMessage ? CALL : message.isMe ? ME : OTHER;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case CALL:
                MessageViewHolderCall vhCall = (MessageViewHolderCall) viewHolder;
                // The position is stored as a tag on every bind because recycled holders may now
                // show a different row; onClick reads it back.
                vhCall.textCallDuration.setTag(position);
                vhCall.textCallDuration.setOnClickListener(this);
                loadDataFromCall(vhCall);
                break;

            case ME:
                MessageViewHolderMe vhMe = (MessageViewHolderMe) viewHolder;
                loadDataFromMe(vhMe);
                break;
            case OTHER:
                MessageViewHolderOther vhOther = (MessageViewHolderOther) viewHolder;

                // All three views share the adapter as listener; onClick tells them apart by view
                // id.
                vhOther.buttonMute.setOnClickListener(this);
                vhOther.buttonComplaint.setOnClickListener(this);
                vhOther.imagePhotoFrame.setOnClickListener(this);

                vhOther.buttonMute.setTag(position);
                vhOther.buttonComplaint.setTag(position);
                vhOther.imagePhotoFrame.setTag(position);

                loadDataFromOther(vhOther);
                break;
        }
    }

    private void loadDataFromOther(final MessageViewHolderOther holder) {

        // Reads the holder's layout position instead of the bind parameter to pick the message.
        int pos = holder.getLayoutPosition();
        Message message = list.get(pos);

        // Must run before the avatar choice below, because it may overwrite profileImage on the
        // list's Message, and that change persists for later binds.
        moderatePhoto(message);

        holder.textName.setText(message.userName);
        holder.textContent.setText(message.content);
        holder.textTime.setText(message.time);

        // profileImage holds either a gender marker or a blob id: "FEMALE" loads the female
        // default, "MALE" the male one, and any other value is downloaded as a blob.
        if (message.profileImage.equals(Gender.FEMALE.name())) {
            loadDefaultPhoto(R.drawable.default_female_photo, holder);
        } else if (message.profileImage.equals(Gender.MALE.name())) {
            loadDefaultPhoto(R.drawable.default_male_photo, holder);
        } else {
            loadUrlGlide(message.profileImage, holder);
        }

        // Rows from others are always made swipeable; the row's root view must be a
        // SwipeMenuLayout or the cast fails.
        setSwipeableItem(holder, true);

    }

    private void loadDefaultPhoto(int id, final MessageViewHolderOther holder) {
        // Decodes the drawable as a center-cropped bitmap, then wraps it in a circular
        // RoundedBitmapDrawable so the default avatar matches downloaded ones.
        Glide.with(context).load(id).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.imagePhoto) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.imagePhoto.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * For each user whose id matches and whose picture should be hidden, sets the female marker
     * when gender equals FEMALE and the male marker for any other gender. If no user matches,
     * profileImage stays unchanged.
     */
    private void moderatePhoto(Message message) {
        for (User user : userList) {
            if (user.getId() == message.userId) {
                if (!UserStatusController.isShowUserProfilePicture(user)) {
                    if (user.getGender().equals(Gender.FEMALE.name())) {
                        message.profileImage = Gender.FEMALE.name();
                    } else {
                        message.profileImage = Gender.MALE.name();
                    }
                }
            }
        }
    }

    private void loadUrlGlide(String id, final MessageViewHolderOther holder) {
        // Builds the blob download URL from the id, e.g. id 123 gives QB_API_URL +
        // "/blobs/123/download.json"; the token is read from UserManager.QB_TOKEN when this runs
        // and sent as a request header.
        GlideUrl glideUrl = new GlideUrl(Const.QB_API_URL + "/blobs/" + id + "/download.json",
                new LazyHeaders.Builder()
                        .addHeader("QB-Token", UserManager.QB_TOKEN)
                        .build());
        Glide.with(context).load(glideUrl).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.imagePhoto) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.imagePhoto.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    private void setSwipeableItem(MessageViewHolderOther holder, Boolean isSwipeable) {
        SwipeMenuLayout itemView = (SwipeMenuLayout) holder.itemView;
        itemView.setSwipeEnable(isSwipeable);
    }


    private void loadDataFromMe(MessageViewHolderMe holder) {
        int pos = holder.getLayoutPosition();
        Message message = list.get(pos);

        holder.textNameMe.setText(message.userName);
        holder.textContentMe.setText(message.content);
        holder.textTimeMe.setText(message.time);
    }

    private void loadDataFromCall(MessageViewHolderCall holder) {
        int pos = holder.getLayoutPosition();
        Message message = list.get(pos);

        // Gson gives null for null or empty content; in that case none of the call views below are
        // updated.
        CallObject callObject = parseString(message.content);

        if (callObject != null) {
            holder.textCallText.setText(prepareCallText(message, callObject));

            holder.textCallDuration.setText(prepareDuration(callObject));

            holder.imageCall.setImageDrawable(prepareCallIcon(callObject));

            holder.textCallTime.setText(message.time);
        }
    }

    /**
     * Completed audio or video calls show a duration, missed calls show the call-back string, and
     * any other status gives an empty string.
     */
    private String prepareDuration(CallObject callObject) {
        String result = "";

        if (callObject.callStatus.equals(UserInteractionActivityType.AUDIO_CALL.name()) ||
                callObject.callStatus.equals(UserInteractionActivityType.VIDEO_CALL.name())) {
            // Quote characters are stripped before parsing, so a duration of "\"75\"" becomes 75
            // seconds.
            result = intToMinuteFormat(callObject.duration.replace("\"", ""));
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_AUDIO_CALL.name()) ||
                callObject.callStatus.equals(UserInteractionActivityType.MISSED_VIDEO_CALL.name())) {

            result = context.getResources().getString(R.string.status_call_back);
        }
        return result;
    }

    /**
     * Splits the seconds into minutes and remainder, e.g. 75 becomes "01:15" and 3600 becomes
     * "60:00", since minutes are not capped; a non-numeric value throws NumberFormatException.
     */
    private String intToMinuteFormat(String seconds) {
        int secondsInt = Integer.valueOf(seconds);

        return String.format("%02d:%02d", secondsInt / 60, secondsInt % 60);
    }

    /**
     * Green for completed audio or video calls; red for missed calls and for any status not
     * listed.
     */
    private Drawable prepareCallIcon(CallObject callObject) {
        Drawable res;
        if (callObject.callStatus.equals(UserInteractionActivityType.AUDIO_CALL.name())) {
            res = ContextCompat.getDrawable(context, R.drawable.ic_phone_green);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_AUDIO_CALL.name())) {
            res = ContextCompat.getDrawable(context, R.drawable.ic_phone_red);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.VIDEO_CALL.name())) {
            res = ContextCompat.getDrawable(context, R.drawable.ic_phone_green);
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_VIDEO_CALL.name())) {
            res = ContextCompat.getDrawable(context, R.drawable.ic_phone_red);
        } else {
            res = ContextCompat.getDrawable(context, R.drawable.ic_phone_red);
        }
        return res;
    }

    /**
     * Direction matters only for completed calls; missed calls show the same text whichever side
     * called, and an unknown status returns null.
     */
    private String prepareCallText(Message message, CallObject callObject) {
        boolean isMe = message.isMe;

        String callText = null;

        if (callObject.callStatus.equals(UserInteractionActivityType.AUDIO_CALL.name())) {
            if (isMe) {
                callText = context.getResources().getString(R.string.status_you_called);
            } else {
                callText = context.getResources().getString(R.string.status_opponent_called);
            }
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_AUDIO_CALL.name())) {
            if (isMe) {
                callText = context.getResources().getString(R.string.status_missed_call);
            } else {
                callText = context.getResources().getString(R.string.status_missed_call);
            }
        } else if (callObject.callStatus.equals(UserInteractionActivityType.VIDEO_CALL.name())) {
            if (isMe) {
                callText = context.getResources().getString(R.string.status_you_called);
            } else {
                callText = context.getResources().getString(R.string.status_opponent_called);
            }
        } else if (callObject.callStatus.equals(UserInteractionActivityType.MISSED_VIDEO_CALL.name())) {
            if (isMe) {
                callText = context.getResources().getString(R.string.status_missed_call);
            } else {
                callText = context.getResources().getString(R.string.status_missed_call);
            }
        }

        return callText;
    }

    private CallObject parseString(String content) {
        Gson gson = new Gson();
        CallObject callObject = gson.fromJson(content, CallObject.class);

        return callObject;
    }

    /**
     * Appends to the shared list without notifying the RecyclerView.
     */
    public void add(Message message) {
        list.add(message);
    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero rows.
        return list != null && list.size() > 0 ? list.size() : 0;
    }


    public class MessageViewHolderMe extends RecyclerView.ViewHolder {

        TextView textNameMe;
        TextView textContentMe;
        TextView textTimeMe;

        public MessageViewHolderMe(View itemView) {
            super(itemView);

            textNameMe = (TextView) itemView.findViewById(R.id.message_item_name_me);
            textContentMe = (TextView) itemView.findViewById(R.id.message_item_content_me);
            textTimeMe = (TextView) itemView.findViewById(R.id.message_item_time_me);
        }
    }

    public class MessageViewHolderOther extends RecyclerView.ViewHolder {

        ImageView imagePhoto;
        TextView textName;
        TextView textContent;
        TextView textTime;
        Button buttonMute;
        Button buttonComplaint;
        FrameLayout imagePhotoFrame;

        public MessageViewHolderOther(View itemView) {
            super(itemView);

            imagePhoto = (ImageView) itemView.findViewById(R.id.message_item_photo);
            textName = (TextView) itemView.findViewById(R.id.message_item_name);
            textContent = (TextView) itemView.findViewById(R.id.message_item_content);
            textTime = (TextView) itemView.findViewById(R.id.message_item_time);
            buttonMute = (Button) itemView.findViewById(R.id.button_mute);
            buttonComplaint = (Button) itemView.findViewById(R.id.button_complaint);
            imagePhotoFrame = (FrameLayout) itemView.findViewById(R.id.message_item_photo_frame);
        }
    }

    public class MessageViewHolderCall extends RecyclerView.ViewHolder {

        ImageView imageCall;
        TextView textCallText;
        TextView textCallDuration;
        TextView textCallTime;

        public MessageViewHolderCall(View itemView) {
            super(itemView);

            imageCall = (ImageView) itemView.findViewById(R.id.message_item_call_icon);
            textCallText = (TextView) itemView.findViewById(R.id.message_item_call_name);
            textCallDuration = (TextView) itemView.findViewById(R.id.message_item_call_duration);
            textCallTime = (TextView) itemView.findViewById(R.id.message_item_call_time);

        }
    }


    /**
     * The tags are the Integer positions set in onBindViewHolder; a listener must be set through
     * setOnRecyclerViewClickListener before any click is handled.
     */
    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if (viewID == R.id.button_mute) {
            mOnViewClickListener.onMuteClicked(v, (Integer) v.getTag());
        }
        if (viewID == R.id.button_complaint) {
            mOnViewClickListener.onComplaintClicked(v, (Integer) v.getTag());
        }
        if (viewID == R.id.message_item_photo_frame) {
            mOnViewClickListener.onUserPictureClicked(v, (Integer) v.getTag());
        }
        if (viewID == R.id.message_item_call_duration) {
            mOnViewClickListener.onCallBackClicked(v, (Integer) v.getTag());
        }
    }

    /**
     * Each callback gets the clicked view and the row position read from its tag.
     */
    public interface OnViewClickListener {
        void onMuteClicked(View view, int position);

        void onComplaintClicked(View view, int position);

        void onUserPictureClicked(View view, int position);

        void onCallBackClicked(View view, int position);
    }

    OnViewClickListener mOnViewClickListener;

    public void setOnRecyclerViewClickListener(OnViewClickListener onRecyclerViewClickListener) {
        mOnViewClickListener = onRecyclerViewClickListener;
    }

    /**
     * Gson target for call message content, mapping the JSON keys call_status and duration;
     * duration stays a string and is quote-stripped before it is parsed.
     */
    private class CallObject {
        @SerializedName("call_status")
        String callStatus;

        @SerializedName("duration")
        String duration;
    }
}

/*
 * Binds a list of chat dialogs to rows that show a picture, a title and a count of matching custom
 * objects, and reports taps on a row to a registered listener. Each bind writes the row position
 * into the container's tag and fills the row in loadData. Group dialogs show their own name, while
 * other dialogs look up the opponent user through ChatService and may start an asynchronous
 * download of that user's picture. When the download finishes, the callback checks that the row
 * still holds the same position before Glide shows the saved file as a circular image.
 */
package com.fenmelio.chatmeydanim.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.chatcore.ChatService;
import com.fenmelio.chatmeydanim.util.StreamUtil;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RoomsListAdapter extends RecyclerView.Adapter<RoomsListAdapter.MyViewHolder> implements
        View.OnClickListener {

    private Context mContext;
    private List<QBDialog> roomList;

    /**
     * Records that carry a "RoomID" field; loadData counts how many of them match each dialog's id
     * and shows that count as the row's occupant number.
     */
    ArrayList<QBCustomObject> customObjects;

    OnViewClickListener mOnViewClickListener;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, occupantNumber;

        public RelativeLayout container;
        public ImageView profile;

        public MyViewHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.roomName);
            occupantNumber = (TextView) view.findViewById(R.id.occupant_number_textview);
            container = (RelativeLayout) view.findViewById(R.id.room_list_relative_layout);
            profile = (ImageView) view.findViewById(R.id.room_list_profile_photo_image_view);
        }
    }

    public RoomsListAdapter(Context mContext, List<QBDialog> roomList, ArrayList<QBCustomObject> customObjects) {
        this.mContext = mContext;
        this.roomList = roomList;
        this.customObjects = customObjects;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_list, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        holder.container.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The tag carries the position to onClick, which passes it to the listener; it is
        // rewritten on every bind because holders are reused for other rows.
        holder.container.setTag(position);
        loadData(holder);
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.room_list_relative_layout) {
            mOnViewClickListener.onContextClick(v, (int) v.getTag());
        }
    }

    private void loadData(MyViewHolder holder) {
        int position = holder.getLayoutPosition();
        final QBDialog room = roomList.get(position);

        String photourl = room.getPhoto();
        // A null photo clears any earlier Glide load, so a recycled row does not keep another
        // dialog's picture.
        if (photourl != null) {
            Glide.with(mContext)
                    .load(photourl)
                    .into(holder.profile);
        } else {
            Glide.clear(holder.profile);
        }

        QBDialog dialog = roomList.get(position);

        if (dialog.getType().equals(QBDialogType.PUBLIC_GROUP)) {
            holder.name.setText(dialog.getName());
        } else {
            // Non-group dialogs take their title and picture from the opponent user cached by
            // ChatService; if no user is found, the name text keeps whatever the recycled row last
            // showed.
            Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);

            QBUser user = ChatService.getInstance().getDialogsUsers().get(opponentID);

            if (user != null) {
                if (user.getFileId() != null) {
                    getUserProfilePicture(user.getFileId(), holder);
                }

                // With a login, the title is the login plus a colon, so "user1" shows "user1:";
                // only a null login falls back to the full name.
                holder.name.setText(user.getLogin() == null ? user.getFullName() : user.getLogin() + ":");
            }
        }

        // Linear scan over every record; for RoomID values A, B, A and a dialog with id A, the
        // counter ends at 2 and the row shows "2".
        int onlineUsersCounter = 0;
        for (int i = 0; i < customObjects.size(); i++) {
            if (dialog.getDialogId().equals(customObjects.get(i).getFields().get("RoomID").toString())) {
                onlineUsersCounter = onlineUsersCounter + 1;
            }
        }

        holder.occupantNumber.setText(String.valueOf(onlineUsersCounter));
    }

    /**
     * Receives taps on a row's container along with the position read from that view's tag.
     */
    public interface OnViewClickListener {
        public void onContextClick(View view, int position);
    }

    public void setOnRecyclerViewClickListener(OnViewClickListener onViewClickListener) {
        mOnViewClickListener = onViewClickListener;
    }

    public void getUserProfilePicture(int id, final MyViewHolder holder) {
        // Position when the request starts; onSuccess compares it because the download finishes
        // later and the holder may have been rebound by then.
        final int boundPosition = holder.getAdapterPosition();

        QBEntityCallbackImpl<InputStream> callback = new QBEntityCallbackImpl<InputStream>() {
            @Override
            public void onSuccess(InputStream in, Bundle params) {
                // A row rebound to another room meanwhile is left to that room's picture.
                if (holder.getAdapterPosition() != boundPosition) {
                    return;
                }
                try {
                    // The stream is written to a file that Glide then loads; an IOException prints
                    // its stack trace and leaves the row's picture unchanged.
                    File file = StreamUtil.stream2file(in);
                    loadUrlGlide(file, holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(List<String> errors) {

            }
        };

        QBProgressCallback progressCallback = new QBProgressCallback() {
            @Override
            public void onProgressUpdate(int progress) {

            }
        };

        QBContent.downloadFileTask(id, callback, progressCallback);
    }

    /**
     * Loads the file as a center-cropped bitmap and, instead of setting the bitmap directly, wraps
     * it in a circular RoundedBitmapDrawable before putting it on the row's image view.
     */
    private void loadUrlGlide(final File file, final MyViewHolder holder) {
        Glide.with(mContext)
                .load(file)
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
}

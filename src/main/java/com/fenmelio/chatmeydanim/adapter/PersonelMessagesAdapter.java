/*
 * Binds chat dialogs to RecyclerView rows that show a title, an avatar, an unread marker, the last
 * message and its date. Taps on a row's container go to a registered listener. onBindViewHolder
 * stores the position in the container tag, and loadData fills the row from roomList at the
 * holder's layout position. For any dialog that is not a public group, the name and avatar come
 * from the user map of the shared ChatService instance, so that map must already hold the other
 * participant for the name to appear.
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
import com.fenmelio.chatmeydanim.chatcore.ChatService;
import com.fenmelio.chatmeydanim.util.DateUtils;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;

import java.util.List;

public class PersonelMessagesAdapter extends RecyclerView.Adapter<PersonelMessagesAdapter.MyViewHolder>
        implements View.OnClickListener{

    /**
     * Set only through setOnRecyclerViewClickListener, and it must be set before a row is tapped.
     * onClick calls only its onContextClick method.
     */
    OnViewClickListener mOnViewClickListener;
    private Context mContext;
    private List<QBDialog> roomList;

    public PersonelMessagesAdapter(Context context, List<QBDialog> roomList) {
        mContext = context;
        this.roomList = roomList;
    }

    /**
     * Looks up the six child views once per inflated row, so binding only writes to them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView lastMessage;
        RelativeLayout container;
        ImageView profile;
        TextView bannerView;
        TextView date;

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

    @Override
    public PersonelMessagesAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_personel_message, viewGroup, false);

        PersonelMessagesAdapter.MyViewHolder holder = new PersonelMessagesAdapter.MyViewHolder(itemView);
        // This adapter handles the container click for every row, and the tag set in
        // onBindViewHolder tells the rows apart.
        holder.container.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(PersonelMessagesAdapter.MyViewHolder myViewHolder, int i) {
        // onClick reads this tag back as an Integer and passes it to the listener as the position.
        myViewHolder.container.setTag(i);
        loadData(myViewHolder);
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.content:
                // The Integer is unboxed when it is passed to onContextClick(int), so the tag must
                // be the Integer set during binding.
                Integer position = (Integer)v.getTag();
                mOnViewClickListener.onContextClick(v, position);
                break;
            default:
                break;
        }
    }

    private void loadData(MyViewHolder holder) {
        // Reads the position from the holder as it is currently laid out, rather than from the
        // bind argument.
        int position = holder.getLayoutPosition();

        QBDialog qbRoom = roomList.get(position);

        // The dialog photo is loaded as a plain URL, with no QB-Token header and no circular
        // clipping. A null photo clears the recycled picture.
        String photourl = qbRoom.getPhoto();
        if (photourl != null) {
            Glide.with(mContext)
                    .load(photourl)
                    .into(holder.profile);
        } else {
            Glide.clear(holder.profile);
        }

        // Any positive unread count shows the banner. INVISIBLE hides it but keeps its layout
        // space, unlike GONE, so the row layout does not shift.
        if (qbRoom.getUnreadMessageCount() > 0) {
            holder.bannerView.setVisibility(View.VISIBLE);
        } else {
            holder.bannerView.setVisibility(View.INVISIBLE);
        }

        // This is the same element as qbRoom, fetched a second time by the same position.
        QBDialog dialog = roomList.get(position);

        // Public groups show their name. Other dialogs look up the other participant in
        // ChatService's user map and show that user's login and blob as the avatar.
        if(dialog.getType().equals(QBDialogType.PUBLIC_GROUP)){
            holder.name.setText(dialog.getName());
        } else {
            // Works only if getDialogsUsers already maps the opponent id to a QBUser; a missing
            // entry gives null.
            Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);
            QBUser user = ChatService.getInstance().getDialogsUsers().get(opponentID);
            // With no user found, the name is set to null, which a TextView shows as empty text.
            holder.name.setText(user != null ? user.getLogin() : null);
            // This request targets the same ImageView as the dialog-photo load above and replaces
            // it. Without a file id, the dialog photo (or the cleared view) stays.
            if (user != null && user.getFileId() != null) {
                loadUrlGlide(user.getFileId(), holder);
            }
        }

        holder.lastMessage.setText(qbRoom.getLastMessage());
        // The last message's send time, a long timestamp, is turned into the row's date label by
        // DateUtils.
        holder.date.setText(DateUtils.longToMessageListHeaderDate(qbRoom.getLastMessageDateSent()));
    }

    private void loadUrlGlide(int id, final PersonelMessagesAdapter.MyViewHolder holder){

        // The int id is turned into text, so 42 gives QB_API_URL + "/blobs/42/download.json", with
        // the current UserManager.QB_TOKEN as the header. Unlike PeopleListAdapter, there is no
        // centerCrop before the circular clipping.
        GlideUrl glideUrl =
                new GlideUrl(Const.QB_API_URL + "/blobs/"+String.valueOf(id)+"/download.json",
                        new LazyHeaders.Builder()
                                .addHeader("QB-Token", UserManager.QB_TOKEN)
                                .build());
        Glide.with(mContext).load(glideUrl).asBitmap().into(new BitmapImageViewTarget(holder.profile) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                holder.profile.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * Replaces any earlier listener; the adapter keeps only one.
     */
    public void setOnRecyclerViewClickListener(OnViewClickListener onRecyclerViewClickListener){
        mOnViewClickListener = onRecyclerViewClickListener;
    }

    /**
     * Both callbacks receive the row position; this adapter calls only onContextClick.
     */
    public interface OnViewClickListener{

        void onMessageButtonClick(View view, int position);
        void onContextClick(View view, int position);
    }

}

/*
 * One test opens three screens once home has both sessions: the likes screen with no fans, the
 * alternate country screen and the private messages list. The country screen is started with an
 * empty User request and must pass it on to gender with the country filled in. For messages, two
 * peers first send private messages to the signed-in user. The list must then load without a
 * toast, a reused row must drop its earlier picture, and a refresh under an expired QuickBlox
 * token must toast and stop the spinner.
 */
package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.LikesMeActivity;
import com.fenmelio.chatmeydanim.activity.PersonelMessagesActivity;
import com.fenmelio.chatmeydanim.activity.SelectCountryActivity;
import com.fenmelio.chatmeydanim.activity.SelectGenderActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.quickblox.core.QBHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The likes screen, the alternate country screen and the private messages screen open. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void likesMeCountryAndPersonelMessagesOpenWhenStarted() {
        HomePeopleTest.openHome(HomePeopleTest.newCountry());

        LikesMeActivity likes = Robolectric.buildActivity(LikesMeActivity.class).setup().get();
        String noLikes = ((TextView) likes.findViewById(R.id.no_likes_textview)).getText().toString();
        // Only the opening of the message is checked.
        assertTrue(noLikes, noLikes.startsWith("Sorry, you dont have any fans"));

        // The language's country is checked; choosing goes on to gender with it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCountryActivity.class);
        intent.putExtra(Const.TAG_USER_REQUEST, new User());
        SelectCountryActivity country = Robolectric.buildActivity(SelectCountryActivity.class, intent).setup().get();
        assertEquals(R.id.england_button, ((RadioGroup) country.findViewById(R.id.radio_group_country)).getCheckedRadioButtonId());
        country.findViewById(R.id.choose_country_textview).performClick();
        Intent next = shadowOf(country).getNextStartedActivity();
        assertEquals(SelectGenderActivity.class.getName(), next.getComponent().getClassName());
        // The choice reaches gender inside the same User extra, its country set to EN.
        assertEquals("EN", ((User) next.getSerializableExtra(Const.TAG_USER_REQUEST)).getCountry());

        // The private dialogs load: the spinner goes, no error is shown and the peer is listed.
        Peer peer = new Peer("US", "FEMALE", "REAL");
        // Only this peer gets a photo, so its row has a picture to load and the plain peer's row
        // has none.
        peer.photo();
        peer.sendPrivate(UserManager.QB_USER.getId(), "hello");
        Peer plain = new Peer("US", "MALE", "REAL");
        plain.sendPrivate(UserManager.QB_USER.getId(), "plain");
        // Toasts from earlier steps are cleared, so the null check below sees only this screen's.
        ShadowToast.reset();
        PersonelMessagesActivity messages = Robolectric.buildActivity(PersonelMessagesActivity.class).setup().get();
        View progress = messages.findViewById(R.id.personel_messages_list_progress);
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertNull(ShadowToast.getTextOfLatestToast());
        RecyclerView list = messages.findViewById(R.id.personel_messages_list_recycler_view);
        assertTrue(ChatTest.shown(list).contains(peer.login));

        // A row reused for another dialog, as scrolling does, loses the earlier picture.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A holder created outside the list and bound by hand stands in for a recycled row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        ImageView photo = holder.itemView.findViewById(R.id.room_list_profile_photo_image_view);
        // Bound first to the peer's position, the holder loads that peer's picture into its image
        // view.
        adapter.bindViewHolder(holder, list.getChildAdapterPosition(ChatTest.row(list, peer.login)));
        TestSupport.waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);
        adapter.bindViewHolder(holder, list.getChildAdapterPosition(ChatTest.row(list, plain.login)));
        // Rebinding to the plain peer's position must clear the drawable; a null shows the earlier
        // picture was not left behind.
        assertNull(photo.getDrawable());

        // A refresh that fails is told and stops its spinner.
        QBHttp.setToken("expired");
        SwipeRefreshLayout swipe = messages.findViewById(R.id.personel_messages_list_swipe_refresh_layout);
        TestSupport.pullToRefresh(swipe);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Not refreshing shows the failure path stopped the spinner as well as showing the toast.
        assertFalse(swipe.isRefreshing());
    }
}

package com.fenmelio.chatmeydanim;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.google.gson.JsonObject;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rooms tab of home: local and global rooms with online counts, switch, tap. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    @Test
    public void roomsTabShowsCountsSwitchesAndOpensTheRoom() {
        String localRoom = TestSupport.server().chat.publicRoomIds("EN").get(0);
        String globalRoom = TestSupport.server().chat.publicRoomIds("UN").get(1);
        Peer peer = new Peer("US", "FEMALE", "REAL");
        // Records of other tests stay on the server: counts are those before plus the new ones.
        int localCount = count(peer, localRoom) + 1;
        int globalCount = count(peer, globalRoom) + 2;
        online(peer, localRoom);
        online(peer, globalRoom);
        online(new Peer("US", "MALE", "REAL"), globalRoom);

        // The signed-in user's language (EN) picks the local rooms.
        HomeActivity home = PicturesTest.signIn(new Peer("US", "MALE", "REAL"));
        // The rooms tab's view exists once home has built its tabs.
        TestSupport.waitFor(() -> rooms(home) != null && rooms(home).getAdapter() != null);
        RecyclerView list = rooms(home);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chat Room " + localCount, row(list, 0));
        assertTrue(row(list, 1).startsWith("Friends Lounge "));

        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        View global = menu.findItem(R.id.action_tab_global).getActionView();
        assertTrue(menu.findItem(R.id.action_tab_global).isVisible());
        // The switch does nothing until the global list has loaded: tapped again until it shows.
        TestSupport.waitFor(() -> {
            global.performClick();
            return row(list, 0).startsWith("Global Chat ");
        });
        assertEquals("World Lounge " + globalCount, row(list, 1));
        assertTrue(global.isSelected());
        assertFalse(menu.findItem(R.id.action_tab_local).getActionView().isSelected());

        list.getChildAt(1).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(globalRoom, ((QBDialog) chat.getSerializableExtra("dialog")).getDialogId());
        List<String> online = chat.getStringArrayListExtra("online_user_external_ids");
        assertEquals(globalCount, online.size());
        assertTrue(online.contains(String.valueOf(peer.qbId)));

        // A refresh whose room ids can't be had is told and stops its spinner.
        UserManager.CM_TOKEN = "stale-token";
        SwipeRefreshLayout swipe = home.findViewById(R.id.room_list_swipe_refresh_layout);
        TestSupport.pullToRefresh(swipe);
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        assertEquals(home.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
    }

    /** Left while a refresh is on its way, the rooms tab takes the refresh's failure quietly. */
    @Test
    public void roomsRefreshFailingAfterTheScreenIsLeftIsNoTrouble() {
        TestSupport.signUpGuest("EN", "US");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitFor(() -> rooms(home.get()) != null && rooms(home.get()).getAdapter() != null);
        QBHttp.setToken("expired");
        TestSupport.pullToRefresh(home.get().findViewById(R.id.room_list_swipe_refresh_layout));
        home.pause().stop().destroy();
        long answered = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > answered);
    }

    private static RecyclerView rooms(HomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.room_list_recycler_view);
    }

    private static void online(Peer peer, String roomId) {
        JsonObject record = new JsonObject();
        record.addProperty("RoomID", roomId);
        peer.qb("POST", "/data/OnlineUsers.json", record);
    }

    private static int count(Peer peer, String roomId) {
        return peer.qb("GET", "/data/OnlineUsers.json?RoomID=" + roomId, null).getAsJsonObject()
                .getAsJsonArray("items").size();
    }

    /** The room name and the online count a row shows. */
    private static String row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.roomName)).getText() + " "
                + ((TextView) row.findViewById(R.id.occupant_number_textview)).getText();
    }
}

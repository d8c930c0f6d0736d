/*
 * Robolectric tests drive the app's screens against TestSupport's server while a Peer acts as the
 * other chat user, covering room chat, the home screen's messages tab, private chat, call entry
 * points and the balance rule. A test signs in through App.signIn, which starts HomeActivity, runs
 * the IncomeCallListenerService that Robolectric only records, and waits for chat login. Every
 * screen opened through App.start is kept, so tearDown's close can destroy them newest first.
 * Helpers drive the UI: send taps the input with real touch events and types only when the
 * keyboard opens, shown and row lay a list out tall so every row can be read, and received and
 * complaint search the peer's inbox and the server's stored complaints. Checks on server or peer
 * data wait with TestSupport.waitFor rather than asserting at once.
 */
package com.fenmelio.chatmeydanim;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.activity.ChatActivity;
import com.fenmelio.chatmeydanim.activity.HomeActivity;
import com.fenmelio.chatmeydanim.activity.ProfileDetailActivity;
import com.fenmelio.chatmeydanim.activity.PurchaseActivity2;
import com.fenmelio.chatmeydanim.activity.CallActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.service.IncomeCallListenerService;
import com.fenmelio.chatmeydanim.util.DateUtils;
import com.google.gson.JsonObject;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Room chat, the messages tab and private chat, with a Peer on the other side. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The second public room id for "EN"; openRoom clicks the second row of the rooms list, so
     * both indexes must stay in step.
     */
    private final String room = TestSupport.server().chat.publicRoomIds("EN").get(1);
    /**
     * JUnit builds a new instance for each test, so each test gets its own peer.
     */
    private final Peer peer = new Peer("US", "FEMALE", "REAL");
    private App app;

    @After
    public void tearDown() {
        // Stays null in tests that never sign in, such as the date test.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void roomChatJoinsShowsHistoryDrawerAndMessagesOnce() {
        String before = "earlier " + UUID.randomUUID();
        // A registered user with no picture yet is in the room too: the default one is shown.
        Peer noPicture = new Peer("US", "MALE", "REAL");
        noPicture.chatLogin();
        noPicture.enterRoom(room);
        // The peer writes before the app user signs in, so `before` reaches the app as room
        // history.
        ChatActivity chat = openRoom(before);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        TestSupport.waitFor(() -> shown(list).contains(before));
        assertTrue(shown(list).contains(peer.login));
        // Queries the server's OnlineUsers data as the peer until exactly one item matches this
        // room and the app user's id.
        TestSupport.waitFor(() -> peer.qb("GET", "/data/OnlineUsers.json?RoomID=" + room + "&user_id=" + app.qbId, null)
                .getAsJsonObject().getAsJsonArray("items").size() == 1);

        // The online-users drawer: the room's users but me; a tap opens the profile.
        GridView drawer = chat.findViewById(R.id.drawer_grid_room);
        int index = -1;
        // Each cell is built fresh with no convertView; every cell is checked for my own name, and
        // the position of the peer's cell is kept.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View cell = drawer.getAdapter().getView(i, null, drawer);
            String name = TestSupport.screenText(cell).trim();
            assertFalse(name.equals(app.me.getUsername()));
            index = name.equals(peer.login) ? i : index;
        }
        // Position and id are both the peer's index; the click must start the profile screen
        // carrying the peer's User.
        drawer.performItemClick(null, index, index);
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(peer.cmId, ((User) profile.getSerializableExtra(Const.TAG_USER)).getId());

        String mine = "mine " + UUID.randomUUID();
        send(chat, mine);
        TestSupport.waitFor(() -> shown(list).contains(mine));
        TestSupport.waitFor(() -> received(peer, mine) != null);
        String reply = "reply " + UUID.randomUUID();
        peer.sendRoom(room, reply);
        TestSupport.waitFor(() -> shown(list).contains(reply));
        // Counts occurrences of mine: split with limit -1 keeps trailing empty parts, so n matches
        // give n+1 parts, e.g. "a mine b mine" splits into 3 parts for 2 matches; the text must
        // appear exactly once.
        assertEquals(1, shown(list).split(mine, -1).length - 1);
    }

    @Test
    public void roomChatComplainOpenProfileAndMute() {
        String rude = "rude " + UUID.randomUUID();
        // No first message, so the rude text arrives live, after the history.
        ChatActivity chat = openRoom(null);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        peer.sendRoom(room, rude);
        TestSupport.waitFor(() -> shown(list).contains(rude));

        row(list, rude).findViewById(R.id.button_complaint).performClick();
        // Confirms the complaint dialog; the complaint is then found on the server by the
        // message's text suffix.
        yes();
        TestSupport.waitFor(() -> complaint(rude) != null);
        // targetUserId holds the peer's QuickBlox id as a string, while userId holds my CM id as a
        // number.
        assertEquals(String.valueOf(peer.qbId), complaint(rude).get("targetUserId").getAsString());
        assertEquals(app.me.getId(), complaint(rude).get("userId").getAsLong());

        row(list, rude).findViewById(R.id.message_item_photo_frame).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(peer.cmId), profile.getStringExtra(Const.TAG_ID_USER));

        row(list, rude).findViewById(R.id.button_mute).performClick();
        // Muting hides the peer's row at once, with no wait.
        assertFalse(shown(list).contains(rude));
        String muted = "muted " + UUID.randomUUID();
        peer.sendRoom(room, muted);
        // Sent after the muted message, so once it shows, the muted one has had time to arrive and
        // must still be hidden.
        String mine = "mine " + UUID.randomUUID();
        send(chat, mine);
        TestSupport.waitFor(() -> shown(list).contains(mine));
        assertFalse(shown(list).contains(muted));
    }

    @Test
    public void messagesTabRefreshesOnPrivateMessageAndOpensTheChat() {
        app = App.signIn(600);
        RecyclerView list = messagesTab(app);
        // The empty-screen background shows while the tab has no dialog.
        TestSupport.waitFor(() -> app.home.findViewById(R.id.empty_screen_background).getVisibility() == View.VISIBLE);

        peer.sendPrivate(app.qbId, "hello there");
        TestSupport.waitFor(() -> shown(list).contains("hello there"));
        assertEquals(View.VISIBLE, app.home.findViewById(R.id.personel_messages_list_swipe_refresh_layout).getVisibility());
        assertEquals(View.GONE, app.home.findViewById(R.id.empty_screen_background).getVisibility());
        // The red banner is visible on the row of a new message and turns invisible once the row
        // is opened.
        assertEquals(View.VISIBLE, row(list, peer.login).findViewById(R.id.red_banner).getVisibility());
        // A message whose body is this call-status JSON must be listed as the missed-call string.
        peer.sendPrivate(app.qbId, "{\"call_status\":\"MISSED_AUDIO_CALL\",\"duration\":\"0\"}");
        TestSupport.waitFor(() -> shown(list).contains(app.home.getString(R.string.status_missed_call)));

        row(list, peer.login).performClick();
        assertEquals(View.INVISIBLE, row(list, peer.login).findViewById(R.id.red_banner).getVisibility());
        Intent intent = shadowOf(app.home).getNextStartedActivity();
        // The dialog, the user name and the QuickBlox id reach ChatActivity as extras.
        assertTrue(((QBDialog) intent.getSerializableExtra(ChatActivity.EXTRA_DIALOG)).getOccupants().contains(peer.qbId));
        assertEquals(peer.login, intent.getStringExtra(ChatActivity.EXTRA_USER_NAME));
        assertEquals(String.valueOf(peer.qbId), intent.getStringExtra(ChatActivity.EXTRA_USER_EXTERNALID));
    }

    @Test
    public void privateChatHistorySendReceiveAndCallMenu() {
        app = App.signIn(600);
        peer.chatLogin();
        ChatActivity chat = openPrivateChat(app, peer, "earlier");
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        TestSupport.waitFor(() -> shown(list).contains("earlier"));
        assertEquals(peer.login, chat.getSupportActionBar().getTitle().toString());

        send(chat, "mine");
        // My own message shows at once, without waiting for the peer to get it.
        assertTrue(shown(list).contains("mine"));
        TestSupport.waitFor(() -> received(peer, "mine") != null);
        peer.sendPrivate(app.qbId, "reply");
        RecyclerView tab = messagesTab(app);
        // The same reply must reach both the open chat and the messages tab.
        TestSupport.waitFor(() -> shown(list).contains("reply") && shown(tab).contains("reply"));

        // (The audio call from the menu is CallTest's way in.)
        shadowOf(chat).clickMenuItem(R.id.action_video_call);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // CallActivity gets the video type and the peer as the first opponent.
        assertEquals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO, call.getSerializableExtra("call_type"));
        assertEquals(peer.qbId, ((List<?>) call.getSerializableExtra("opponents_list")).get(0));

        // Prepared again, as when it is shown, the menu holds its items once.
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        int items = menu.size();
        chat.onPrepareOptionsMenu(menu);
        assertEquals(items, menu.size());

        // Offline, a message is not lost: the user is told and the text stays in the input.
        QBChatService.getInstance().logout();
        send(chat, "offline");
        assertEquals(chat.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertEquals("offline", ((EditText) chat.findViewById(R.id.messageEdit)).getText().toString());
    }

    /** The call rules read the opponent's settings, even when the history holds only my messages. */
    @Test
    public void privateCallFollowsTheOpponentsRulesWhenOnlyIHaveWritten() {
        app = App.signIn(600);
        peer.chatLogin();
        JsonObject config = new JsonObject();
        config.addProperty("isWantReceiveVideoCall", false);
        // The peer's stored CM user gets a config refusing video calls, which the app must read
        // from the opponent.
        TestSupport.server().cm.users.get(peer.cmId).add("config", config);
        ProfileDetailActivity profile = app.start(new Intent().putExtra(Const.TAG_ID_USER, String.valueOf(peer.cmId)),
                ProfileDetailActivity.class);
        TestSupport.waitFor(() -> TestSupport.screenText(profile.findViewById(R.id.user_name_textview)).contains(peer.login));
        profile.findViewById(R.id.send_message_button).performClick();
        // A one-element array lets the lambda store the started intent, since a lambda may only
        // capture effectively final locals.
        Intent[] toChat = new Intent[1];
        TestSupport.waitFor(() -> (toChat[0] = shadowOf(profile).getNextStartedActivity()) != null);
        // A first chat screen sends the only message; a copy of the same intent then opens a
        // second one whose history holds only my message.
        send(app.start(new Intent(toChat[0]), ChatActivity.class), "only mine");
        TestSupport.waitFor(() -> received(peer, "only mine") != null);

        ChatActivity chat = app.start(new Intent(toChat[0]), ChatActivity.class);
        TestSupport.waitFor(() -> shown(chat.findViewById(R.id.chat_recycler)).contains("only mine"));
        shadowOf(chat).clickMenuItem(R.id.action_video_call);
        // The opponent's setting refuses the call: a toast shows and no CallActivity starts.
        TestSupport.waitFor(() -> chat.getString(R.string.core_video_call_not_wanted).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    /** Rows and dialogs stay paired when the CM users of a new dialog can't be looked up. */
    @Test
    public void messagesTabListsANewDialogEvenWhenItsUserCannotBeLookedUp() {
        app = App.signIn(600);
        RecyclerView list = messagesTab(app);
        peer.sendPrivate(app.qbId, "first");
        TestSupport.waitFor(() -> shown(list).contains(peer.login));
        // With this token, CM user lookups for the next new dialog fail, yet its row must still
        // open that dialog.
        UserManager.CM_TOKEN = "stale-token";
        Peer other = new Peer("US", "MALE", "REAL");
        other.sendPrivate(app.qbId, "second");
        TestSupport.waitFor(() -> shown(list).contains("second"));
        row(list, "second").performClick();
        Intent intent = shadowOf(app.home).getNextStartedActivity();
        assertTrue(((QBDialog) intent.getSerializableExtra(ChatActivity.EXTRA_DIALOG)).getOccupants().contains(other.qbId));

        // Closed, home's messages tab no longer listens: a later message is no trouble.
        app.started.remove(0).destroy();
        other.sendPrivate(app.qbId, "after close");
        // No assertion follows: the test waits 1.5 s so the message arrives after home is
        // destroyed, and passes if nothing fails meanwhile.
        long polled = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > polled);
    }

    /** A row reused for another dialog, as scrolling does, shows that dialog alone. */
    @Test
    public void messagesTabRowReusedForATextDialogKeepsNoCallIconOrPicture() {
        app = App.signIn(600);
        RecyclerView list = messagesTab(app);
        Peer plain = new Peer("US", "MALE", "REAL");
        plain.sendPrivate(app.qbId, "plain text");
        // The peer gets a picture and sends a call-status message, so its row has a photo and a
        // call icon; plain's row has neither.
        peer.photo();
        peer.sendPrivate(app.qbId, "{\"call_status\":\"MISSED_AUDIO_CALL\",\"duration\":\"0\"}");
        TestSupport.waitFor(() -> shown(list).contains("plain text") && shown(list).contains(peer.login));
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A holder of its own, bound to two positions in turn, as a recycled row is.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        ImageView photo = holder.itemView.findViewById(R.id.room_list_profile_photo_image_view);
        TextView lastMessage = holder.itemView.findViewById(R.id.lastMessage);
        adapter.bindViewHolder(holder, list.getChildAdapterPosition(row(list, peer.login)));
        // The peer's picture may load after binding, hence the wait.
        TestSupport.waitFor(() -> photo.getDrawable() != null);
        adapter.bindViewHolder(holder, list.getChildAdapterPosition(row(list, plain.login)));
        assertNull(photo.getDrawable());
        // getCompoundDrawables returns left, top, right and bottom; the left one must be cleared.
        assertNull(lastMessage.getCompoundDrawables()[0]);
        assertEquals(Gravity.TOP | Gravity.START, lastMessage.getGravity());
    }

    /** Message list dates count calendar days: a year ago on this day is a date, not a time. */
    @Test
    public void messageListDatesCountCalendarDays() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The method takes seconds, hence the division by 1000; one calendar day back must read as
        // yesterday.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.yesterday),
                DateUtils.longToMessageListHeaderDate(day.getTimeInMillis() / 1000));
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Back to today, then one year back: the same day and month, yet the label must start with
        // the day of the month and a space, a date rather than a time.
        day.add(Calendar.YEAR, -1);
        String label = DateUtils.longToMessageListHeaderDate(day.getTimeInMillis() / 1000);
        assertTrue(label, label.startsWith(day.get(Calendar.DATE) + " "));
    }

    @Test
    public void privateChatWithoutBalanceOffersPurchaseUnlessTheOpponentIsRegistered() {
        // A balance of 0 seconds.
        app = App.signIn(0);
        Peer guest = new Peer("US", "MALE", "GUEST");
        guest.chatLogin();
        // A registered peer writes first, so its dialog is listed for the free chat opened later.
        peer.sendPrivate(app.qbId, "member");
        ChatActivity chat = openPrivateChat(app, guest, "guest");
        TestSupport.waitFor(() -> shown(chat.findViewById(R.id.chat_recycler)).contains("guest"));
        // The send is stopped: the no-balance dialog comes up, nothing is shown and the guest
        // receives nothing.
        send(chat, "unpaid");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.no_balance), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shown(chat.findViewById(R.id.chat_recycler)).contains("unpaid"));
        assertNull(received(guest, "unpaid"));
        // Accepting the dialog opens PurchaseActivity2.
        yes();
        assertEquals(PurchaseActivity2.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        row(messagesTab(app), peer.login).performClick();
        ChatActivity free = app.start(shadowOf(app.home).getNextStartedActivity(), ChatActivity.class);
        TestSupport.waitFor(() -> shown(free.findViewById(R.id.chat_recycler)).contains("member"));
        send(free, "free");
        // The same dialog object as before means no new dialog came up for the registered
        // opponent.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertTrue(shown(free.findViewById(R.id.chat_recycler)).contains("free"));
    }

    /** The signed-in app user of a test and the screens and service started for it. */
    static class App {
        /**
         * My CM user, read after sign-in.
         */
        User me;
        int qbId;
        HomeActivity home;
        /**
         * Controllers in start order: home first, then the call service, then later screens.
         */
        private final List<ComponentController<?, ?>> started = new ArrayList<>();

        /**
         * A registered user (a guest given a birthday and a picture on the server, so REAL) with the
         * balance in seconds: home opens both sessions and starts the call service (chat login).
         */
        static App signIn(int balance) {
            App app = new App();
            // A fresh guest on the server; its stored JSON is changed under the cm lock before
            // home loads it.
            long id = TestSupport.signUpGuest("EN", "US").getId();
            synchronized (TestSupport.server().cm) {
                JsonObject stored = TestSupport.server().cm.users.get(id);
                stored.addProperty("birthday", 631152000L);
                stored.addProperty("balance", balance);
                stored.addProperty("profileImage", "0");
            }
            app.home = app.start(new Intent(), HomeActivity.class);
            // Both static flags must be set before the call service and the users are looked at.
            TestSupport.waitFor(() -> HomeActivity.isCMOk && HomeActivity.isQBOk);
            Intent service = null;
            // Robolectric records started services instead of running them; the loop drains that
            // list and keeps the last IncomeCallListenerService intent.
            for (Intent next; (next = shadowOf(app.home).getNextStartedService()) != null; ) {
                if (next.getComponent() != null && IncomeCallListenerService.class.getName().equals(next.getComponent().getClassName())) {
                    service = next;
                }
            }
            // Runs the service by hand with that intent; its controller is kept so close destroys
            // it.
            app.started.add(Robolectric.buildService(IncomeCallListenerService.class, service).create().startCommand(0, 1));
            TestSupport.waitFor(() -> QBChatService.getInstance().isLoggedIn());
            // Read after the chat login has finished.
            app.me = UserManager.getCMUser();
            app.qbId = UserManager.QB_USER.getId();
            return app;
        }

        <T extends Activity> T start(Intent intent, Class<T> type) {
            // setClass replaces any component already in the intent, so an intent taken from
            // getNextStartedActivity starts as the given type.
            intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
            // setup runs create, start and resume and makes the screen visible.
            ComponentController<?, T> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            return controller.get();
        }

        /** Ends the screens and the service (chat logout); no call session may be left. */
        void close() {
            // Newest first: later screens end, then the service, then home.
            for (int i = started.size() - 1; i >= 0; i--) {
                started.get(i).destroy();
            }
            // Checked only after everything is destroyed.
            assertNull(SessionManager.getCurrentSession());
        }
    }

    /**
     * The peer (with a picture, as registration gives) enters the rooms tab's second local room and
     * may write first; then the app user opens it.
     */
    private ChatActivity openRoom(String first) {
        // All peer steps come before sign-in, so the app finds the peer already in the room.
        peer.photo();
        peer.chatLogin();
        peer.enterRoom(room);
        if (first != null) {
            peer.sendRoom(room, first);
        }
        app = App.signIn(600);
        RecyclerView rooms = app.home.findViewById(R.id.room_list_recycler_view);
        // Waits for both rooms, then lays the list out so its rows exist as children before the
        // second is clicked.
        TestSupport.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() == 2);
        layout(rooms);
        rooms.getChildAt(1).performClick();
        ChatActivity chat = app.start(shadowOf(app.home).getNextStartedActivity(), ChatActivity.class);
        // Joined and the history shown (when it comes it replaces the rows shown so far).
        TestSupport.waitFor(() -> chat.findViewById(R.id.chat_progress).getVisibility() == View.GONE);
        return chat;
    }

    /**
     * The peer writes first, to the open messages tab (which follows only chats that start while
     * it is there); the chat is opened from its row.
     */
    static ChatActivity openPrivateChat(App app, Peer peer, String firstMessage) {
        RecyclerView list = messagesTab(app);
        peer.sendPrivate(app.qbId, firstMessage);
        TestSupport.waitFor(() -> shown(list).contains(peer.login));
        row(list, peer.login).performClick();
        return app.start(shadowOf(app.home).getNextStartedActivity(), ChatActivity.class);
    }

    /**
     * Page 2 of the pager holds the messages tab; its list is returned after switching.
     */
    static RecyclerView messagesTab(App app) {
        ((ViewPager) app.home.findViewById(R.id.pager)).setCurrentItem(2);
        return app.home.findViewById(R.id.personel_messages_list_recycler_view);
    }

    /**
     * Taps the input field as a finger does (the touch goes to whatever lies on top there); types
     * and sends only when that opened the keyboard.
     */
    static void send(ChatActivity chat, String text) {
        EditText input = chat.findViewById(R.id.messageEdit);
        InputMethodManager keyboard = chat.getSystemService(InputMethodManager.class);
        // Hidden first, so the visibility check below reflects only this tap.
        keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        int[] at = new int[2];
        input.getLocationInWindow(at);
        // The input's centre in window coordinates, e.g. at (10, 200) with size 300×40 the tap
        // lands on (160, 220).
        float x = at[0] + input.getWidth() / 2f;
        float y = at[1] + input.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Sent to the root view, so whichever view is on top at that point gets it.
        input.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        input.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Robolectric's getCurrentFocus reports only what is set; a device reports the window's focus.
        shadowOf(chat).setCurrentFocus(input.getRootView().findFocus());
        // Runs the work the tap posted before the keyboard is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // If the tap did not open the keyboard, nothing is typed or sent.
        if (shadowOf(keyboard).isSoftInputVisible()) {
            input.setText(text);
            chat.findViewById(R.id.chatSendButton).performClick();
        }
    }

    /** The text of the first message the peer received that starts so, or null. */
    static String received(Peer peer, String start) {
        // Scans the peer's inbox in order; only events carrying a message object are checked.
        for (JsonObject event : peer.inbox()) {
            if (event.has("message") && event.getAsJsonObject("message").get("message").getAsString().startsWith(start)) {
                return event.getAsJsonObject("message").get("message").getAsString();
            }
        }
        return null;
    }

    /**
     * Presses the latest dialog's positive button, then runs what the click posted.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        // Exactly 480 wide and 100000 tall, so the list lays out every row as a child, not just
        // the rows a screen would fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 100000);
    }

    /** What the list shows, all rows laid out. */
    static String shown(RecyclerView list) {
        layout(list);
        return TestSupport.screenText(list);
    }

    /** The shown row that has the text. */
    static View row(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // No match fails the test as an assertion.
        throw new AssertionError("no row shows " + text);
    }

    private static JsonObject complaint(String text) {
        // Read under the cm lock, the same lock signIn takes while writing users.
        synchronized (TestSupport.server().cm) {
            for (JsonObject complaint : TestSupport.server().cm.complaints) {
                // Stored complaint messages end with " - " and the message text, so the match is
                // on that suffix.
                if (complaint.get("message").getAsString().endsWith(" - " + text)) {
                    return complaint;
                }
            }
        }
        return null;
    }
}

package com.fenmelio.chatmeydanim;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenmelio.chatmeydanim.activity.PurchaseActivity2;
import com.fenmelio.chatmeydanim.activity.RegisterActivity;
import com.fenmelio.chatmeydanim.enums.UserStatus;
import com.fenmelio.chatmeydanim.listener.AlertDialogCallBack;
import com.fenmelio.chatmeydanim.model.cmapimodel.Configuration;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.util.AlertDialogHelper;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;

/**
 * What a user may see and do, from the UserStatus names. A refusal given a Context tells the user
 * why: a guest is asked to register, a missing balance offers the purchase screen.
 */
public class UserStatusController {

    /** A guest's login, and so its name, is a random UUID. */
    private static final String GUEST_NAME = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    /** Registered users (REAL, ACTIVE) get the full menu and the balance view. */
    public static boolean isShowDrawerMenuFullItem(User user) {
        return isRegistered(user);
    }

    public static boolean isUserNameGuest(User user) {
        return user.getUsername() == null || user.getUsername().matches(GUEST_NAME);
    }

    public static boolean isProfilePhotoDirectRegisterActivity(User user) {
        return isGuest(user);
    }

    /** Only registered users' pictures are shown to others. */
    public static boolean isShowUserProfilePicture(User user) {
        return isRegistered(user);
    }

    /**
     * type is "AUDIO" or "VIDEO". Needs a non-guest caller, a callee who accepts that kind of call
     * and a balance left.
     */
    public static boolean isUserMakeCall(Context context, User me, User other, String type) {
        if (!isUserSendMessage(context, me)) {
            return false;
        }
        Configuration config = other.getConfig();
        boolean isVideo = "VIDEO".equals(type);
        if (config != null && !(isVideo ? config.isWantReceiveVideoCall : config.isWantReceiveCall)) {
            ToastHelper.showToastShort(context, context.getString(isVideo ? R.string.core_video_call_not_wanted : R.string.core_call_not_wanted));
            return false;
        }
        if (!isUserBalanceEnoughForMessage(context)) {
            showAlert(context, R.string.no_balance, PurchaseActivity2.class);
            return false;
        }
        return true;
    }

    /** Guests may not send messages; they are asked to register. */
    public static boolean isUserSendMessage(Context context, User me) {
        if (me == null || isGuest(me)) {
            showAlert(context, R.string.message_register, RegisterActivity.class);
            return false;
        }
        return true;
    }

    /** The balance is in seconds. */
    public static boolean isUserBalanceEnoughForMessage(Context context) {
        return PrefUtils.getUserBalance(context) > 0;
    }

    /**
     * Whether the opponent is one who may send messages (known and not a guest), which lets a
     * private chat go on without balance.
     */
    public static boolean isOpponentSendMessage(Context context, User opponent) {
        return opponent != null && !isGuest(opponent);
    }

    private static boolean isGuest(User user) {
        return UserStatus.GUEST.name().equals(user.getStatus());
    }

    private static boolean isRegistered(User user) {
        return user != null && (UserStatus.REAL.name().equals(user.getStatus()) || UserStatus.ACTIVE.name().equals(user.getStatus()));
    }

    private static void showAlert(final Context context, int messageId, final Class<?> target) {
        AlertDialogHelper.showWithYesNoButton(context, context.getString(messageId), new AlertDialogCallBack() {
            @Override
            public void onDialogAnswerSelected(DialogInterface dialogInterface, boolean positive) {
                if (positive) {
                    context.startActivity(new Intent(context, target));
                }
            }
        });
    }
}

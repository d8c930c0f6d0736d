/*
 * A lazily created single instance fetches QuickBlox chat dialogs and the users who occupy them.
 * getDialogs first loads the dialogs and collects the distinct occupant ids. It then loads those
 * users into dialogsUsers, keyed by id, and only after that passes the dialogs to the caller, so
 * rows can look up their users at once. The map grows across calls and is never cleared here. The
 * connection listener methods pass straight through to QBChatService.
 */
package com.fenmelio.chatmeydanim.chatcore;

import android.os.Bundle;

import com.fenmelio.chatmeydanim.UserManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialog lists for the screens, with the QuickBlox users of their occupants kept for the rows.
 */
public class ChatService {

    private static ChatService instance;

    private final Map<Integer, QBUser> dialogsUsers = new HashMap<>();

    /**
     * synchronized so that two threads asking at once still get one instance.
     */
    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    public void addConnectionListener(ConnectionListener listener) {
        QBChatService.getInstance().addConnectionListener(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        QBChatService.getInstance().removeConnectionListener(listener);
    }

    /**
     * Fetches the dialogs the builder selects, then their occupants' users, and hands over the
     * dialogs once both are in.
     */
    public void getDialogs(QBRequestGetBuilder requestBuilder, final QBEntityCallbackImpl<ArrayList<QBDialog>> callback) {
        QBChatService.getChatDialogs(null, requestBuilder, new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(final ArrayList<QBDialog> dialogs, final Bundle params) {
                // A set, so an occupant shared by several dialogs is looked up once.
                Set<Integer> userIds = new HashSet<>();
                for (QBDialog dialog : dialogs) {
                    userIds.addAll(dialog.getOccupants());
                }
                // With no dialogs, or none with occupants, the user lookup is skipped and the list
                // goes straight to the caller.
                if (userIds.isEmpty()) {
                    callback.onSuccess(dialogs, params);
                    return;
                }
                QBUsers.getUsersByIDs(userIds, new QBEntityCallbackImpl<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                        for (QBUser user : users) {
                            dialogsUsers.put(user.getId(), user);
                        }
                        // The caller gets the dialog request's params, not the user request's
                        // bundle.
                        callback.onSuccess(dialogs, params);
                    }

                    @Override
                    public void onError(List<String> errors) {
                        // If the user lookup fails, the dialogs already loaded are not delivered;
                        // the caller gets only the errors.
                        callback.onError(errors);
                    }
                });
            }

            @Override
            public void onError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }

    public Map<Integer, QBUser> getDialogsUsers() {
        return dialogsUsers;
    }

    /**
     * The occupant who is not the current user; -1 when there is none.
     */
    public Integer getOpponentIDForPrivateDialog(QBDialog dialog) {
        for (Integer id : dialog.getOccupants()) {
            // equals compares the Integer values; != on boxed Integers would compare references.
            if (!id.equals(UserManager.QB_USER.getId())) {
                return id;
            }
        }
        // A dialog holding only the current user, or no occupants, gives -1 rather than null.
        return -1;
    }
}

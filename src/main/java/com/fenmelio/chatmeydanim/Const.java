package com.fenmelio.chatmeydanim;

import com.quickblox.messages.model.QBEnvironment;

/**
 * Intent extra keys, QuickBlox user tags and the process-wide session flags.
 */
public class Const {

    public static final String TAG_USER = "user";
    public static final String TAG_ID_USER = "id_user";
    public static final String TAG_IS_MY_PROFILE = "is_my_profile";
    public static final String TAG_USER_REQUEST = "user_request";
    public static final String TAG_IS_UPLOAD_FROM_MY_ALBUM = "is_upload_from_my_album";

    /**
     * QuickBlox user tags: a guest account and a completed (registered) one.
     */
    public static final String TAG_GUEST = "guest";
    public static final String TAG_REAL = "real";

    /**
     * True while the CM (isFirst) or QB (isFirstQB) session still has to be opened in this
     * process; the session managers clear them once their session is open.
     */
    public static boolean isFirst = true;
    public static boolean isFirstQB = true;

    /**
     * QuickBlox base URL: the qb_api_url setting, moved by a CM session's qbBaseUrl.
     */
    public static String QB_API_URL;

    public static final QBEnvironment QB_ENVIRONMENT = QBEnvironment.DEVELOPMENT;

    public enum CALL_DIRECTION_TYPE {
        INCOMING,
        OUTGOING
    }
}

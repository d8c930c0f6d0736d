/*
 * Kinds of interaction between users: calls, missed calls, messages, profile likes and views.
 */
package com.fenmelio.chatmeydanim.enums;

public enum UserInteractionActivityType {

    AUDIO_CALL,
    MISSED_AUDIO_CALL,
    VIDEO_CALL,
    MISSED_VIDEO_CALL,
    MESSAGE,
    PROFILE_LIKED,
    PROFILE_VIEWED
}

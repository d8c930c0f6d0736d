/*
 * Holds seven notification and call-receiving flags, each true until changed, and supports copying
 * and value comparison. clone gives an independent copy, and equals treats two instances as equal
 * when every flag matches.
 */
package com.fenmelio.chatmeydanim.model.cmapimodel;

import java.io.Serializable;

public class Configuration implements Cloneable, Serializable {

    public boolean isNotifyProfileCheck = true;

    public boolean isNotifyReceiveCall = true;

    public boolean isNotifyReceiveVideoCall = true;

    public boolean isNotifyReceiveMessage = true;

    public boolean isNotifyChatRoomMessage = true;

    public boolean isWantReceiveCall = true;

    public boolean isWantReceiveVideoCall = true;

    /**
     * super.clone copies every field, and all seven are primitive booleans, so the copy shares no
     * state with the original. Because the class implements Cloneable, the catch branch and its
     * null return are not reached by this class itself.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Each flag is checked in turn and the first mismatch returns false. When all seven match, the
     * final instanceof returns true. A null or non-Configuration argument skips the checks and
     * gets false from that same line.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof Configuration) {

            if (((Configuration) obj).isNotifyProfileCheck != isNotifyProfileCheck) {
                return false;
            }

            if (((Configuration) obj).isNotifyReceiveCall != isNotifyReceiveCall) {
                return false;
            }

            if (((Configuration) obj).isNotifyReceiveVideoCall != isNotifyReceiveVideoCall) { return false; }

            if (((Configuration) obj).isNotifyReceiveMessage != isNotifyReceiveMessage) {
                return false;
            }

            if (((Configuration) obj).isNotifyChatRoomMessage != isNotifyChatRoomMessage) {
                return false;
            }

            if (((Configuration) obj).isWantReceiveCall != isWantReceiveCall) {
                return false;
            }
            if (((Configuration) obj).isWantReceiveVideoCall != isWantReceiveVideoCall)
            {
                return false;
            }
        }

        return obj instanceof Configuration;
    }

}

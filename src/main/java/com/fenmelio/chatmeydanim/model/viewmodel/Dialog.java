/*
 * Plain holder for one conversation row. It has public fields, no behavior, and no defaults beyond
 * Java's zero and null.
 */
package com.fenmelio.chatmeydanim.model.viewmodel;

public class Dialog {

    /**
     * userExternalId is a String while lastMessageSenderExternalId is an int, so comparing them
     * needs a conversion.
     */
    public int id;
    public String senderName, lastMessage, profilePhotoId, time;
    public String userExternalId;
    public int lastMessageSenderExternalId;
    public int unReadMessageCount;
    public long lastMessageDateSent;
    public boolean isLastMessageCall;

}

/*
 * Plain holder for one chat message, with public fields and no behavior. Strings stay null until
 * assigned.
 */
package com.fenmelio.chatmeydanim.model.viewmodel;

public class Message {
    public String  content;
    public String profileImage;
    public boolean isCallMessage;
    public boolean  isMe;
    public String messageId;
    public String userExternalId;
    public String roomName;
    public String time;
    public long userId;
    public String userName;


}

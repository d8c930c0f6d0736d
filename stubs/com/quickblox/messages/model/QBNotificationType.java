// QuickBlox SDK stand-in (client of the stub server): how an event is delivered.
package com.quickblox.messages.model;

public enum QBNotificationType {
    PUSH, EMAIL
}

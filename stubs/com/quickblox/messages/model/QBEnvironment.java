// QuickBlox SDK stand-in (client of the stub server): the push environment of an event or subscription.
package com.quickblox.messages.model;

public enum QBEnvironment {
    DEVELOPMENT, PRODUCTION
}

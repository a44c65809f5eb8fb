package com.fenvatra.app;

import java.util.Map;

/**
 * Names one message for one receiver, so that the push service and the Dart side claim the same
 * delivery key for it: the payload's recvID and the message's clientMsgID.
 */
public final class NotificationKeyBuilder {
    private NotificationKeyBuilder() {}

    /** Null when the payload holds no message id, so that the message is not de-duplicated. */
    public static String build(Map<String, Object> payload) {
        Object messageID = payload.get("clientMsgID");
        if (messageID == null || String.valueOf(messageID).trim().isEmpty()) return null;
        Object receiverID = payload.get("recvID");
        return (receiverID == null ? "" : String.valueOf(receiverID)) + "|" + messageID;
    }
}

/* Stand-in for the push SDK message record com.heytap.msp.push.mode.DataMessage, which no registry serves: a data (pass-through) message's type and content. */
package com.heytap.msp.push.mode;

public class DataMessage {
    private final int messageType;
    private final String content;

    public DataMessage(int messageType, String content) {
        this.messageType = messageType;
        this.content = content;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }
}

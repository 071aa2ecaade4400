package com.lordatra.freezone.data;

import com.lordatra.freezone.ui.chat.ChatUser;

/**
 * A chat message as shown in the list: its text, its sender, when it was added and, for messages
 * of other users, the index of the sender's avatar colour.
 */
public final class ChatMessage {

    /** Own messages carry no colour index. */
    public static final int NO_COLOR = -1;

    private final String text;
    private final ChatUser user;
    private final long createdAt;
    private final int colorIndex;

    public ChatMessage(String text, ChatUser user, long createdAt) {
        this(text, user, createdAt, NO_COLOR);
    }

    public ChatMessage(String text, ChatUser user, long createdAt, int colorIndex) {
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
        this.colorIndex = colorIndex;
    }

    public String getText() {
        return text;
    }

    public ChatUser getUser() {
        return user;
    }

    public int getColorIndex() {
        return colorIndex;
    }
}

package com.lordatra.freezone.ui.chat;

/**
 * A participant in a chat: initials for the avatar, display name, user id and whether
 * it is the current user.
 */
public final class ChatUser {

    /**
     * True only for the device's own user; such messages are added without an avatar colour index.
     */
    private boolean self;
    private String displayName;
    private String initials;
    private String userId;

    public ChatUser() {}

    public ChatUser(String initials, String displayName, String userId, boolean self) {
        this.initials = initials;
        this.displayName = displayName;
        this.userId = userId;
        this.self = self;
    }

    public final boolean isSelf() {
        return self;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String getInitials() {
        return initials;
    }

    public final String getUserId() {
        return userId;
    }
}

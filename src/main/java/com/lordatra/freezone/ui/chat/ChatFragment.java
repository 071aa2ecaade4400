package com.lordatra.freezone.ui.chat;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordatra.freezone.FreeZoneManager;
import com.lordatra.freezone.adapters.MessageAdapter;
import com.lordatra.freezone.data.ChatMessage;
import com.lordatra.smi.R;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chat screen: sends and receives channel messages over a WebSocket connection
 */

public final class ChatFragment extends Fragment implements View.OnClickListener {

    //UI components
    private RecyclerView recyclerView;
    private List<ChatMessage> messages;
    private MessageAdapter adapter;
    private EditText inputField;
    private Button sendButton;

    //Keep track of the user (sender)
    private ChatUser currentUser;
    /**
     * Maps a sender key to its avatar colour index; addMessage keys it by userId, not by display
     * name.
     */
    private Map<String, Integer> avatarColorIndices;

    //WebSockets configuration
    WebSocket socket;
    String channelId;

    /**
     * Either gets the index color for the given user, or assigns one
     */
    private int colorIndexFor(String userId) {
        int colorIndex;
        // Once assigned, a sender keeps the same colour for the life of this fragment.
        if(avatarColorIndices.containsKey(userId)) {
            colorIndex = avatarColorIndices.get(userId);
        } else {
            SecureRandom r = new SecureRandom();
            // The index is in 0..2, so only three avatar colours are ever used.
            colorIndex = r.nextInt(3);
            avatarColorIndices.put(userId, colorIndex);
        }
        return colorIndex;
    }

    /**
     * Add message display in the UI
     */
    private void addMessage(String userName, String text, String userId, boolean isSelf) {
        ChatUser chatUser = new ChatUser(initialsOf(userName),
                userName,
                userId,
                isSelf);

        ChatMessage message;

        // Own messages carry no colour index; only other senders get one.
        if(isSelf) {
            message = new ChatMessage(text, chatUser, System.currentTimeMillis());
        } else {
            message = new ChatMessage(text, chatUser, System.currentTimeMillis(), colorIndexFor(userId));
        }

        messages.add(message);
        scrollToLatest();
    }

    /**
     * Evaluates whether or not the user is the current one
     */
    private boolean isCurrentUser(String userId) {
        // Ids are compared ignoring case; the current user's id is this device's ANDROID_ID.
        return userId.equalsIgnoreCase(currentUser.getUserId());
    }

    /**
     * scrolls down to the latest message in the conversation
     */
    private void scrollToLatest() {
        recyclerView.getAdapter().notifyItemInserted(messages.size() - 1);
        recyclerView.smoothScrollToPosition(messages.size() - 1);
    }

    /**
     * Creates the initials for the avatar of the given user
     *
     * @param name The name of the user from which we need to get initials
     * @return A {@link String} with up to two characters, which are the initials for the name of the user
     */
    private static String initialsOf(String name) {
        // Kept only when the name is empty or made of spaces alone.
        String initialsOfUser = "UN";
        // Only the first two words count: "Ada King Lovelace" gives "AK", "Grace" gives "GR", "G" gives "G".
        String[] userNameData = name.trim().split("\\s+");
        if (userNameData.length == 1 && !userNameData[0].isEmpty()) {//Single word
            initialsOfUser = userNameData[0].substring(0, Math.min(2, userNameData[0].length()));
        } else if (userNameData.length > 1) {//All other cases
            initialsOfUser = userNameData[0].substring(0,1)+userNameData[1].substring(0,1);
        }
        return initialsOfUser.toUpperCase();
    }


    /**
     * Sends a message in the WebSocket connection
     */
    @Override
    public final void onClick(final View v) {
        String message = inputField.getText().toString();
        if (message != null && !message.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject();
                String name = currentUser.getDisplayName();
                jsonObject.put("content", message);
                jsonObject.put("action", "sendMessage");
                jsonObject.put("name", name);
                jsonObject.put("userId", currentUser.getUserId());
                jsonObject.put("channelId", channelId);
                socket.sendText(jsonObject.toString());
                // The message is shown locally once handed to the socket; the server's echo is
                // dropped in onMessageReceived, so it appears once.
                inputField.setText("");
                addMessage(name, message, currentUser.getUserId(), true);
            } catch(Exception e) {
            }
        }
    }

    /**
     * Creates the message list and the current user
     */
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Configure the list
        messages = new ArrayList<>();
        // The device's ANDROID_ID is the user id sent with every message and matched against
        // incoming ones.
        String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        //Current user
        String name = FreeZoneManager.getInstance().getUserName();
        currentUser = new ChatUser(initialsOf(name),
                name,
                androidId,
                true);
        avatarColorIndices = new HashMap<>();
    }

    /**
     * Configure the UI components and connect the WebSocket
     */
    public final View onCreateView(@NonNull final LayoutInflater inflater,
                                   @Nullable final ViewGroup container,
                                   @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle extras = this.getArguments();
        if (extras != null) {
            // channelId must be set before the socket connects, because onConnected subscribes
            // with it; without arguments it stays null.
            channelId = extras.getString("channelId");
        }

        final View root = inflater.inflate(R.layout.fragment_chat_message_list, container, false);

        this.recyclerView = root.findViewById(R.id.reyclerview_message_list);
        this.inputField = root.findViewById(R.id.edittext_chatbox);
        this.sendButton = root.findViewById(R.id.button_chatbox_send);

        // The adapter wraps the list built in onCreate; addMessage appends to that same list.
        this.adapter = new MessageAdapter(messages);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(this.adapter);
        sendButton.setOnClickListener(this);

        // Connection attempts give up after 5000 ms.
        WebSocketFactory factory = new WebSocketFactory()
                .setConnectionTimeout(5000);
        try {
            socket = factory.createSocket("wss://chat-api.example/dev");

            socket.addListener(new WebSocketAdapter() {
                // Subscribes to the channel as soon as the handshake completes; channel traffic
                // then arrives through onTextMessage.
                public void onConnected(WebSocket websocket,
                                        Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "subscribeChannel");
                        jsonObject.put("channelId", channelId);
                        socket.sendText(jsonObject.toString());
                    } catch (Exception e) {
                    }
                }

                public void onTextMessage(WebSocket websocket,
                                          String message) {
                    recyclerView.post(() -> onMessageReceived(message));
                }
            });

            // Connects on a background thread, so onCreateView returns without waiting for the
            // handshake.
            socket.connectAsynchronously();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Closes the WebSocket of this view; the next view opens its own
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * Shows a channel message received from the socket unless it was sent by the current user
     */
    public final void onMessageReceived(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // getString throws on a missing key, so any message lacking name, content, event or
            // userId is dropped by the catch below.
            String name = jsonObject.getString("name");
            String text = jsonObject.getString("content");

            String action =jsonObject.getString("event");
            String userId = jsonObject.getString("userId");
            userId = userId == null ? "" : userId;
            boolean isSelf = isCurrentUser(userId);

            // Only channel_message events are shown, and the current user's own echoes are
            // skipped.
            if ("channel_message".equalsIgnoreCase(action)) {
                if (isSelf) {
                    //Nothing to do
                } else {
                    addMessage(name, text, userId, isSelf);
                }
            }
        } catch(Exception e) {
        }
    }

}

package com.lordatra.freezone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordatra.smi.R;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/**
 * The README's example: runs ChatHostActivity against the chat server replacement, lets a second
 * member say hello and prints what the chat shows. Run: mvn test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    static final String DEVICE_ID = "device-ada";

    @Test
    public void run() throws Exception {
        ChatServer server = startServer();
        try {
            RecyclerView list = openChat();
            Member grace = new Member("general");
            // the host subscribes once its socket is up; until then the channel does not reach it
            waitFor(() -> {
                grace.say("Grace Hopper", "grace-1", "hello");
                return waitFor(() -> list.getAdapter().getItemCount() > 0, 500);
            }, 5000);
            System.out.println("The chat shows:");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View item = item(list, i);
                TextView avatar = item.findViewById(R.id.freezone_message_avatar);
                TextView text = item.findViewById(R.id.freezone_message_text);
                System.out.println((avatar != null ? "[" + avatar.getText() + "] " : "[me] ") + text.getText());
            }
        } finally {
            server.stop();
        }
    }

    static ChatServer startServer() throws Exception {
        return ChatServer.start(System.getProperty("javax.net.ssl.trustStore"), "changeit");
    }

    /** Opens the host with this device's id and returns the chat's message list. */
    static RecyclerView openChat() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        ChatHostActivity host = Robolectric.buildActivity(ChatHostActivity.class).setup().get();
        return host.findViewById(R.id.reyclerview_message_list);
    }

    /** The view the chat's adapter makes for message i. */
    static View item(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Idles the main looper until the condition holds or the time (ms) is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Another member of a channel, on its own connection; what it hears is kept in order. */
    static final class Member {
        final BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<>();
        private final WebSocket socket;
        private final String channelId;

        Member(String channelId) throws Exception {
            this.channelId = channelId;
            socket = new WebSocketFactory().createSocket("wss://chat-api.example/dev");
            socket.addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    heard.add(new JSONObject(text));
                }
            });
            socket.connect();
            socket.sendText(new JSONObject().put("action", "subscribeChannel")
                    .put("channelId", channelId).toString());
        }

        void say(String name, String userId, String text) {
            try {
                socket.sendText(new JSONObject().put("action", "sendMessage").put("channelId", channelId)
                        .put("name", name).put("userId", userId).put("content", text).toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

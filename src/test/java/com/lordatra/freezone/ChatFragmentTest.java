package com.lordatra.freezone;

import static com.lordatra.freezone.ChatExample.item;
import static com.lordatra.freezone.ChatExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordatra.freezone.ChatExample.Member;
import com.lordatra.freezone.ui.chat.ChatFragment;
import com.lordatra.smi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    @Test
    public void chatsWithAnotherMemberOfTheChannel() throws Exception {
        ChatServer server = ChatExample.startServer();
        try {
            RecyclerView list = ChatExample.openChat();
            Member grace = new Member("general");
            // the chat subscribes to "general" on connect: from then on the channel reaches it
            assertTrue(waitFor(() -> {
                grace.say("Grace Hopper", "grace-1", "hi");
                return waitFor(() -> count(list) > 0, 500);
            }, 5000));
            int shown = count(list);

            View root = (View) list.getParent();
            TextView input = root.findViewById(R.id.edittext_chatbox);
            View send = root.findViewById(R.id.button_chatbox_send);
            send.performClick();
            assertEquals(shown, count(list));
            input.setText("hello");
            send.performClick();
            assertEquals(shown + 1, count(list));
            assertNull(avatar(item(list, shown)));
            assertEquals("", input.getText().toString());

            JSONObject sent = grace.heard.poll(3, TimeUnit.SECONDS);
            while (sent != null && sent.getString("userId").equals("grace-1")) {
                sent = grace.heard.poll(3, TimeUnit.SECONDS);
            }
            // the first message of the chat's own is "hello": the empty one was not sent
            assertEquals("hello", sent.getString("content"));
            assertEquals("Ada Lovelace", sent.getString("name"));
            assertEquals(ChatExample.DEVICE_ID, sent.getString("userId"));

            // "bye" comes after the echo of "hello" on the chat's connection, so the echo is handled by then
            grace.say("Grace Hopper", "grace-1", "bye");
            assertTrue(waitFor(() -> count(list) == shown + 2, 3000));
            View bye = item(list, shown + 1);
            assertEquals("bye", ((TextView) bye.findViewById(R.id.freezone_message_text)).getText().toString());
            assertEquals("GH", avatar(bye).getText().toString());
            assertEquals(color(item(list, 0)), color(bye));

            // the chat's connection closes with its view
            int open = server.getConnections().size();
            ChatFragment chat = FragmentManager.findFragment(list);
            chat.getParentFragmentManager().beginTransaction().remove(chat).commitNow();
            assertTrue(waitFor(() -> server.getConnections().size() == open - 1, 3000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void showsOnlyWellFormedChannelMessagesOfOthers() {
        RecyclerView list = ChatExample.openChat();
        ChatFragment chat = FragmentManager.findFragment(list);
        chat.onMessageReceived("{\"event\":\"member_joined\",\"name\":\"Grace Hopper\",\"content\":\"hi\",\"userId\":\"g\"}");
        chat.onMessageReceived("{\"event\":\"channel_message\",\"name\":\"Grace Hopper\",\"content\":\"hi\"}");
        chat.onMessageReceived("hi");
        assertEquals(0, count(list));
        chat.onMessageReceived("{\"event\":\"channel_message\",\"name\":\"Grace\",\"content\":\"hi\",\"userId\":\"g\"}");
        assertEquals(1, count(list));
        assertEquals("GR", avatar(item(list, 0)).getText().toString());
    }

    @Test
    public void messagesGoAtTheEndWhateverTheSendersName() {
        RecyclerView list = ChatExample.openChat();
        ChatFragment chat = FragmentManager.findFragment(list);
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        chat.onMessageReceived("{\"event\":\"channel_message\",\"name\":\"G\",\"content\":\"hi\",\"userId\":\"g\"}");
        chat.onMessageReceived("{\"event\":\"channel_message\",\"name\":\" Ada  King\",\"content\":\"hi\",\"userId\":\"a\"}");
        assertEquals(Arrays.asList(0, 1), inserted);
        assertEquals("G", avatar(item(list, 0)).getText().toString());
        assertEquals("AK", avatar(item(list, 1)).getText().toString());
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static TextView avatar(View item) {
        return item.findViewById(R.id.freezone_message_avatar);
    }

    private static int color(View item) {
        return ((ColorDrawable) avatar(item).getBackground()).getColor();
    }
}

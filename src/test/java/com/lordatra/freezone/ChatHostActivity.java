package com.lordatra.freezone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lordatra.freezone.ui.chat.ChatFragment;

/**
 * The README's host: an activity that adds FreeZone's chat for one channel.
 */
public class ChatHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FreeZoneManager.getInstance().init(this, "Ada Lovelace");

        Bundle args = new Bundle();
        args.putString("channelId", "general");
        ChatFragment chat = new ChatFragment();
        chat.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, chat)
                .commitNow();
    }
}

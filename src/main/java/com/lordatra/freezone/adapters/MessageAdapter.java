package com.lordatra.freezone.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lordatra.freezone.data.ChatMessage;
import com.lordatra.smi.R;

import java.util.List;

/**
 * Shows the chat's messages: one's own as plain text, those of others after an avatar holding the
 * sender's initials on the colour of the message's colour index.
 */
public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {

    private static final int TYPE_SENT = 1;
    private static final int TYPE_RECEIVED = 2;

    private static final int[] AVATAR_COLORS = {
            R.color.freezone_avatar_0,
            R.color.freezone_avatar_1,
            R.color.freezone_avatar_2
    };

    private final List<ChatMessage> messages;

    public MessageAdapter(List<ChatMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getUser().isSelf() ? TYPE_SENT : TYPE_RECEIVED;
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_SENT
                ? R.layout.freezone_item_message_sent
                : R.layout.freezone_item_message_received;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        ChatMessage message = messages.get(position);
        holder.text.setText(message.getText());
        if (holder.avatar != null) {
            holder.avatar.setText(message.getUser().getInitials());
            holder.avatar.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                    AVATAR_COLORS[message.getColorIndex()]));
        }
    }

    static final class MessageHolder extends RecyclerView.ViewHolder {

        final TextView text;
        final TextView avatar;

        MessageHolder(View view) {
            super(view);
            text = view.findViewById(R.id.freezone_message_text);
            avatar = view.findViewById(R.id.freezone_message_avatar);
        }
    }
}

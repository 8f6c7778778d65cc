/*
 * Binds announcements to RecyclerView rows that show a title and a body text. Tapping a row starts
 * MessageContent with that announcement's id. Items and the count come from the MessageListAdapter
 * passed to setAdapter, so the list stays empty until one is set.
 */
package com.solbevio.surefleet.activity.MessagesActivity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.RealmRecyclerAdapter;
import com.solbevio.surefleet.model.Announcement;

public class MessagesAdapter extends RealmRecyclerAdapter<Announcement> {
    /**
     * Used to start MessageContent when a row is tapped. MessagesActivity passes itself here.
     */
    private Context context;

    public MessagesAdapter(Context context){
        this.context = context;
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView bodyText;

        private MessageViewHolder(View view){
            super(view);
            titleText = view.findViewById(R.id.message_title);
            bodyText = view.findViewById(R.id.message_body);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_recycler_view_content, parent, false);
        return new MessageViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder bind = (MessageViewHolder)holder;
        // Final so that the click listener captures the announcement bound at this moment. A
        // recycled holder gets a new listener on its next bind.
        final Announcement announcement = getItem(position);
        bind.titleText.setText(announcement.getTitle());
        bind.bodyText.setText(announcement.getBody());
        bind.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showMessage = new Intent(context, MessageContent.class);
                showMessage.putExtra("message_id", announcement.getId());
                context.startActivity(showMessage);

            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns zero until setAdapter has been called, so RecyclerView asks for no rows before
        // data exists.
        if(getAdapter() != null)
            return getAdapter().getCount();
        return 0;
    }
}

/*
 * Shows one announcement chosen by the "message_id" extra. Its title and HTML content are read
 * from Realm, the matching Note is deleted in a background transaction, and the body is rendered
 * in a WebView. Web links tapped inside the body are handed to an outside viewer instead of being
 * loaded in place.
 */
package com.solbevio.surefleet.activity.MessagesActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.TemplateActivity;
import com.solbevio.surefleet.model.Announcement;
import com.solbevio.surefleet.model.Note;

import io.realm.Realm;

public class MessageContent extends TemplateActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both stay null when there is no id or no matching announcement, and then the views below
        // are left unfilled.
        String title = null;
        String body = null;

        TextView titleText = findViewById(R.id.message_header);
        WebView bodyView = findViewById(R.id.message_content);

        Intent intent = getIntent();
        final String messageId = intent.getStringExtra("message_id");

        if(messageId != null){
            // This is a synchronous read on the calling thread. The strings are copied into locals
            // so they can still be used after the realm is closed below.
            Realm realm = Realm.getDefaultInstance();
            Announcement announcement = realm.where(Announcement.class).equalTo("id", messageId).findFirst();
            if(announcement != null) {
                title = announcement.getTitle();
                body = announcement.getContent();
            }

            // The Note whose value equals this message ID is removed when the message is
            // opened. A failure is only logged, so the message is still shown.
            try {
                // Remove the notification that belongs to this message
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Note note = realm.where(Note.class).equalTo("value", messageId).findFirst();
                        if(note != null)
                            note.deleteFromRealm();

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The async transaction runs on its own Realm instance on a background thread, so
            // closing this one only ends the read above.
            realm.close();
        }


        // Nothing is displayed unless a title was found.
        if(title != null && titleText != null && bodyView != null) {
            titleText.setText(title);
            bodyView.loadData(body, "text/html; charset=utf-8", "UTF-8");
            bodyView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only http and https URLs are sent out as ACTION_VIEW intents and reported as
                    // handled. Any other scheme, or null, returns false, so the WebView loads it
                    // itself.
                    if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Empty override of the base back-click hook. The onBackClicked method below performs the back
     * navigation.
     */
    @Override
    public void onBackClick(View view) {
    }

    public void onBackClicked(View view){
        super.onBackPressed();
    }
}

/*
 * Shows a reply form for a notification. getReplyMessageIntent builds the intent that carries the
 * message and notification ids, and onCreate reads them back. The send button hands the trimmed
 * text to SocketClient, dismisses the notification and closes the screen.
 */
package com.pelmelin.pushche;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class ReplyActivity extends AppCompatActivity
{
    private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    private static final String KEY_NOTIFY_ID = "KEY_NOTIFY_ID";

    private String mMessageId;
    private int mNotifyId;
    private EditText mEditReply;
    private ImageButton mSendButton;

    public static Intent getReplyMessageIntent(Context context, int notificationId, String messageId)
    {
        Intent intent = new Intent(context, ReplyActivity.class);
        intent.setAction(MessagingService.REPLY_ACTION);
        intent.putExtra(KEY_MESSAGE_ID, messageId);
        intent.putExtra(KEY_NOTIFY_ID, notificationId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);

        Intent intent = getIntent();
        // Ids are read only for REPLY_ACTION intents; otherwise mMessageId stays null and
        // mNotifyId stays 0, and a send still goes ahead with those values.
        if (MessagingService.REPLY_ACTION.equals(intent.getAction()))
        {
            mMessageId = intent.getStringExtra(KEY_MESSAGE_ID);
            mNotifyId = intent.getIntExtra(KEY_NOTIFY_ID, 0);
        }

        mEditReply = findViewById(R.id.edit_reply);
        mSendButton = findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage(mNotifyId, mMessageId);
            }
        });
    }

    private void sendMessage(int notifyId, String messageId)
    {
        String message = mEditReply.getText().toString().trim();
        // SocketClient sends in the background, so the activity cancels the notification and
        // finishes without waiting for or learning the result; an empty reply is sent too.
        SocketClient.sendMessage(getApplicationContext(), messageId, message);

        Context appContext = getApplicationContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);

        finish();
    }
}

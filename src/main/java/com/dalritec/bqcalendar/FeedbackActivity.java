/*
 * Collects free-text feedback and hands it to the feedback library. The action-bar item calls
 * completeFeedback, which either warns about empty input or adds the text as a user reply to the
 * default conversation and syncs it. The screen closes only from the sync listener's send
 * callback, so it stays open until the reply has been sent.
 */
package com.dalritec.bqcalendar;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalritec.bquick.BqActionBarItem;
import com.dalritec.bquick.util.Utils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

public class FeedbackActivity extends RootActivity {
	
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		actionBar.setBackButtonVisibility(true);
		actionBar.setActionItem(new BqActionBarItem(getString(R.string.feedback_complete), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeFeedback();
            }}));
		
		input = (EditText) findViewById(R.id.input_feedback);
		input.requestFocus();
	}
	
    private void completeFeedback() {
    	// Trimming first means input made only of spaces counts as empty and shows the tip instead
    	// of being sent.
    	String feedback = input.getText().toString().trim();
    	if (Utils.isEmpty(feedback)) {
    		Toast toast = Toast.makeText(this, R.string.feedback_complete_null_tip, Toast.LENGTH_SHORT);
    		// The tip is centered horizontally at the top, pushed down by 100 dp converted to
    		// pixels for this screen's density.
    		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, Utils.dp2px(this, 100));
        	toast.show();
    	} else {
    		FeedbackAgent agent = new FeedbackAgent(this);
            Conversation conversation = agent.getDefaultConversation();
            conversation.addUserReply(feedback);
            conversation.sync(conversationSyncListener);
    	}
    }
    
    /**
     * Replies from developers are ignored here; only the send callback acts, by closing the
     * screen.
     */
    private Conversation.SyncListener conversationSyncListener = new Conversation.SyncListener() {
		
		@Override
		public void onSendUserReply(List<Reply> replyList) {
			finish();
		}
		
		@Override
		public void onReceiveDevReply(List<DevReply> replyList) {
		}
	};

}

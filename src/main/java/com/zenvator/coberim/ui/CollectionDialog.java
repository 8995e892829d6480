/*
 * Bottom action dialog for a collected message, whose two main buttons change meaning with the
 * message type. For type "1" they delete the item or open its link. For any other type, including
 * null, they copy the content or delete the item. The constructor must store the message before
 * initView reads its type, and the dialog's width is set to the shorter screen side. A delete
 * removes the collection record, resets the message's collect flag to "0" and calls
 * reloadCall.reload() so the owner refreshes. The dialog dismisses whether or not the delete
 * succeeds.
 */
package com.zenvator.coberim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;

import org.brileno.lib.bean.IMMessage;

public class CollectionDialog extends Dialog {

	private String title;
	/**
	 * Called only after a successful delete and without a null check, so callers that allow
	 * deleting must pass a listener.
	 */
	ClickListener reloadCall = null;

	public CollectionDialog(ClickListener call, Context context, IMMessage message, int theme,
			String title) {
		super(context, theme);
		this.reloadCall = call;
		this.title = title;
		mycontext = context;
		this.message = message;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collection_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		DisplayMetrics dm = mycontext.getApplicationContext().getResources()
				.getDisplayMetrics();
		// These are static, so every instance overwrites the same values. Taking the shorter side
		// keeps the dialog the same width in either orientation; for example, 1920x1080 gives a
		// width of 1080 and a height of 1920.
		screenWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels
				: dm.widthPixels;
		screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels
				: dm.heightPixels;
		this.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);

		initView();
	}

	private void initView() {
		findViewById(R.id.text_cancel_id).setOnClickListener(onClickListener);
		text_delete_id = ((TextView) findViewById(R.id.text_delete_id));
		text_detail_id = ((TextView) findViewById(R.id.text_detail_id));

		text_delete_id.setOnClickListener(onClickListener);
		text_detail_id.setOnClickListener(onClickListener);
		
		
		// A null type counts as "not 1", so such messages get the copy/delete labels.
		if (message.getType() != null && message.getType().equals("1")) {
			text_delete_id.setText("删除");
			text_detail_id.setText("查看详情");
		}else {
			text_delete_id.setText("复制");
			text_detail_id.setText("删除");
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves all three buttons and dispatches by view id; the branches must
			// match the labels chosen in initView.
			switch (v.getId()) {
			case R.id.text_cancel_id:
				dismiss();
				break;
			case R.id.text_delete_id:
				// type "1": delete the collected item, otherwise copy its content
				if (message.getType()!= null && message.getType().equals("1")) {
					
					if (ConversationDBHandler.getInstance(mycontext).deleteCollect(message))
					{
						SQLiteDatabase sqd = MessageDBHandler.getInstance(mycontext).getCurrentUserDataBase();
						
						// The message database is updated only after the collection record is
						// gone, so the flag is never cleared for a record that still exists.
						MessageDBHandler.getInstance(mycontext).updateCollect(sqd,message, "0");
						reloadCall.reload();
					}
					
					// Dismisses even when deleteCollect fails, with no message to the user.
					dismiss();
					
				}else {
					//复制
					ClipboardManager c= (ClipboardManager) mycontext.getSystemService(Context.CLIPBOARD_SERVICE);  
					c.setText(message.getContent());
					Toast.makeText(mycontext, "复制成功，可以发给朋友们了。", Toast.LENGTH_LONG).show();
					dismiss();
					
				}
				break;
			case R.id.text_detail_id:
				// type "1": open the link, otherwise delete the collected item
				if (message.getType()!= null && message.getType().equals("1")) {
					
					// Opens the message's link in WebUrlActivity and passes a fixed tab title as
					// an extra.
					Intent intent = new Intent(mycontext,
							WebUrlActivity.class);
					intent.putExtra(WebUrlActivity.KEY_TAP, "我的收藏");
					intent.putExtra(WebUrlActivity.KEY_URL, message.getAdlink());
					mycontext.startActivity(intent);
					dismiss();
				}else {
					
					if (ConversationDBHandler.getInstance(mycontext).deleteCollect(message))
					{
						SQLiteDatabase sqd = MessageDBHandler.getInstance(mycontext).getCurrentUserDataBase();
						
						MessageDBHandler.getInstance(mycontext).updateCollect(sqd,message, "0");
						reloadCall.reload();
					}
					
					dismiss();
				}

				break;
			default:
				break;
			}
		}
	};

	private IMMessage message;
	private Context mycontext;
	public static int screenWidth;
	public static int screenHeight;
	private TextView text_delete_id;
	private TextView text_detail_id;
}

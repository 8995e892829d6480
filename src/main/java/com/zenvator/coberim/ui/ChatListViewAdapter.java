/*
 * Binds a Vector of chat messages to list rows and gives each row copy, collect-toggle and delete
 * actions. getView inflates or reuses a row, rebinds the three click listeners to the current
 * message, and fills the time, title and HTML content. It also picks the collect icon and sets
 * text sizes from the font setting. The collect and delete actions write to the databases first,
 * and only on success change the message or the shared list and call notifyDataSetChanged to
 * redraw. The adapter keeps the caller's Vector itself, so caller edits to it show up after a
 * notify.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import java.util.Vector;

import org.brileno.lib.bean.IMMessage;

public class ChatListViewAdapter extends BaseAdapter
{
	
	 /**
	  * Used both to inflate rows and to reach system services, databases and settings.
	  */
	 private Context context;
	 /**
	  * Shared with the caller by reference and may be null, which getCount treats as an empty
	  * list.
	  */
	 private  Vector<IMMessage> dataList;
	 
	 public ChatListViewAdapter(Context context ,Vector<IMMessage> dataList)
	 {
		 this.context = context;
		 this.dataList = dataList;
	 }
	 
	@Override
	public void notifyDataSetChanged () {
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the live Vector rather than a copy, so edits through it change what the adapter
	 * shows.
	 */
	public Vector<IMMessage> getDataList() {
		return dataList;
	}
	public void setDataList(Vector<IMMessage> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount()
	{
		// A null list yields zero rows, so getView is never asked for an item.
		return dataList == null ? 0:dataList.size();
	}

	public boolean removeChatMsg(IMMessage chatMsg) {
         // Vector.remove matches by equals, so false means a null argument, an empty list or no
         // equal element. It does not redraw the list, so the caller must call
         // notifyDataSetChanged.
         if(chatMsg != null && dataList != null && dataList.size() > 0 ) {
        	 return dataList.remove(chatMsg);
         }
		
		return false;
	}
	
	@Override
	public Object getItem(int position)
	{
		// There is no null check here; the list only calls this for positions below getCount.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are just positions, so after a removal every later row's id shifts down by one.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A recycled row already holds the layout; inflating with no parent means the row's root
		// layout params are not applied.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_record, null);
		}
		
		// Final so the listeners below can capture it; they are rebound on every call, so a
		// recycled row always acts on its current message.
		final IMMessage  chatMsg = (IMMessage) getItem(position);
		TextView sendTimeTv = (TextView) convertView.findViewById(R.id.tv_send_time);
		TextView titleTv = (TextView) convertView.findViewById(R.id.tv_item_title);
		TextView contentTv = (TextView) convertView.findViewById(R.id.tv_item_content);
		TextView copyView = (TextView) convertView.findViewById(R.id.chat_copy_id);
		TextView collectView = (TextView) convertView.findViewById(R.id.chat_collect_id);
		TextView  deleteView = (TextView) convertView.findViewById(R.id.chat_delete_id);
		copyView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Copies the raw content, while the row shows it rendered as HTML, so any markup
				// ends up in the clipboard.
				ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				c.setText(chatMsg.getContent());
				Toast.makeText(context, "复制成功，可以发给朋友们了。", Toast.LENGTH_LONG).show();
			}
		});
		collectView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//取消收藏
				if(chatMsg.isCollect()) {
					
					// The collection record is removed first, and the message flag is set to "0"
					// only if that succeeds. If it fails, nothing changes and no toast is shown.
					if (ConversationDBHandler.getInstance(context).deleteCollect(chatMsg))
					{
						 Toast.makeText(context.getApplicationContext(), "取消收藏",
			                        Toast.LENGTH_LONG).show();
						SQLiteDatabase sqd = MessageDBHandler.getInstance(context).getCurrentUserDataBase();
						
						MessageDBHandler.getInstance(context).updateCollect(sqd,chatMsg, "0");
						chatMsg.setCollect(false);
						notifyDataSetChanged();
						
					}
					
					
				}else {
					// Mirror of the branch above: the record is saved, then the flag is set to "1"
					// and the in-memory state is set to collected.
					if (ConversationDBHandler.getInstance(context).saveCollect(chatMsg))
					{
						  Toast.makeText(context.getApplicationContext(), "收藏成功",
			                        Toast.LENGTH_LONG).show();
						 
						SQLiteDatabase sqd = MessageDBHandler.getInstance(context).getCurrentUserDataBase();
						MessageDBHandler.getInstance(context).updateCollect(sqd,chatMsg, "1");
						chatMsg.setCollect(true);
						notifyDataSetChanged();
					}
					
				}
			}
		});
		deleteView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				// Deletes by message id plus category id; the row leaves the list only after the
				// database delete reports success.
				if (MessageDBHandler.getInstance(context).deleteById(chatMsg.getMsgId(),chatMsg.getCateId()))
				{
					Toast.makeText(context.getApplicationContext(), "删除成功",
	                        Toast.LENGTH_LONG).show();
					dataList.remove(chatMsg);
					notifyDataSetChanged();
				}
				
			}
		});
		
		// Large font gives 20/26/23 sp for time/title/content, against 15/19/16 sp otherwise.
		if (SettingUtils.getInstance(context).isFontLargeSizeEnable())
		{
			sendTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		}else{
			sendTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}

		sendTimeTv.setText(chatMsg.getSendTime());
		
		titleTv.setText(chatMsg.getTitle());
	
		contentTv.setText(Html.fromHtml(chatMsg.getContent()));
		
		if(chatMsg.isCollect()) {
			
			   // setCompoundDrawables draws nothing useful unless bounds are set, so the bounds
			   // are taken from the drawable's own minimum size.
			   Drawable drawable= context.getResources().getDrawable(R.drawable.collect_selected2x);
		    	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
		    	collectView.setCompoundDrawables(drawable,null,null,null);
			
		}else {
			   
			   Drawable drawable= context.getResources().getDrawable(R.drawable.collect);
		    	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
		    	collectView.setCompoundDrawables(drawable,null,null,null);
		}

		return convertView;
	}

}

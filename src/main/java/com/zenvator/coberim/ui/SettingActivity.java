/*
 * Shows the settings screen as a standalone activity. On every resume it reads four flags (push,
 * large font, message sound, message vibration) from SettingUtils into check boxes, and each box's
 * click handler writes the box's new checked state back. Views are bound by id through
 * @ViewInject, whose click attribute names the handler method on this class. A receiver registered
 * in onCreate and unregistered in onDestroy finishes the activity when the close action is
 * broadcast, and the cancellation row opens CancellationActivity.
 */
package com.zenvator.coberim.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.SettingUtils;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置Activity
 */
public class SettingActivity extends BaseActivity
{
	@ViewInject(id = R.id.btn_back)
	TextView btnBack;
	@ViewInject(id = R.id.tv_msg_title)
	TextView tvTitle;
	
	@ViewInject(click = "onPushClick", id = R.id.cb_push)
	CheckBox cbPush;
	@ViewInject(click = "cancellationClick", id = R.id.cancellation_layout)
    RelativeLayout cancellationLayout;
	
	
	// 字体大小
	@ViewInject(click = "onFontLargeSizeClick", id = R.id.cb_font_large_size)
	CheckBox cbFontLargeSize; 

	// 消息声音提醒
	@ViewInject(click = "onMsgAudioRemClick", id = R.id.cb_audio_rem)
	CheckBox cbAudioRem;
	// 消息振动提醒
	@ViewInject(click = "onMsgVibrateRemClick", id = R.id.cb_viburate_rem)
	CheckBox cbVibrateRem;

	/**
	 * Kept in a field so that onDestroy can unregister the same instance that registerReceiver was
	 * given.
	 */
	private BroadcastReceiver closeBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_setting);
		initViews();
		registCloseBroadCast();
	}

	private void initViews()
	{
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
		
		tvTitle.setText("设置");
	}


	public void cancellationClick(View view) {

	        startActivity(new Intent(this,
	        		CancellationActivity.class));
	}
	

	/**
	 * Saves the push flag from the box's state after the click has already toggled it. The view is
	 * disabled while the write runs and re-enabled in finally, so a click that arrives while it is
	 * disabled returns at once, and an exception from SettingUtils is printed while the box stays
	 * usable.
	 */
	public void onPushClick(View v)
	{
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			SettingUtils.getInstance(this).setPushEnable(cbPush.isChecked());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			v.setEnabled(true);
		}
	}

	
	/**
	 * Any broadcast carrying the close action finishes this screen, whichever screen it is sent
	 * from.
	 */
	private void registCloseBroadCast()
    {
        closeBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                finish();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvator.coberim_close_action");

        // The receiver stays registered for the whole life of the activity, not only while it is
        // visible, until onDestroy removes it.
        registerReceiver(closeBroadcastReceiver, filter);
    }

	

	// onFontLargeSizeClick
	public void onFontLargeSizeClick(View v)
	{
		// Same disable, write and re-enable guard as onPushClick, applied to the large-font flag.
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			SettingUtils.getInstance(this).setFontLargeSizeEnable(cbFontLargeSize.isChecked());
		}
		catch (Exception e)
		{
			// The log tag is the fragment's class name, shared with the fragment's copy of this
			// handler.
			Log.e("SettingFragment", "onFontLargeSizeClick Exception.", e);
		}
		finally
		{
			v.setEnabled(true);
		}
	}

	// onMsgAudioRemClick
	public void onMsgAudioRemClick(View v)
	{
		// Same guard pattern, storing the message-sound flag.
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			SettingUtils.getInstance(this).setMsgAudioRemEnable(cbAudioRem.isChecked());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			v.setEnabled(true);
		}
	}

	// onMsgVibrateRemClick
	public void onMsgVibrateRemClick(View v)
	{
		// Same guard pattern, storing the message-vibration flag.
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			SettingUtils.getInstance(this).setMsgVibrateEnable(cbVibrateRem.isChecked());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			v.setEnabled(true);
		}
	}

	@Override
	public void onResume()
	{
		// Every flag is re-read on each resume, so the boxes show values that SettingFragment may
		// have written through SettingUtils while this screen was in the background.
		boolean pushEnable = SettingUtils.getInstance(this).isPushEnable();
		cbPush.setChecked(pushEnable);
		
		boolean fontLargeSize = SettingUtils.getInstance(this).isFontLargeSizeEnable();
		cbFontLargeSize.setChecked(fontLargeSize);
		boolean msgAudioRem = SettingUtils.getInstance(this).isMsgAudioRemEnable();
		cbAudioRem.setChecked(msgAudioRem);
		boolean msgVibrateRem = SettingUtils.getInstance(this).isMsgVibrateEnable();
		cbVibrateRem.setChecked(msgVibrateRem);

		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Paired with registerCloseBroadCast in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so these two calls must stay matched.
		unregisterReceiver(closeBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}

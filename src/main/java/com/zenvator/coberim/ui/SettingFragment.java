/*
 * Settings tab that offers the same four flag check boxes as the activity version and adds the
 * stored phone number, a row that opens the phone-number screen and a row that opens an about page
 * in WebUrlActivity. onResume pulls the number and the flags from SettingUtils into the views, and
 * each click handler writes its box's new state back. The phone number is changed through
 * startActivityForResult, and only an OK result makes onActivityResult call startGetMsg on the
 * host activity, which must be a MainActivity for that cast to succeed.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.util.SettingUtils;

import net.tsz.afinal.annotation.view.ViewInject;

public class SettingFragment extends BaseFragment
{
	/**
	 * onActivityResult matches this code to recognise a return from SettingPhoneNumberActivity;
	 * results with any other code go straight to super.
	 */
	private static final int REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER = 1003;
	
	@ViewInject(id = R.id.tv_top_header_title)
	TextView tvTitle;
	
	@ViewInject(click = "onPhoneSettingViewClick", id = R.id.phone_setting_layout)
	View phoneView;

	@ViewInject(click = "onPushClick", id = R.id.cb_push)
	CheckBox cbPush;
	// 手机号码
	@ViewInject(id = R.id.tv_phone_number)
	TextView tvTelephone;
	// 字体大小
	@ViewInject(click = "onFontLargeSizeClick", id = R.id.cb_font_large_size)
	CheckBox cbFontLargeSize; 

	// onAboutViewClick
	@ViewInject(click = "onAboutViewClick", id = R.id.setting_layout)
	View settingView;

	// 消息声音提醒
	@ViewInject(click = "onMsgAudioRemClick", id = R.id.cb_audio_rem)
	CheckBox cbAudioRem;
	// 消息振动提醒
	@ViewInject(click = "onMsgVibrateRemClick", id = R.id.cb_viburate_rem)
	CheckBox cbVibrateRem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.main_tab_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		tvTitle.setText("设置");
	}

	// onAboutViewClick
	public void onAboutViewClick(View v)
	{
		// Uses the same disable and re-enable guard as the check box handlers, so a failure to
		// start WebUrlActivity is printed instead of crashing the tab.
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			// Title and address are passed as extras under the keys that WebUrlActivity defines.
			Intent intent = new Intent(getActivity(), WebUrlActivity.class);
			intent.putExtra(WebUrlActivity.KEY_TITLE, "关于宇信通");
			intent.putExtra(WebUrlActivity.KEY_URL, "http://3g.vendor.example/about.htm");
			startActivity(intent);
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

	// onPhoneSettingViewClick
	public void onPhoneSettingViewClick(View v)
	{
		// The fragment's own startActivityForResult is called rather than the activity's, so the
		// result is delivered back to this fragment's onActivityResult with
		// REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER.
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			Intent intent = new Intent(this.getActivity(), SettingPhoneNumberActivity.class);
			startActivityForResult(intent, REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER);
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

	// onPushClick
	public void onPushClick(View v)
	{
		// Saves the push flag from the box's state after the click has toggled it. Exceptions are
		// printed and the view is re-enabled in finally.
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			SettingUtils.getInstance(this.getActivity()).setPushEnable(cbPush.isChecked());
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

	// onFontLargeSizeClick
	public void onFontLargeSizeClick(View v)
	{
		// Same guard pattern, storing the large-font flag; failures are logged rather than
		// printed.
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			SettingUtils.getInstance(this.getActivity()).setFontLargeSizeEnable(cbFontLargeSize.isChecked());
		}
		catch (Exception e)
		{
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
			SettingUtils.getInstance(this.getActivity()).setMsgAudioRemEnable(cbAudioRem.isChecked());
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
			SettingUtils.getInstance(this.getActivity()).setMsgVibrateEnable(cbVibrateRem.isChecked());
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
		// The number is refreshed on every resume, so a number saved by SettingPhoneNumberActivity
		// appears as soon as this tab is shown again.
		tvTelephone.setText(SettingUtils.getInstance(getActivity()).getTelephoneNumber());
		boolean pushEnable = SettingUtils.getInstance(this.getActivity()).isPushEnable(); 
		cbPush.setChecked(pushEnable);
		boolean fontLargeSize = SettingUtils.getInstance(this.getActivity()).isFontLargeSizeEnable();  
		cbFontLargeSize.setChecked(fontLargeSize);
		boolean msgAudioRem = SettingUtils.getInstance(this.getActivity()).isMsgAudioRemEnable(); 
		cbAudioRem.setChecked(msgAudioRem);
		boolean msgVibrateRem = SettingUtils.getInstance(this.getActivity()).isMsgVibrateEnable(); 
		cbVibrateRem.setChecked(msgVibrateRem);

		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER)
		{
			// A back press on the phone-number screen finishes it without setResult, so resultCode
			// is RESULT_CANCELED and message fetching is not restarted.
			if (resultCode == Activity.RESULT_OK)
			{
				((MainActivity) SettingFragment.this.getActivity()).startGetMsg();
			}
		}

		// super is called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}

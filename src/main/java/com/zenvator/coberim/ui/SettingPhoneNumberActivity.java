/*
 * Replaces the stored phone number. The OK button validates the entered text, then a background
 * thread saves the number, logs in a User whose id and name are both that number, and prepares the
 * chat connector to switch accounts. After that the UI thread sets RESULT_OK and finishes, which
 * SettingFragment reacts to when it gets the result.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.DeviceUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import org.brileno.lib.CChatConnectorManager;

public class SettingPhoneNumberActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = SettingPhoneNumberActivity.class.getSimpleName();
	private EditText etPhone;
	private Button btnOK;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_phone);
		initViews();
	}

	private void initViews()
	{
		etPhone = (EditText) findViewById(R.id.et_phone_number);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_ok)
		{
			onButtonChangePhoneNumberClick(v);
		}
	}

	private void onButtonChangePhoneNumberClick(View v)
	{
		if (!v.isEnabled())
		{
			return;
		}

		v.setEnabled(false);

		try
		{
			final String phoneNumber = etPhone.getText().toString();

			// The checks run in order (empty, then format, then unchanged); each failure shows a
			// toast and returns, and finally still re-enables the button.
			if (StringUtils.GetInstance(this).IsEmpty(phoneNumber))
			{
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}

			// 手机格式简单验证
			if (!DeviceUtil.GetInstance().isValidPhone(phoneNumber))
			{
				Toast.makeText(this, "手机号格式不正确，请检查后重试", Toast.LENGTH_SHORT).show();
				return;
			}

			// The comparison ignores case. Entering the number that is already stored stops here,
			// so nothing is saved and no account switch starts.
			if (phoneNumber.equalsIgnoreCase(SettingUtils.getInstance(this).getTelephoneNumber()))
			{
				Toast.makeText(this, "两次输入手机号不能相同", Toast.LENGTH_SHORT).show();
				return;
			}

			// The save, login and account switch run off the UI thread. Only setResult and finish
			// are posted back to it. The finally block re-enables the button as soon as the thread
			// starts, not when it ends.
			new Thread()
			{
				@Override
				public void run()
				{
					// 保存此手机号
					SettingUtils.getInstance(SettingPhoneNumberActivity.this).saveTelephoneNumber(phoneNumber);
					User user = new User();
					user.setUserId(phoneNumber);
					user.setUserName(phoneNumber);
					UserDBHandler.getInstance(SettingPhoneNumberActivity.this).loginAndSaveUser(user);
					CChatConnectorManager.getManager(SettingPhoneNumberActivity.this).readyToSwitchAccount();

					SettingPhoneNumberActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							SettingPhoneNumberActivity.this.setResult(Activity.RESULT_OK);
							SettingPhoneNumberActivity.this.finish();
						}
					});
				};
			}.start();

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
}

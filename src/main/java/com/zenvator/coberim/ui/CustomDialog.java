/*
 * Dialog with two modes chosen by type. Type 1 edits the user's phone number; any other type hides
 * the input and shows a call button. On confirm with a valid, changed number, a background thread
 * saves the number, logs in a user keyed by it and restarts message fetching on the host activity.
 * Type 2 asks for the CALL_PHONE permission and places a call if it is granted. The window is
 * sized to 8/9 of the shorter screen side, for example 960 px on a 1080 px wide screen.
 */
package com.zenvator.coberim.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.DeviceUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import org.brileno.lib.CChatConnectorManager;

public class CustomDialog extends Dialog {
	
	private String title;
	private Button confirm;
	private EditText myPhone;
	private TextView callphone;
	

	public CustomDialog(FragmentActivity context, int type, int theme,
			String title) {
		super(context, theme);
		this.title = title;
		mycontext = context;
		this.type = type;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popview_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		DisplayMetrics dm = mycontext.getApplicationContext().getResources()
				.getDisplayMetrics();
		screenWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels
				: dm.widthPixels;
		screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels
				: dm.heightPixels;
		this.getWindow().setLayout(screenWidth * 8 / 9, LayoutParams.WRAP_CONTENT);

		initView();
	}

	private void initView() {
		findViewById(R.id.cancle_id).setOnClickListener(onClickListener);
		confirm = (Button) findViewById(R.id.confirm_id);
		confirm.setOnClickListener(onClickListener);
		myPhone = (EditText) findViewById(R.id.myphone_id);
		callphone =  (TextView) findViewById(R.id.call_phone_number);
		// Only type 1 keeps the phone input visible; every other type hides the input, divider and
		// title and shows the number to call.
		if (type == 1) {
			confirm.setText("更改");
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.title)).setText(title);
		} else {
			confirm.setText("呼叫");
			callphone.setVisibility(View.VISIBLE);
			myPhone.setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
			findViewById(R.id.title).setVisibility(View.GONE);
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) {
			case R.id.cancle_id:
				dismiss();
				break;
			case R.id.confirm_id:
				if (type == 1) {
					// Disabling the button blocks double taps while a click is handled, and the
					// finally block re-enables it even after the early returns for invalid input.
					if(!v.isEnabled())
					{
						return;
					}
					v.setEnabled(false);
					try
					{
						final String newPhone = myPhone.getText().toString();
						// The empty check runs before the format check, so an empty field gets its
						// own toast.
						if (StringUtils.GetInstance(mycontext).IsEmpty(newPhone) == true)
						{
							Toast.makeText(mycontext, "手机号不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						
						if(!DeviceUtil.GetInstance().isValidPhone(newPhone))
						{
							Toast.makeText(mycontext, "手机号格式不正确，请检查后重试", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// A number equal to the stored one, ignoring case, shows a toast and keeps
						// the dialog open, so the thread never runs for an unchanged number.
						if ( newPhone.equalsIgnoreCase(SettingUtils.getInstance(mycontext).getTelephoneNumber()) == false ) {
							
							// The steps run in order: save the setting, save and log in the user,
							// prepare the connector for the account switch, then restart fetching.
							// The dialog dismisses without waiting for them. mycontext must be a
							// MainActivity, or the cast fails inside this thread.
							new Thread()
					    	 {
					    	   @Override
					    	   public void run() 
					    	   {
					    		   
					    		   SettingUtils.getInstance(mycontext).saveTelephoneNumber(newPhone);
					    		   
					    		   User user = new User();
					    		   // The phone number serves as both the user id and the user
					    		   // name.
					    		   user.setUserId(newPhone);
					    		   user.setUserName(newPhone);
					    		   
					    		   UserDBHandler.getInstance(mycontext).loginAndSaveUser(user);
						    	   
						    	   CChatConnectorManager.getManager(mycontext).readyToSwitchAccount();
						    	   
						    	   ((MainActivity)mycontext).startGetMsg();
						    }
					    }.start();//调用start启动线程
							
							dismiss();
							
						}else {
							
							Toast.makeText(mycontext, "两次输入手机号不能相同", Toast.LENGTH_SHORT).show();
							
						}
						
					}catch(Exception ex)
					{
						ex.printStackTrace();
						
					}finally
					{
						v.setEnabled(true);
					}
					
				} else if (type == 2) {
					
					//去打电话
					  RxPermissions rxPermissions = new RxPermissions(mycontext);

					    // If the permission is denied, accept does nothing and the dialog stays
					    // open. ACTION_CALL needs this permission to start the call.
					    rxPermissions
					        .request(Manifest.permission.CALL_PHONE)
					        .subscribe(new Consumer<Boolean>() {
					    @Override
					    public void accept(Boolean granted) throws Exception {
					       if (granted) {

				    		     Intent intent = new Intent();
				    			 intent.setAction(Intent.ACTION_CALL); 
				    			 intent.setData(Uri.parse("tel:" + "4000000000")); 
				    			 mycontext.startActivity(intent); 
					       }
					    }
					});
				}
				
				break;
			default:
				break;
			}
		}
	};

	private int type;
	private FragmentActivity mycontext;
	public static int screenWidth;
	public static int screenHeight;
}

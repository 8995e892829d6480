package com.zenvator.coberim;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.ui.BaseFragmentActivity;
import com.zenvator.coberim.util.ConfigConstant;
import com.zenvator.coberim.util.DeviceUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.util.Util;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.BrileNoClient;
import org.brileno.lib.CChatConnectorService;
import org.brileno.lib.exception.DeviceNotBindException;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.util.SettingUtil;

/**
 * 登录页
 */
public class LoginActivity extends BaseFragmentActivity {

    @ViewInject(id = R.id.et_phone_number)
    EditText etPhone;

    @ViewInject(click = "onButtonLoginClick", id = R.id.btn_login)
    View btnLogin;

    /**
     * The number being logged in, null while no login is pending, so authentication results of
     * other connections are ignored.
     */
    private String tel;

    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getIntent().getBooleanExtra("key_is_login_from_other_device", false)) {
            Toast.makeText(this, "您的账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The number is checked as SettingPhoneNumberActivity does: empty, then format.
     */
    public void onButtonLoginClick(View v) {
        String phoneNumber = etPhone.getText().toString();
        if (StringUtils.GetInstance(this).IsEmpty(phoneNumber)) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!DeviceUtil.GetInstance().isValidPhone(phoneNumber)) {
            Toast.makeText(this, "手机号格式不正确，请检查后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        readyToLogin(phoneNumber);
    }

    /**
     * Connecting authenticates the number. A service that is not running yet is started first
     * and the connection waits a second for it. The number and the user are saved before the
     * connection, as SettingPhoneNumberActivity does, so the messages the server sends right after
     * authenticating find the user's tables.
     */
    private void readyToLogin(final String phoneNumber) {
        tel = phoneNumber;
        showProgressDialog("", "正在登录...");
        boolean isStarted = CChatConnectorService._instance != null && CChatConnectorService.isRunning(this);
        if (!isStarted) {
            startService(new Intent(this, CChatConnectorService.class));
        }
        mHandler.postDelayed(() -> new Thread() {
            public void run() {
                SettingUtils.getInstance(LoginActivity.this).saveTelephoneNumber(phoneNumber);
                User appLocUser = new User();
                appLocUser.setUserId(phoneNumber);
                appLocUser.setUserName(phoneNumber);
                UserDBHandler.getInstance(LoginActivity.this).loginAndSaveUser(appLocUser);
                try {
                    BrileNoClient.connect(LoginActivity.this, phoneNumber, ConfigConstant.PUSH_MSG_HOST_NAME, ConfigConstant.PUSH_MSG_PORT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(() -> onConnectionFailed(ex));
                }
            }
        }.start(), isStarted ? 0 : 1000);
    }

    @Override
    public void onConnectionFailed(Exception ex) {
        if (tel != null) {
            tel = null;
            forgetNumber();
            hideProgressDialog();
            Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
        super.onConnectionFailed(ex);
    }

    @Override
    public void onAuthSuccessful(AuthResult result) {
        if (tel != null) {
            tel = null;
            // finish removes this listener, so it runs after the manager's loop over its listeners.
            mHandler.post(() -> {
                hideProgressDialog();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            });
        }
        super.onAuthSuccessful(result);
    }

    /**
     * A number bound to another device asks to bind this one: the manager has kept the number as
     * the new device's, so authenticating again asks the server to change the device. Cancelling
     * forgets it.
     */
    @Override
    public void onAuthFailed(Exception e) {
        if (tel != null) {
            hideProgressDialog();
            if (e instanceof DeviceNotBindException) {
                final String phoneNumber = tel;
                Util.getInstance(this).showBindDeviceRem(this, v -> readyToLogin(phoneNumber), v -> {
                    tel = null;
                    forgetNumber();
                    SettingUtil.GetInstance().SaveNewDeviceUid(LoginActivity.this, "");
                });
            } else {
                tel = null;
                forgetNumber();
                Toast.makeText(this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
        super.onAuthFailed(e);
    }

    /**
     * A login that fails or is cancelled removes the user and the number it saved, as logging out
     * does, so the next start opens LoginActivity again.
     */
    private void forgetNumber() {
        UserDBHandler.getInstance(this).loginOut();
        SettingUtils.getInstance(this).saveTelephoneNumber("");
    }
}

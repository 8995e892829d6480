/*
 * Side menu fragment whose four rows open UnorderProductActivity, ApplyProductActivity,
 * AboutUsActivity and SettingPhoneNumberActivity; all but the about screen are started for a
 * result. The phone number label is reloaded from SettingUtils on every resume, so a number
 * changed in the phone settings screen shows as soon as the menu is visible again.
 */
package com.zenvator.coberim;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvator.coberim.ui.AboutUsActivity;
import com.zenvator.coberim.ui.ApplyProductActivity;
import com.zenvator.coberim.ui.SettingPhoneNumberActivity;
import com.zenvator.coberim.ui.UnorderProductActivity;
import com.zenvator.coberim.util.SettingUtils;

public class RightMenuFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = RightMenuFragment.class.getSimpleName();

    /**
     * Request codes that tell apart the three screens started for a result when onActivityResult
     * is called.
     */
    final private int REQUEST_CODE_FOR_UNORDER_PRODUCT = 1001;
    final private int REQUEST_CODE_FOR_APPLY_PRODUCT = 1002;
    final private static int REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER = 1003;

    private TextView tvPhone;

    public RightMenuFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.right_menu_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.unorder_product_layout).setOnClickListener(this);
        view.findViewById(R.id.apply_product_layout).setOnClickListener(this);
        view.findViewById(R.id.setting_layout).setOnClickListener(this);
        view.findViewById(R.id.phone_setting_layout).setOnClickListener(this);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone_number);
    }

    /**
     * Reading the number here rather than once in onViewCreated picks up any change made in
     * SettingPhoneNumberActivity.
     */
    @Override
    public void onResume() {
        tvPhone.setText(SettingUtils.getInstance(getActivity()).getTelephoneNumber());
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unorder_product_layout:
                startActivityForResult(new Intent(getActivity(), UnorderProductActivity.class), REQUEST_CODE_FOR_UNORDER_PRODUCT);
                break;
            case R.id.apply_product_layout:
                startActivityForResult(new Intent(getActivity(), ApplyProductActivity.class), REQUEST_CODE_FOR_APPLY_PRODUCT);
                break;
            case R.id.setting_layout:
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;

            case R.id.phone_setting_layout:
                startActivityForResult(new Intent(getActivity(), SettingPhoneNumberActivity.class), REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER);
            default:
                break;
        }
    }

    /**
     * Results arrive here, but no request code leads to any action; the phone label is refreshed
     * by onResume instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER:
                break;
            default:
                break;
        }
    }
}

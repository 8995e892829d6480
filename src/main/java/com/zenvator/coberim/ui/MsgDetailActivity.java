/*
 * Shows the title and content of one stored IMMessage, found in FinalDb by the id passed under
 * KEY_EXTRA_MSG_ID, and closes when the back button is pressed. If the extra is missing or empty,
 * or no row has that id, the two text views keep their layout text.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.StringUtils;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.IMMessage;

public class MsgDetailActivity extends Activity {
    private static final String TAG = MsgDetailActivity.class.getSimpleName();

    /**
     * MsgContentFragment puts the message id under this key when a row is tapped.
     */
    public static final String KEY_EXTRA_MSG_ID = "key_extra_msg_id";

    private String msgId;
    private IMMessage imMessage;

    private TextView tvTitle;
    private TextView tvMsgContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msg_detail);

        initTitle();

        initView();
    }

    private void initTitle(){
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle = (TextView)findViewById(R.id.tv_msg_title);
    }

    private void initView(){
        tvMsgContent = (TextView)findViewById(R.id.tv_msg_content);
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra(KEY_EXTRA_MSG_ID)){
            msgId = intent.getStringExtra(KEY_EXTRA_MSG_ID);
        }

        // The database is read only when an id came in; otherwise imMessage stays null and nothing
        // is set.
        if(StringUtils.GetInstance(this).IsEmpty(msgId) == false){
            FinalDb finalDb = FinalDb.create(this);
            imMessage = finalDb.findById(msgId, IMMessage.class);
        }

        if(imMessage != null){
            tvTitle.setText(imMessage.getTitle());
            tvMsgContent.setText(imMessage.getContent());
        }
    }
}

/*
 * Shows the splash screen while the app starts. It displays a cached splash image, starts the chat
 * connector service, and checks on a worker thread whether the local menu database was filled. On
 * first run it parses the bundled enterprise_config.xml under a progress dialog and saves the
 * categories; otherwise a countdown runs. Both paths, and the skip label, end in message 1 on
 * mHandler, which opens the login screen when no telephone number is stored, or the main screen
 * when one is, and then finishes.
 */
package com.zenvator.coberim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.coberim.parse.MenuDataWithoutGroupParser;
import com.zenvator.coberim.util.CacheUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.CChatConnectorService;
import org.brileno.lib.bean.StateCategory;

/**
 * 闪屏页
 */

public class SplashActivity extends Activity {
    private ProgressDialog pd;
    ImageView splashView;
    Bitmap splashBitmap;
    TextView countView;
    /**
     * Holds the countdown subscription so that onDestroy can stop it before it sends message 1
     * after the activity is gone.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();


    /**
     * Built with the main thread's looper while the activity is constructed, so worker threads
     * post here for dialog and navigation work.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    List<StateCategory> cateList = (List<StateCategory>) msg.obj;
                    // Case 0 expects msg.obj to be the category list; a null or empty list has no
                    // return, so control falls through into case 1.
                    if(cateList != null && cateList.size() > 0){
                        readyToInitDB(cateList);
                        return;
                    }
                    // 没有菜单数据时直接进入下一页

                case 1:
                    hideRemLoading();
                    String tel = SettingUtils.getInstance(SplashActivity.this).getTelephoneNumber();
                    if (StringUtils.GetInstance(SplashActivity.this).IsEmpty(tel) ) {
                        startActivity(new Intent(SplashActivity.this,
                                LoginActivity.class));
                    } else {
                        startActivity(new Intent(SplashActivity.this,
                                MainActivity.class));
                    }
                    finish();
                    break;
                case 2:
                    showRemLoading();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        splashView = (ImageView) this.findViewById(R.id.default_show);
        countView = (TextView) this.findViewById(R.id.count_view);
        // Skipping sends the same message 1 that the countdown sends when it completes.
        countView.setOnClickListener(v -> mHandler.sendEmptyMessage(1));
        setSplashBitmap();
        startSocketService();
        readyToCheckDB();

    }

    private void countdown(){
        SharedPreferences preferences = getSharedPreferences("splash", Context.MODE_PRIVATE);
        // Falls back to 5 seconds when no splash_time was saved.
        int time = preferences.getInt("splash_time", 5);

        // Emits 0, 1, 2, … once a second, starting at once. With time 5, take(6) gives six ticks,
        // mapped to 5, 4, 3, 2, 1, 0, and completion about five seconds in sends message 1.
        // observeOn keeps view updates on the main thread, since countdown is called from a worker
        // thread.
        Disposable disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(time + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(l -> time - l)
                .subscribe(c -> {
                            countView.setVisibility(View.VISIBLE);
                            countView.setText(String.valueOf(c) + "s 跳过");
                        },
                        e -> {},
                        () -> mHandler.sendEmptyMessage(1));
        compositeDisposable.add(disposable);
    }

    private void setSplashBitmap() {
        try {
            String path = CacheUtil.getSplashImage(this);
            // With no cached path, or when decoding throws, the layout's default image stays;
            // decodeFile can also return null for an unreadable file.
            if(!TextUtils.isEmpty(path)) {
                splashBitmap = BitmapFactory.decodeFile(path);
                splashView.setImageBitmap(splashBitmap);
            }

        } catch (Exception e) {

        }
    }

    private void readyToInitDB(List<StateCategory> cateList) {
        new Thread() {

            @Override
            public void run() {
                FinalDb db = FinalDb.create(SplashActivity.this);
                // Categories with an empty parent id are not stored.
                for (StateCategory cate : cateList) {
                    if (!StringUtils.GetInstance(SplashActivity.this)
                            .IsEmpty(cate.getParentCateId())) {
                        db.save(cate);
                    }
                }
                // Setting the flag after saving makes the next launch take the countdown branch in
                // readyToCheckDB instead of parsing again.
                SettingUtils.getInstance(SplashActivity.this).setDBInitied(true);
                mHandler.sendEmptyMessage(1);
            }
        }.start();
    }

    private void readyToCheckDB() {

        new Thread() {

            @Override
            public void run() {

                boolean dbinited = SettingUtils.getInstance(SplashActivity.this).isDBInitied();
                if (!dbinited) {
                    // The dialog is shown through the handler because this code runs on a worker
                    // thread.
                    mHandler.sendEmptyMessage(2);
                    // 如果未进行过本地菜单初始化，读取enterprise_config.xml
                    MenuDataWithoutGroupParser parser = new MenuDataWithoutGroupParser(SplashActivity.this, mHandler,0);
                    try {
                        parser.parseMenu(getAssets().open("enterprise_config.xml"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else{
                    countdown();

                }

            }
        }.start();
    }

    private void startSocketService(){
        Intent i = new Intent(this,CChatConnectorService.class);
        startService(i);
    }

    private void stopSocketService(){
        Intent i = new Intent(this,CChatConnectorService.class);
        stopService(i);
    }

    //初始化时显示加载框
    private void showRemLoading() {
        pd = ProgressDialog.show(this, "", "正在初始化...");
    }

    //初始化完成后隐藏加载框
    private void hideRemLoading() {
        // pd stays null on the path where the database was already filled, because only
        // showRemLoading creates it.
        if (pd != null && pd.isShowing()) {
            pd.cancel();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeDisposable.clear();
        if(splashBitmap != null && !splashBitmap.isRecycled())
            splashBitmap.recycle();
    }
}

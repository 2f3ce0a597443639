/*
 * Entry screen that records in shared preferences that the app has been started, then opens
 * DeviceListActivity and finishes itself.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;

public class StartFlashActivity extends BaseActivity {
    /**
     * Delay time
     */
    private static final int DELAY = 1000; 
    /**
     * Static, so it keeps its value for the life of the process.
     */
    private static boolean hasStartedBefore=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 判断是否是第一次开启应用 
        SharedPreferences sharedPreferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall, MODE_PRIVATE);
        // Reads false when the key is missing, as on first install.
        hasStartedBefore = sharedPreferences.getBoolean(Constant.SZEUREKA_BLEFirstStart, false);
        // 获取编辑器 
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writing true makes every later launch read true.
        editor.putBoolean(Constant.SZEUREKA_BLEFirstStart, true);// 是否第一次打开 
        // 提交修改 
        editor.commit();
        // 始终跳过启动画面，直接进入主界面
        hasStartedBefore=true;
        // The flag is set to true just above, so this branch runs: the redirect is posted with
        // zero delay, runs after onCreate returns, sets no layout and uses no transition
        // animation.
        if (hasStartedBefore) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // 跳转到主界面 
                    Intent intent = new Intent(StartFlashActivity.this,
                            DeviceListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    StartFlashActivity.this.startActivity(intent);
                    // 结束当前的activity 
                    StartFlashActivity.this.finish();
                }

            }, 0);

        } else {
            // 设置界面布局
            setContentView(R.layout.activity_splashscreen);
            // Shows the splash layout for DELAY (1000 ms) before opening the list with the
            // first-start extra set to false.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // 显示启动画面后跳转到主界面
                    Intent intent = new Intent(StartFlashActivity.this,
                            DeviceListActivity.class);
                    intent.putExtra(Constant.SZEUREKA_BLEFirstStart, false);
                    StartFlashActivity.this.startActivity(intent);
                    // 结束当前的activity 
                    StartFlashActivity.this.finish();
                }
            }, DELAY);
        }
    }

}

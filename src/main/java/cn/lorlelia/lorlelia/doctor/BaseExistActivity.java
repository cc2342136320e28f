/*
 * Quits the whole app on a second back press within two seconds, closing the shared database
 * before the process exits.
 */
package cn.lorlelia.lorlelia.doctor;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.utils.DBUtils;

/**
 * 界面基类，使2次点击后退键后退出程序的类
 *
 */
public class BaseExistActivity extends BaseActivity {
	
	/**
	 * 首次点击后退时间
	 */
	private long mPressedTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 屏幕竖直显示
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
        long mNowTime = System.currentTimeMillis();//获取本次按键时间  
        // A first press at 10000 ms (mPressedTime 0) shows the tip and stores 10000. A press at
        // 11500 (gap 1500) exits, one at 12500 (gap 2500) shows the tip again, and a gap of
        // exactly 2000 exits.
        if((mNowTime - mPressedTime) > 2000){//比较两次按键时间差  
        	Toast.makeText(this, R.string.exist_tip, Toast.LENGTH_SHORT).show();
            mPressedTime = mNowTime;  
        }else{//退出程序  
        	DBUtils.db.close();
            this.finish();  
            System.exit(0);  
        }
	}
}

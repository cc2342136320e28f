package cn.lorlelia.lorlelia.doctor.utils;

import android.os.Environment;

/**
 * 常量
 */
public class Constants {
	// 用户头像保存目录
	public static final String ICON_PATH = Environment.getExternalStorageDirectory() + "/lorlelia/doctor/icon/";
}

/*
 * Small static helpers. One reads this app's version name from the package manager, logging and
 * returning an empty string if the package is not found. The other decodes an image file into a
 * Bitmap, returning null when no file exists at the path.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import java.io.File;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lidroid.xutils.util.LogUtils;

/**
 * 通用工具
 */
public class Utils {

	/**
	 * 当前版本名，取不到时返回空串
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("get version name error", e);
			return "";
		}
	}

	/**
	 * 读取本地图片，文件不存在时返回null
	 */
	public static Bitmap getDiskBitmap(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}

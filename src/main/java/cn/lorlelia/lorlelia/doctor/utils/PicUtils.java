/*
 * Saves a bitmap as a JPEG file in the app's private files directory and returns its path.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;

import com.lidroid.xutils.util.LogUtils;

/**
 * 图片保存
 */
public class PicUtils {

	/**
	 * 以JPEG存入应用的files目录，返回文件路径，失败返回null
	 */
	public static String savePicture(Context context, String name, Bitmap bitmap) {
		File file = new File(context.getFilesDir(), name);
		// An existing file with the same name is overwritten, and the stream is closed even when
		// writing fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			LogUtils.e("save picture error", e);
			return null;
		}
	}
}

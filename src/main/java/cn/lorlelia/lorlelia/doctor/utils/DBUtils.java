/*
 * Holds the single static database handle; createDB must run before db is used, or db is still
 * null.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * 本地数据库
 */
public class DBUtils {
	public static DbUtils db;

	public static void createDB(Context context) {
		db = DbUtils.create(context, "lorlelia_doctor.db");
	}
}

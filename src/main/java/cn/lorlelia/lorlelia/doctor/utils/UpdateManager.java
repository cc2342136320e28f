/*
 * Checks the server for a newer build and, if there is one, offers it in a dialog, downloads the
 * package on a worker thread and opens the system installer. checkUpdate's callback compares
 * versionCode with the installed one. On confirm, showNoticeDialog turns the returned url into an
 * absolute one. download streams that url to a file while a non-cancelable progress dialog blocks
 * the screen. It then returns to the main thread to dismiss the dialog and either launch the
 * installer or show an error toast.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.R;
import cn.lorlelia.lorlelia.doctor.components.CustomDialog;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;

/**
 * 检查新版本，有则提示下载并安装
 */
public class UpdateManager {
	/**
	 * Base for both the check request and relative download paths.
	 */
	private static final String HOST = "https://www.health-helper.example";
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * 服务器版本号大于已安装的才提示；请求失败不提示
	 */
	public void checkUpdate() {
		JkHttpUtils.sendHttpRequest(HttpMethod.GET, HOST + "/api/app/latestVersion?appType=2", new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// A non-zero returnCode means no prompt; a missing key or malformed body is
					// caught and logged below.
					if (json.getInt("returnCode") != 0) {
						return;
					}
					JSONObject data = json.getJSONObject("data");
					if (data.getInt("versionCode") > getVersionCode()) {
						showNoticeDialog(data.getString("versionName"), data.getString("url"));
					}
				} catch (JSONException e) {
					LogUtils.e("check update error", e);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e("check update error:" + msg);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 makes any server versionCode above 0 look newer.
			return 0;
		}
	}

	private void showNoticeDialog(String versionName, final String url) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(R.string.update_title);
		builder.setMessage(context.getString(R.string.update_message, versionName));
		builder.setPositiveButton(R.string.button_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Absolute urls pass through; "apk/a.apk" becomes HOST + "/apk/a.apk", and
				// "/apk/a.apk" gets no second slash.
				download(url.startsWith("http") ? url : HOST + (url.startsWith("/") ? "" : "/") + url);
			}
		});
		builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 子线程下载安装包，完成后在主线程打开安装界面
	 */
	private void download(final String url) {
		final JKProgressDialog dialog = JKProgressDialog.show(context, context.getString(R.string.downloading), false, null);
		// Bound to the main looper so the completion code can touch dialogs and start activities
		// after the worker thread finishes.
		final Handler handler = new Handler(Looper.getMainLooper());
		// A fixed name, so each download overwrites the previous package.
		final File apk = new File(context.getExternalFilesDir(null), "doctor_update.apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try (InputStream in = JkHttpUtils.getImageStream(url); OutputStream out = new FileOutputStream(apk)) {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					// Set only after the whole stream is copied; any exception, including one from
					// opening the stream, leaves it false.
					ok = true;
				} catch (Exception e) {
					LogUtils.e("download apk error", e);
				}
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (success) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							// Needed because the context may not be an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} else {
							Toast.makeText(context, R.string.http_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}

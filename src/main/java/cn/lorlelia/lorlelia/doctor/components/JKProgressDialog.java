/*
 * Shows a themed loading dialog that ignores taps outside it; the static show builds it, sets the
 * message, cancel behaviour and listener, then displays it and returns it so the caller can
 * dismiss it later.
 */
package cn.lorlelia.lorlelia.doctor.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.R;

/**
 * 加载中提示框
 */
public class JKProgressDialog extends Dialog {

	public JKProgressDialog(Context context) {
		super(context, R.style.selectDialogTheme);
		setContentView(R.layout.jk_progress_dialog);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * 创建并显示
	 */
	public static JKProgressDialog show(Context context, CharSequence message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		JKProgressDialog dialog = new JKProgressDialog(context);
		((TextView) dialog.findViewById(R.id.progressMessage)).setText(message);
		// With cancelable false the back key cannot close it either, so the caller must dismiss
		// it.
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}

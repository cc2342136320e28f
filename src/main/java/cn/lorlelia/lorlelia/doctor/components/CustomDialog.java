/*
 * Builds a themed dialog with a title, a message and two buttons. The Builder only stores values;
 * create sets the layout, fills the texts and wires each button so that a click calls its listener
 * with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. The listener decides whether to dismiss,
 * since the button does nothing else.
 */
package cn.lorlelia.lorlelia.doctor.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.R;

/**
 * 自定义样式的提示框，由Builder创建
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private int positiveTextId;
		private int negativeTextId;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			// Resolves the string resource at once through the builder's context, then stores it
			// as the String overload does.
			return setTitle(context.getString(titleId));
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getString(messageId));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			// create expects both setPositiveButton and setNegativeButton to have been called,
			// since each button's text comes from its stored resource id and each click goes
			// straight to its stored listener.
			positiveTextId = textId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeTextId = textId;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context, R.style.selectDialogTheme);
			dialog.setContentView(R.layout.custom_dialog);
			// Views are looked up from the window's decor view, which holds the content set just
			// above.
			View layout = dialog.getWindow().getDecorView();
			((TextView) layout.findViewById(R.id.dialogTitle)).setText(title);
			((TextView) layout.findViewById(R.id.dialogMessage)).setText(message);
			initButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveTextId, positiveListener, BUTTON_POSITIVE);
			initButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeTextId, negativeListener, BUTTON_NEGATIVE);
			return dialog;
		}

		private void initButton(final CustomDialog dialog, Button button, int textId,
				final DialogInterface.OnClickListener listener, final int which) {
			button.setText(textId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}

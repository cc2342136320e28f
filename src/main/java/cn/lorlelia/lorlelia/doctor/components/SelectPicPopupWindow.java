/*
 * Full-width bottom popup with take-photo, pick-photo and cancel buttons; the caller attaches
 * handlers for the first two, and only cancel closes the window by itself.
 */
package cn.lorlelia.lorlelia.doctor.components;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lorlelia.lorlelia.doctor.R;

/**
 * 底部弹出的选择框：拍照、从相册选择、取消
 */
public class SelectPicPopupWindow extends PopupWindow {
	private View takePhotoBtn;
	private View pickPhotoBtn;

	public SelectPicPopupWindow(Activity context) {
		super(context);
		// Inflated without a parent, so the width and height set on the popup below decide its
		// size.
		View view = context.getLayoutInflater().inflate(R.layout.select_pic_popup, null);
		takePhotoBtn = view.findViewById(R.id.takePhotoBtn);
		pickPhotoBtn = view.findViewById(R.id.pickPhotoBtn);
		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so the popup receives key events such as back, which closes it.
		setFocusable(true);
		// 有背景才能点击外部关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setTakePhotoListener(View.OnClickListener listener) {
		// A handler that should close the window must call dismiss itself.
		takePhotoBtn.setOnClickListener(listener);
	}

	public void setPickPhotoListener(View.OnClickListener listener) {
		pickPhotoBtn.setOnClickListener(listener);
	}
}

/*
 * Shows one image at a time from the urlArray extra, starting at the url extra, and steps forward
 * on each tap, wrapping at the end; showImage loads the current url and updates the position
 * label.
 */
package cn.lorlelia.lorlelia.doctor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Arrays;

/**
 * 查看大图，点击图片显示下一张
 */
public class ImagePagerActivity extends Activity {
	@ViewInject(R.id.pagerImage)
	private ImageView pagerImage;
	@ViewInject(R.id.pagerIndex)
	private TextView pagerIndex;

	private String[] urlArray;
	private int index;
	private BitmapUtils bmUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);
		ViewUtils.inject(this);
		bmUtils = ((JKApplication) getApplication()).getBmUtils();
		urlArray = getIntent().getStringArrayExtra("urlArray");
		// indexOf gives -1 when the url extra is absent or not in the array, so max clamps the
		// start to the first image.
		index = Math.max(0, Arrays.asList(urlArray).indexOf(getIntent().getStringExtra("url")));
		showImage();
	}

	@OnClick(R.id.pagerImage)
	public void nextImage(View view) {
		// Wraps past the end, e.g. with 3 urls index 2 becomes (2+1)%3 = 0, shown as 1/3.
		index = (index + 1) % urlArray.length;
		showImage();
	}

	private void showImage() {
		bmUtils.display(pagerImage, urlArray[index]);
		pagerIndex.setText((index + 1) + "/" + urlArray.length);
	}
}

/*
 * Encodes text into a 400-pixel QR bitmap, paints it black on white, optionally stamps a scaled
 * logo in the centre, and writes it as a PNG into a qrcode folder under the cache directory.
 * getCacheDir supplies and creates that folder. Both createQRImage overloads report success as a
 * boolean, and encoding or file errors give false.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lidroid.xutils.util.LogUtils;

/**
 * 生成二维码图片（PNG），存在缓存目录下；耗时，需在子线程中调用
 */
public class QRCodeUtil {
	// 二维码边长（像素）
	private static final int QR_SIZE = 400;
	/**
	 * Holds the application context, so an instance does not keep an Activity alive.
	 */
	private Context context;

	private QRCodeUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * 不持有对象，每次按当前上下文创建
	 */
	public static QRCodeUtil getInstance(Context context) {
		return new QRCodeUtil(context);
	}

	/**
	 * 二维码图片目录，不存在则创建
	 */
	public String getCacheDir() {
		File dir = new File(context.getCacheDir(), "qrcode");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public boolean createQRImage(String content, String fileName) {
		return createQRImage(content, null, fileName);
	}

	/**
	 * logo不为null时，缩放到二维码的1/5画在中间
	 */
	public boolean createQRImage(String content, Bitmap logo, String fileName) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// 高容错，中间盖住一块仍能识别
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// A one-module quiet zone around the code.
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major order: pixel (x, y) sits at y * width + x, the layout setPixels
					// expects with stride width.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			if (logo != null && logo.getWidth() > 0) {
				int logoW = width / 5;
				// Keeps the logo's aspect ratio: with a 400-pixel matrix, logoW is 80, and a
				// 200x100 logo gets logoH = 100*80/200 = 40.
				int logoH = logo.getHeight() * logoW / logo.getWidth();
				// Centres the logo; for the 80x40 case the box runs from (160, 180) to (240, 220).
				Rect dst = new Rect((width - logoW) / 2, (height - logoH) / 2, (width + logoW) / 2, (height + logoH) / 2);
				new Canvas(bitmap).drawBitmap(logo, null, dst, null);
			}
			try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), fileName))) {
				// Returns what compress reports; the file is closed either way.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (WriterException | IOException e) {
			LogUtils.e("create qrcode error", e);
			return false;
		}
	}
}

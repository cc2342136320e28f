/*
 * Static wrappers that send xUtils requests with a fresh HttpUtils on each call: without a body,
 * with a JSON body, or synchronously for a raw response stream.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import java.io.InputStream;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * http请求，都经过xUtils的HttpUtils
 */
public class JkHttpUtils {

	public static void sendHttpRequest(HttpMethod method, String url, RequestCallBack<String> callBack) {
		new HttpUtils().send(method, url, callBack);
	}

	/**
	 * 以json为请求体
	 */
	public static void sendHttpRequest(HttpMethod method, String url, String json, RequestCallBack<String> callBack) {
		RequestParams params = getSignParameter();
		// The JSON string becomes the raw request body instead of form fields.
		params.setBodyContent(json);
		new HttpUtils().send(method, url, params, callBack);
	}

	/**
	 * 同步读取图片等文件，调用者需在子线程中使用并关闭流
	 */
	public static InputStream getImageStream(String url) throws HttpException {
		return new HttpUtils().sendSync(HttpMethod.GET, url);
	}

	/**
	 * 请求参数的起点；接口不要求签名字段，所以是空参数
	 */
	public static RequestParams getSignParameter() {
		// Returns a new RequestParams on each call, so callers may change it freely.
		return new RequestParams();
	}
}

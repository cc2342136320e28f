/*
 * Shows the signed-in doctor's invite code and a QR code for an invite link, and shares that link
 * through the WeChat open SDK. onCreate reads the user from LoginCallBack.userInfo and looks for a
 * cached PNG named after the user's guid. If the file is absent, a worker thread renders it,
 * optionally with the doctor's icon as a logo, and posts SHOW_QRCODE so the handler displays it on
 * the main thread. Sharing first fetches a title and summary from the server and falls back to
 * string resources when that does not work. A button copies the invite code to the clipboard.
 */
package cn.lorlelia.lorlelia.doctor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.callback.LoginCallBack;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.data.UserInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.QRCodeUtil;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QrcodeActivity extends BaseActivity
{

    /**
     * Message code sent by the QR-building thread once the image file has been written.
     */
    public static final int SHOW_QRCODE = 1;

    private String inviteCode;

    private UserInfo userInfo;

    /**
     * Cache file of the QR image; its file name must match the one passed to createQRImage so that
     * later visits find it.
     */
    private String qrcodePath;

    private BitmapUtils bmUtils;

    /**
     * SDK handle, created and registered on the first share and reused afterwards.
     */
    private IWXAPI api;

    private ClipboardManager myClipboard;

    @ViewInject(R.id.backText)
    private TextView backText;

    @ViewInject(R.id.titleText)
    private TextView titleText;

    @ViewInject(R.id.topLayout)
    private LinearLayout topLayout;

    @ViewInject(R.id.my_qrcode)
    private ImageView qrcode;

    @ViewInject(R.id.inviteCode)
    private TextView inviteCodeTv;

    /**
     * The Handler is constructed together with the activity on the main thread, so it is bound to
     * the main looper. The bitmap display therefore runs on the UI thread even though the message
     * comes from a worker thread.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SHOW_QRCODE:
                    bmUtils.display(qrcode, qrcodePath);
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing by default.
            return false;
        }
    });

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.qrcode);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ViewUtils.inject(this);
        // Bitmap loading uses the shared instance held by JKApplication.
        bmUtils = ((JKApplication) getApplication()).getBmUtils();
        titleText.setText(R.string.qrcode_label);
        backText.setVisibility(View.VISIBLE);
        // The user must already be signed in, because the static userInfo from LoginCallBack is
        // read directly.
        userInfo = LoginCallBack.userInfo;
        inviteCode = userInfo.getInviteCode();
        // A missing invite code becomes an empty string, and codes are upper-cased; for example,
        // "ab12c" is shown and shared as "AB12C".
        inviteCode = inviteCode == null ? "" : inviteCode.toUpperCase();
        inviteCodeTv.setText(String.format(getResources().getString(R.string.my_invite_code), inviteCode));
        // For a guid "u1" this yields <cacheDir>/u1qrcode.png; the worker writes the same file
        // name, so the existence check succeeds on later visits.
        qrcodePath = QRCodeUtil.getInstance(this).getCacheDir() + "/" + userInfo.getGuid() + "qrcode.png";
        File qrcodeFile = new File(qrcodePath);
        // The image is built once per user. When the file already exists, it is displayed directly
        // with no thread or progress dialog.
        if (!qrcodeFile.exists())
        {
            final JKProgressDialog dialog = JKProgressDialog.show(this, getResources().getString(R.string.creating_qrcode), true,
                    null);
            // The network download and image encoding run off the main thread, and the result is
            // shown through the handler.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    // The logo source is chosen in priority order: the remote doctor icon, then a
                    // local image file, then no logo.
                    if (!TextUtils.isEmpty(userInfo.getDoctorIconPath()))
                    {
                        Bitmap bmp = null;
                        // try-with-resources closes the stream. A failed download is only logged
                        // and leaves bmp null, which is then passed on to createQRImage.
                        try (InputStream in = JkHttpUtils.getImageStream(userInfo.getDoctorIconPath()))
                        {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        QRCodeUtil.getInstance(QrcodeActivity.this).createQRImage(
                                "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_OAUTH_APP_ID&redirect_uri=https%3a%2f%2fwww.clinic.example%2fuserEntry.do%3fusertype=0%26inviteCode=" + inviteCode + "&response_type=code&scope=snsapi_userinfo&state=state",
                                bmp, userInfo.getGuid() + "qrcode.png");
                        // The logo bitmap is not needed once the QR image has been written, so its
                        // pixels are released.
                        if (bmp != null)
                            bmp.recycle();
                    }
                    else if (!TextUtils.isEmpty(userInfo.getLocalPath()))
                    {
                        Bitmap bmp = BitmapFactory.decodeFile(userInfo.getLocalPath());
                        QRCodeUtil.getInstance(QrcodeActivity.this).createQRImage(
                                "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_OAUTH_APP_ID&redirect_uri=https%3a%2f%2fwww.clinic.example%2fuserEntry.do%3fusertype=0%26inviteCode=" + inviteCode + "&response_type=code&scope=snsapi_userinfo&state=state",
                                bmp, userInfo.getGuid() + "qrcode.png");
                        if (bmp != null)
                            bmp.recycle();
                    }
                    else
                    {
                        // Uses the overload that takes no logo bitmap.
                        QRCodeUtil.getInstance(QrcodeActivity.this).createQRImage(
                                "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_OAUTH_APP_ID&redirect_uri=https%3a%2f%2fwww.clinic.example%2fuserEntry.do%3fusertype=0%26inviteCode=" + inviteCode + "&response_type=code&scope=snsapi_userinfo&state=state",
                                userInfo.getGuid() + "qrcode.png");
                    }
                    dialog.dismiss();
                    // Signals the main thread to display the file that is now in the cache.
                    QrcodeActivity.this.handler.sendEmptyMessage(SHOW_QRCODE);
                }
            }).start();
        }
        else
            bmUtils.display(qrcode, qrcodePath);
    }

    /**
     * 分享
     */
    @OnClick(R.id.shareWeixinBtn)
    public void shareToWeixin(View v)
    {
        // WXSceneSession sends the link to a single chat, while shareToPengyouquan uses
        // WXSceneTimeline.
        share2weixin(SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享至朋友圈
     */
    @OnClick(R.id.sharePengYouQuanBtn)
    public void shareToPengyouquan(View v)
    {
        share2weixin(SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Fetches the share text from the server, then sends the invite link as a webpage message to
     * the scene given in flag. A failed request and a body without the expected keys both fall
     * back to share with the default texts.
     */
    private void share2weixin(final int flag)
    {
        JKProgressDialog dialog = JKProgressDialog.show(QrcodeActivity.this,
                getResources().getString(R.string.loading), true, null);
        JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, "https://api.clinic.example/api/news/invite", new BaseRequestCallBack(
                QrcodeActivity.this, dialog)
        {

            @Override
            public void onFailure(HttpException e, String error)
            {
                share(null, null);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                String result = responseInfo.result;
                JSONTokener jsonParser = new JSONTokener(result);
                JSONObject data;
                try
                {
                    // The response must have the form {"data":{"title":...,"summary":...}}. A
                    // missing key, or a body that is no JSON object, triggers the fallback.
                    data = ((JSONObject) jsonParser.nextValue()).getJSONObject("data");
                    String title = data.getString("title");
                    String content = data.getString("summary");
                    share(title, content);
                }
                catch (JSONException | ClassCastException e)
                {
                    share(null, null);
                }
            }

            // A null title or content is replaced by string resources, with the content formatted
            // using the doctor's display name.
            private void share(String title, String content)
            {
                // The progress dialog is closed first, so it does not stay up on either branch
                // below.
                dismissDialog();
                if (api == null)
                {
                    api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WEIXIN_APP_ID");
                    api.registerApp("YOUR_WEIXIN_APP_ID");
                }
                if (title == null)
                    title = QrcodeActivity.this.getResources().getString(R.string.invite_title);
                if (content == null)
                    content = String.format(QrcodeActivity.this.getResources().getString(R.string.invite_content),
                            userInfo.getDisplayName());
                if (!api.isWXAppInstalled())
                {
                    Toast.makeText(getActivity(), R.string.weixin_uninstalled, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_OAUTH_APP_ID&redirect_uri=https%3a%2f%2fwww.clinic.example%2fuserEntry.do%3fusertype=0%26inviteCode=" + inviteCode + "&response_type=code&scope=snsapi_userinfo&state=state";
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = content;
                    // The thumbnail is the app logo scaled to 140x140 and encoded as PNG;
                    // bmpToByteArray recycles the scaled copy.
                    Bitmap bmp = BitmapFactory.decodeResource(QrcodeActivity.this.getResources(), R.drawable.logo_aboutus);
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 140, 140, true);
                    msg.thumbData = bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction id is the type followed by the current milliseconds, for
                    // example "webpage1234" at 1234 ms, which sets this request apart from others.
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // flag selects chat or timeline, as passed in by the button handler.
                    req.scene = flag;
                    api.sendReq(req);
                }
            }

            // Uses the dialog held by the base callback; the isShowing check makes repeated calls
            // harmless.
            private void dismissDialog()
            {
                JKProgressDialog progressDialog = getProgressDialog();
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            // Left empty, because this callback handles responses in its overridden onSuccess and
            // onFailure.
            @Override
            protected void processResult(JSONObject jsonObj)
            {
            }
        });
    }

    /**
     * Appends the current time in milliseconds to type; a null type yields the bare timestamp.
     */
    private String buildTransaction(final String type)
    {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes a bitmap as PNG bytes; the quality value of 100 has no effect for PNG, which is
     * lossless. When needRecycle is true, the bitmap is recycled after encoding, so callers must
     * not use it again.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle)
        {
            bmp.recycle();
        }

        // The bytes are copied out before closing; closing a ByteArrayOutputStream has no effect
        // on them.
        byte[] result = output.toByteArray();
        try
        {
            output.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @OnClick(R.id.inviteCodeBtn)
    public void copyInviteCode(View v)
    {
        // The clipboard service is looked up on first use and kept for later copies.
        if (myClipboard == null)
        {
            myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        }
        // The code serves as both the clip label and its text; if there is no code, an empty
        // string is copied.
        ClipData myClip = ClipData.newPlainText(inviteCode, inviteCode);
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(getApplicationContext(), R.string.invite_code_copied, Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.backText)
    public void previousPage(View v)
    {
        // Closes this screen, returning to whatever started it.
        this.finish();
    }
}

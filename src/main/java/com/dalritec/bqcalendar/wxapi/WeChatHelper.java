/*
 * Wraps the WeChat SDK's IWXAPI in one process-wide instance for logging in and for sharing text,
 * images and a link. registerApp must run first. Until then, and after unregisterApp, handleIntent
 * returns false and the login and send methods return without doing anything. Each login or send
 * call checks that WeChat is installed and supports the API, and shows a toast and stops if not.
 * Otherwise it builds a request and hands it to sendReq. Replies come back when WXEntryActivity
 * passes its intent to handleIntent.
 */
package com.dalritec.bqcalendar.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Toast;

import com.dalritec.bqcalendar.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeChatHelper {
    public static final String WXAPP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Created once by getInstance and kept for the rest of the process.
     */
    private static WeChatHelper me;
    private Context context;
    private IWXAPI wxApi;

    /**
     * Creation is double-checked under the class lock; only the first caller's context is stored,
     * and later arguments are ignored.
     */
    public static WeChatHelper getInstance(Context context) {
        if (me == null) {
            synchronized (WeChatHelper.class) {
                if (me == null) {
                    me = new WeChatHelper(context);
                }
            }
        }
        return me;
    }

    public void registerApp() {
        // A call while already registered does nothing; after unregisterApp, the next call creates
        // and registers a new IWXAPI.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, WXAPP_ID, true);
            wxApi.registerApp(WXAPP_ID);
        }
    }

    public void unregisterApp() {
        if (wxApi != null) {
            wxApi.unregisterApp();
            // Clearing the field turns every other method into a no-op until registerApp runs
            // again.
            wxApi = null;
        }
    }

    /**
     * A false result makes WXEntryActivity finish at once, which is also what happens while the
     * app is unregistered.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (wxApi != null) {
            return wxApi.handleIntent(intent, handler);
        }
        return false;
    }

    /**
     * Toasts here use the context stored by getInstance, and a false result from sendReq shows a
     * login failure toast.
     */
    public void loginToWeChat() {
        if (wxApi != null) {
            // 检查是否安装了微信
            boolean isInstalled = wxApi.isWXAppInstalled();
            if (!isInstalled) {
                Toast.makeText(context, "请安装微信", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查微信版本是否支持
            boolean isSupport = wxApi.isWXAppSupportAPI();
            if (!isSupport) {
                Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
                return;
            }

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "trustus";
            boolean res = wxApi.sendReq(req);
            if (!res) {
                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The context parameter, not the stored one, supplies the toasts, the resources and the app
     * name.
     */
    public void sendDownloadUrlToWeChatTimeline(Context context) {
        if (wxApi != null) {
            // 检查是否安装了微信
            boolean isInstalled = wxApi.isWXAppInstalled();
            if (!isInstalled) {
                Toast.makeText(context, "请安装微信", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查微信版本是否支持
            boolean isSupport = wxApi.isWXAppSupportAPI();
            if (!isSupport) {
                Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
                return;
            }

            WXWebpageObject webPageObject = new WXWebpageObject();
            webPageObject.webpageUrl = "http://www.wandoujia.com/apps/com.dalritec.bqcalendar";
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = webPageObject;
            // 缩略图：在白色背景上绘制应用图标
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            // Drawing the icon onto a white bitmap of the same size turns its transparent pixels
            // white; the decoded icon is recycled once it has been drawn.
            Bitmap thumbBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbBmp);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bmp, 0, 0, null);
            bmp.recycle();
            ByteArrayOutputStream bmpOs = new ByteArrayOutputStream();
            // PNG is lossless, so quality 100 has no effect; the encoded bytes become the message
            // thumbnail.
            thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, bmpOs);
            message.thumbData = bmpOs.toByteArray();
            message.title = context.getString(R.string.app_name) + " - 简洁方便的日历APP(http://www.wandoujia.com/apps/com.dalritec.bqcalendar)";
            message.description = "http://www.wandoujia.com/apps/com.dalritec.bqcalendar";

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The link always goes to the timeline scene, while the text and image senders take
            // the scene as an argument.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.message = message;
            wxApi.sendReq(req);
        }
    }

    /**
     * wxScene is passed through unchanged, for example SendMessageToWX.Req.WXSceneTimeline; the
     * text is the media object, and description is set on the message beside it.
     */
    public void sendTextToWeChat(String text, String description, int wxScene) {
        if (wxApi != null) {
            // 检查是否安装了微信
            boolean isInstalled = wxApi.isWXAppInstalled();
            if (!isInstalled) {
                Toast.makeText(context, "请安装微信", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查微信版本是否支持
            boolean isSupport = wxApi.isWXAppSupportAPI();
            if (!isSupport) {
                Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
                return;
            }

            WXTextObject textObject = new WXTextObject();
            textObject.text = text;
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = textObject;
            message.description = description;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.scene = wxScene;
            req.message = message;
            wxApi.sendReq(req);
        }
    }

    public void sendImageToWeChat(Bitmap bitmap, String path, String title, String description, int wxScene) {
        if (wxApi != null) {
            // 检查是否安装了微信
            boolean isInstalled = wxApi.isWXAppInstalled();
            if (!isInstalled) {
                Toast.makeText(context, "请安装微信", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查微信版本是否支持
            boolean isSupport = wxApi.isWXAppSupportAPI();
            if (!isSupport) {
                Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
                return;
            }

            WXImageObject imageObject;
            // A non-null bitmap takes precedence and is sent as PNG bytes; path is used only when
            // bitmap is null.
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                imageObject = new WXImageObject();
                imageObject.imageData = baos.toByteArray();
            } else {
                imageObject = new WXImageObject();
                imageObject.imagePath = path;
            }
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = imageObject;
            message.title = title;
            message.description = description;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.scene = wxScene;
            req.message = message;
            // The share result arrives through WXEntryActivity.onResp, which passes
            // SendMessageToWX responses to the registered callbacks.
            wxApi.sendReq(req);
        }
    }

    private WeChatHelper(Context context) {
        // The stored context is used for toasts in loginToWeChat and in the text and image
        // senders, and for createWXAPI in registerApp.
        this.context = context;
    }
}

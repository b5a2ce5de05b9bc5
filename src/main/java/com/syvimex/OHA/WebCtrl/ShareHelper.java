package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;

import java.net.URLDecoder;

public class ShareHelper {
    public static String SHARE_SCHEME = "oha://share";
    public String targetPrefix = SHARE_SCHEME + "Target";
    public String titlePrefix = SHARE_SCHEME + "Title";
    public String msgPrefix = SHARE_SCHEME + "Msg";
    public String imagePrefix = SHARE_SCHEME + "Image";
    public String runPrefix = SHARE_SCHEME + "Run";

    public String wechatName = "weixin";

    String shareTarget = "";
    String shareTitle = "";
    String shareMsg = "";
    Bitmap shareImage = null;
    Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    /**
     * Maps only "weixin", in any case, to a package. Any other name gives "", which leaves the
     * chooser open to every matching app.
     */
    String targetPackage(String shareApp) {
        String targetPackage = "";
        if (shareApp.equalsIgnoreCase(wechatName)) {
            targetPackage = "com.tencent.mm";
        }

        return targetPackage;
    }

    public String judgeShareData(String strRequestShare) {
        String strResult;
        // Commands have the form "<prefix>_<url-encoded value>", e.g. "oha://shareTitle_..."
        if (strRequestShare.indexOf(SHARE_SCHEME) == -1) {
            strResult = "-1";
        } else {
            try {
                String[] pFieldSubArray = strRequestShare.split("_");
                int nFiledSize1 = pFieldSubArray.length;
                if (nFiledSize1 >= 2) {
                    if (pFieldSubArray[0].indexOf(targetPrefix) >= 0) {
                        shareTarget = targetPackage(pFieldSubArray[1]);
                    } else if (pFieldSubArray[0].indexOf(titlePrefix) >= 0) {
                        shareTitle = decodeUrl(pFieldSubArray[1]);
                    } else if (pFieldSubArray[0].indexOf(msgPrefix) >= 0) {
                        shareMsg = decodeUrl(pFieldSubArray[1]);
                    } else if (pFieldSubArray[0].indexOf(imagePrefix) >= 0) {
                        // The decoded value is discarded, so shareImage stays unchanged.
                        decodeUrl(pFieldSubArray[1]);
                    }
                } else if (nFiledSize1 >= 1) {
                    if (pFieldSubArray[0].indexOf(runPrefix) >= 0) {
                        sendShare();
                    }
                }
                // Unknown share prefixes also answer "OK".
                strResult = "OK";
            } catch (Exception e) {
                AppLog.error("JudgeSharData Exception:" + e.toString());
                strResult = "-1";
                e.printStackTrace();
            }
        }
        return strResult;
    }

    void resetShareData() {
        shareTarget = "";
        shareTitle = "";
        shareMsg = "";
    }

    /**
     * Puts shareMsg in the intent, restricts it to shareTarget when that is set, and titles the
     * chooser with shareTitle. The fields are cleared even if startActivity throws.
     */
    public void sendShare() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String Kdescription = Intent.EXTRA_TEXT;
        sendIntent.setType("text/plain");
        if(shareImage != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            Kdescription = "Kdescription";
        }
        sendIntent.putExtra(Kdescription, shareMsg);
        String ShareByCmd = shareTarget;
        AppLog.info("ShareByCmd = " + shareTarget);
        if (ShareByCmd.length() > 0) {
            sendIntent.setPackage(shareTarget);
        }
        try {
            context.startActivity(Intent.createChooser(sendIntent, shareTitle));
        } catch (Exception ShareExp) {
            ShareExp.printStackTrace();
            AppLog.error("share execption:" + ShareExp.toString());
        }
        resetShareData();
    }

    /**
     * Unlike sendShare, this lets exceptions from startActivity reach the caller.
     */
    public void shareAppLink() {
        String AppDownLoadLink = context.getString(R.string.AppPlayLink);

        String ShareContent = context.getString(R.string.IearTitle) + "\n" + AppDownLoadLink;

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.IearTitle)+context.getString(R.string.Share));
        shareIntent.putExtra(Intent.EXTRA_TEXT, ShareContent);

        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.ShareMsg)));

    }

    /**
     * Returns "" when decoding fails, for example on a malformed % sequence, so a bad title or
     * message blanks the field instead of keeping the raw text.
     */
    String decodeUrl(String UrlFolder) {
        String FolderResult;
        try {
            FolderResult = URLDecoder.decode(UrlFolder, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            FolderResult = "";
        }
        return FolderResult;
    }
}

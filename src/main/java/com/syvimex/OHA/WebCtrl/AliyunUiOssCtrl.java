package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Each operation below builds a request for the "oha-oss" bucket. The keys are formed under
 * "sync/".
 */
public class AliyunUiOssCtrl {

    private c.a.a.a.a.c_2 ossClient = null;

    private Context context;

    public AliyunUiOssCtrl(Context context) {
        this.context = context;
        // Endpoint and credentials are provided by the native SecurityNew library
        System.loadLibrary("SecurityNew");
        // The native getters used here need the library loaded on the line above, so that call
        // must stay first.
        c.a.a.a.a.g.d.f credentialProvider = new c.a.a.a.a.g.d.f(getKeyId(), getSecretId());
        c.a.a.a.a.a_2 conf = new c.a.a.a.a.a_2();
        conf.e(2 * 1000);
        conf.h(2 * 1000);
        conf.f(5);
        conf.g(2);
        ossClient = new c.a.a.a.a.d_2(this.context.getApplicationContext(), getEndPoint(), credentialProvider, conf);
    }

    /**
     * Nothing here closes the returned stream, so the caller owns it.
     */
    public InputStream getInputStream(String strUrl) throws c.a.a.a.a.b_2,c.a.a.a.a.e {

        com.syvimex.OHA.log.AppLog.info("AliyunCtrl.getInputStream() start");

        // Drops the first 23 characters and keys the rest under "sync/". A string shorter than 23
        // characters throws StringIndexOutOfBoundsException.
        String objectKey = "sync/" + strUrl.substring(23);
        // 构造下载文件请求
        c.a.a.a.a.i.a_2 get = new c.a.a.a.a.i.a_2("oha-oss", objectKey);

        InputStream ins = ossClient.a(get).f();

        com.syvimex.OHA.log.AppLog.info("AliyunCtrl.getInputStream() end");

        return ins;
    }

    public boolean isUrlObjectExist(String strUrl) throws MalformedURLException
    {
        URL myUrl = new URL(strUrl);
        // getPath keeps the leading slash and drops any query. For example, the path "/a/b.png"
        // gives the key "sync/a/b.png".
        String strUrlPath = myUrl.getPath();
        String strObjectKey = "sync"+strUrlPath;

        return isObjectExist(strObjectKey);
    }

    /**
     * Any client or service error yields false, so a missing object and a failed request look the
     * same.
     */
    private boolean isObjectExist(String strObjectKey){

        com.syvimex.OHA.log.AppLog.info("AliyunOssCtrl.isObjectExist(" + strObjectKey + ")");

        // 构造下载文件请求
        c.a.a.a.a.i.a_2 get = new c.a.a.a.a.i.a_2("oha-oss", strObjectKey);

        try {
            ossClient.a(get);
        } catch (c.a.a.a.a.b_2 clientException) {
            clientException.printStackTrace();
            com.syvimex.OHA.log.AppLog.info("AliyunOssCtrl.isObjectExist ClientException:"+clientException.getMessage());
            return false;
        } catch (c.a.a.a.a.e serviceException) {
            serviceException.printStackTrace();
            com.syvimex.OHA.log.AppLog.info("AliyunOssCtrl.isObjectExist ServiceException:"+serviceException.getMessage());
            return false;
        }

        return true;
    }

    private native String getSecretId();
    private native String getKeyId();
    private  native String getEndPoint();

}

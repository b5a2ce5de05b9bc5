/*
 * Fetches objects from an Alibaba Cloud OSS bucket, mapping each web URL to an object key made of
 * "sync" plus the URL's path. The constructor builds one OSS client, with its endpoint and access
 * keys read from native methods. getInputStream returns an object's content to the caller.
 * isUrlObjectExist tests whether the same key can be downloaded. Both lookups use the same bucket
 * name and the same key rule, so a URL that passes the existence check maps to the object
 * getInputStream fetches.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AliyunUiOssCtrl {

    /**
     * Built once in the constructor and shared by both lookups.
     */
    private com.alibaba.sdk.android.oss.OSS ossClient = null;

    private Context context;

    public AliyunUiOssCtrl(Context context) {
        this.context = context;
        // Endpoint and credentials are provided by the native SecurityNew library
        com.syvimex.oha_api.utility.DroidShellCtrl.loadLib(context, "SecurityNew");
        // The three native getters are called only here, after loadLib above, so moving them
        // before that call would leave them unbound.
        com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider credentialProvider = new com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider(getKeyId(), getSecretId());
        com.alibaba.sdk.android.oss.ClientConfiguration conf = new com.alibaba.sdk.android.oss.ClientConfiguration();
        // Connect and socket timeouts of 2000 ms each, at most 5 parallel requests, and 2 retries
        // after a failed request.
        conf.setConnectionTimeout(2 * 1000);
        conf.setSocketTimeout(2 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        ossClient = new com.alibaba.sdk.android.oss.OSSClient(this.context.getApplicationContext(), getEndPoint(), credentialProvider, conf);
    }

    /**
     * Returns the object's content stream, which the caller must close. Client and service errors,
     * including a missing object, reach the caller as exceptions rather than a null result.
     */
    public InputStream getInputStream(String strUrl) throws com.alibaba.sdk.android.oss.ClientException,com.alibaba.sdk.android.oss.ServiceException, MalformedURLException {

        com.syvimex.OHA.log.AppLog.info("AliyunCtrl.getInputStream() start");

        // The URL's path (with its leading slash) is keyed under "sync", as in isUrlObjectExist.
        String objectKey = "sync" + new URL(strUrl).getPath();
        // 构造下载文件请求
        com.alibaba.sdk.android.oss.model.GetObjectRequest get = new com.alibaba.sdk.android.oss.model.GetObjectRequest("oha-oss", objectKey);

        // The stream is left open here on purpose, because closing it is up to the caller.
        InputStream ins = ossClient.getObject(get).getObjectContent();

        com.syvimex.OHA.log.AppLog.info("AliyunCtrl.getInputStream() end");

        return ins;
    }

    public boolean isUrlObjectExist(String strUrl) throws MalformedURLException
    {
        URL myUrl = new URL(strUrl);
        String strUrlPath = myUrl.getPath();
        String strObjectKey = "sync"+strUrlPath;

        return isObjectExist(strObjectKey);
    }

    /**
     * Tests existence with a full GET and closes the stream right away. Any client or service
     * error, including a missing key, gives false.
     */
    private boolean isObjectExist(String strObjectKey){

        com.syvimex.OHA.log.AppLog.info("AliyunOssCtrl.isObjectExist(" + strObjectKey + ")");

        // 构造下载文件请求
        com.alibaba.sdk.android.oss.model.GetObjectRequest get = new com.alibaba.sdk.android.oss.model.GetObjectRequest("oha-oss", strObjectKey);

        try {
            InputStream content = ossClient.getObject(get).getObjectContent();
            if (content != null) {
                try {
                    // A failure to close is only logged, and the method still returns true.
                    content.close();
                } catch (java.io.IOException ioException) {
                    com.syvimex.OHA.log.AppLog.info("AliyunOssCtrl.isObjectExist IOException:"+ioException.getMessage());
                }
            }
        } catch (com.alibaba.sdk.android.oss.ClientException clientException) {
            clientException.printStackTrace();
            com.syvimex.OHA.log.AppLog.info("AliyunOssCtrl.isObjectExist ClientException:"+clientException.getMessage());
            return false;
        } catch (com.alibaba.sdk.android.oss.ServiceException serviceException) {
            serviceException.printStackTrace();
            com.syvimex.OHA.log.AppLog.info("AliyunOssCtrl.isObjectExist ServiceException:"+serviceException.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Implemented in the library loaded by the constructor, and used only there.
     */
    private native String getSecretId();
    private native String getKeyId();
    private  native String getEndPoint();

}

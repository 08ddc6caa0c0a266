/*
 * Image downloader for Universal Image Loader that sends the stored user access token as a Bearer
 * Authorization header on each network fetch. It takes the token from the TokenStore singleton,
 * opens an HTTP or HTTPS connection by scheme, sets GET, no caching, no redirect following and the
 * base class timeouts, then connects and logs the status code. Exceptions during setup are logged
 * and not rethrown. The response stream is opened after the try block and wrapped in buffered and
 * flushed streams for the image decoder.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.util.Log;

import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.entity.auth.Token;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 带授权的图片
 */

public class AuthImageLoader extends BaseImageDownloader {
    public AuthImageLoader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url=new URL(imageUri);
            Token token= TokenStore.getInstance().getUserToken();
            String accessToken=token.accessToken;

            // Both casts hold because HttpsURLConnection extends HttpURLConnection.
            if (ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.HTTPS) {
                conn=(HttpsURLConnection)url.openConnection();
            }else{
                conn=(HttpURLConnection)url.openConnection();
            }

            // A redirect response is returned as is instead of being followed to another address.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("User-Agent","Resty");
            // connectTimeout and readTimeout are inherited from BaseImageDownloader.
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.connect();
            int status = conn.getResponseCode();
            Log.i("返回码", String.valueOf(status));
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage(), e);
        }
        return new FlushedInputStream(new BufferedInputStream(conn.getInputStream()));

    }
}

/*
 * Builds and caches the shared Retrofit instance for the versioned API. Its OkHttp client adds the
 * stored access token through AuthRestInterceptor and uses 60-second connect, read and write
 * timeouts. getInstance creates the instance once, and reset rebuilds it so a newly stored token
 * is used. The create methods return unbuilt builders for other base paths or converters.
 */
package com.velvatro.com.classnote.data;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.CnoteApplication;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.auth.TokenStore;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitFactory {
  private static Retrofit retrofit = null;

  public static final Retrofit getInstance() {
    if (null == retrofit) {
      // Scalars converter must come before Gson so String bodies are not parsed as JSON
      Retrofit.Builder builder = new Retrofit.Builder().baseUrl(BuildConfig.API_ENDPOINT + API_VERSION).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create());
      // The token is read once here and fixed into the interceptor, so a later token change has no
      // effect until reset is called.
      AuthRestInterceptor interceptor = new AuthRestInterceptor(TokenStore.getInstance().getUserToken().accessToken);
      OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).writeTimeout(60,TimeUnit.SECONDS).addInterceptor(interceptor).build();
      builder.client(client);
      retrofit = builder.build();
    }

    return retrofit;
  }
  public static void reset(){
      Retrofit.Builder builder = new Retrofit.Builder().baseUrl(BuildConfig.API_ENDPOINT + API_VERSION).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create());
      AuthRestInterceptor interceptor = new AuthRestInterceptor(TokenStore.getInstance().getUserToken().accessToken);
      OkHttpClient client=new OkHttpClient.Builder().addInterceptor(interceptor).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).writeTimeout(60,TimeUnit.SECONDS).build();
      builder.client(client);
      // Services already created from the old instance keep the old client and token; only later
      // getInstance calls see this one.
      retrofit=builder.build();

      CnoteApplication.signRequest=null;
  }

  /**
   * The trailing slash matters: Retrofit requires a base URL path to end in a slash, and relative
   * endpoint paths resolve under v1/.
   */
  private static String API_VERSION = "v1/";

  public static final Retrofit.Builder create(Converter.Factory factory) {
      return new Retrofit.Builder().baseUrl(BuildConfig.API_ENDPOINT).addConverterFactory(factory);
  }

  public static final Retrofit.Builder createV1() {
      return new Retrofit.Builder().baseUrl(BuildConfig.API_ENDPOINT + API_VERSION).addConverterFactory(GsonConverterFactory.create());
  }

    public static final Retrofit.Builder createV1(Converter.Factory factory) {
        return new Retrofit.Builder().baseUrl(BuildConfig.API_ENDPOINT + API_VERSION).addConverterFactory(factory);
    }
}

package com.velvatro.com.classnote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvatro.com.classnote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 170;
  public static final String VERSION_NAME = "2.5.4";
  public static final String API_CONSUMER_KEY = "ClientId";
  public static final String API_ENDPOINT = System.getProperty("API_ENDPOINT", "http://notes.example/");
  public static final String SIGNINGLE_BASEPOINT = System.getProperty("SIGNINGLE_BASEPOINT", "http://203.0.113.67/");
  public static final String WEBSOCKET_APP_NAME = "cnote";
  public static final String WEBSOCKET_ENDPOINT = System.getProperty("WEBSOCKET_ENDPOINT", "wss://push.example/pushsrvws/v1");
  public static final String WOKE_API_ENDPOINT = System.getProperty("WOKE_API_ENDPOINT", "http://homework.example/");
  public static final String WOKE_WEBSOCKET_ENDPOINT = System.getProperty("WOKE_WEBSOCKET_ENDPOINT", "wss://push.example/pushsrvws/v1");
  public static final String Woke_WEBSOCKET_APP_NAME = "woke";
  public static final String WOKE_URL = System.getProperty("WOKE_URL", "http://203.0.113.43:8081/workUpload/upload/");
  public static final String WOKE_UPLOAD_WORK = System.getProperty("WOKE_UPLOAD_WORK", "http://203.0.113.43:8081/workUpload/videoUpload");
  public static final String WOKE_DELETE_WORK = System.getProperty("WOKE_DELETE_WORK", "http://203.0.113.43:8081/workUpload/videoDelete");
}

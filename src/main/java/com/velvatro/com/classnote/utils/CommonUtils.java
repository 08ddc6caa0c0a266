package com.velvatro.com.classnote.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用工具：表情编码、时间格式化、图片转Base64、服务器错误信息
 */
public class CommonUtils {

    /**
     * Images picked for a woke post, handed from the publish screen to the next one; entry 0 is
     * the "add" placeholder and each entry keeps its Bitmap under "itemImage".
     */
    public static ArrayList<HashMap<String, Object>> IMAGE_LIST = null;

    // An encoded emoji: the percent-encoded UTF-8 bytes of one character, in double brackets.
    private static final Pattern EMOJI_CODE = Pattern.compile("\\[\\[((?:%[0-9A-Fa-f]{2})+)\\]\\]");

    /**
     * Emoji outside the Basic Multilingual Plane (four UTF-8 bytes, which the servers cannot
     * store) are written as "[[%F0%9F%98%80]]"; all other text stays as it is.
     */
    public static String emojiEncode(String str) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            // codePointAt joins a surrogate pair, so an emoji is read as one character of two
            // chars. Example: "a😀" gives "a[[%F0%9F%98%80]]".
            int codePoint = str.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                // URLEncoder writes each of the four UTF-8 bytes as %XX.
                sb.append("[[").append(URLEncoder.encode(str.substring(i, next), "UTF-8")).append("]]");
            } else {
                sb.append(str, i, next);
            }
            i = next;
        }
        return sb.toString();
    }

    /**
     * Turns each "[[%..]]" written by emojiEncode back into its emoji. Other text, including
     * stray '%' and '+', is left untouched, so decoding twice changes nothing.
     */
    public static String emojiDecode(String str) throws UnsupportedEncodingException {
        Matcher matcher = EMOJI_CODE.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement is needed because decoded bytes may be '$' or '\', which
            // appendReplacement would otherwise take as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(URLDecoder.decode(matcher.group(1), "UTF-8")));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Drops the emoji that emojiEncode would encode.
     */
    public static String filterEmoji(String str) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            int codePoint = str.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (!Character.isSupplementaryCodePoint(codePoint)) {
                sb.append(str, i, next);
            }
            i = next;
        }
        return sb.toString();
    }

    /**
     * 时间戳(秒)转为 月-日 时:分
     */
    public static String stampToMD(String s) {
        // Seconds times 1000 give milliseconds. Text that is not a number throws
        // NumberFormatException. The output uses the device's time zone.
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(s) * 1000L));
    }

    /**
     * 时间戳(秒)转为 年-月-日 时:分
     */
    public static String stampToDate(String s) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(s) * 1000L));
    }

    /**
     * 时间戳(毫秒)转为 年-月-日 时:分
     */
    public static String stampToDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /**
     * JPEG at full quality, Base64 encoded.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG keeps no transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // DEFAULT breaks the output into lines of 76 characters.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The server's error body is a JSON object or an array of them, each with a "message"; any
     * other failure gets the fallback text.
     */
    public static String errorMessage(String body, String fallback) {
        try {
            // An object is tried first, then the first element of an array. An empty array, a null
            // body or a missing "message" all give the fallback.
            return new JSONObject(body).getString("message");
        } catch (Exception e) {
            try {
                return ((JSONObject) new JSONArray(body).get(0)).getString("message");
            } catch (Exception e1) {
                return fallback;
            }
        }
    }
}

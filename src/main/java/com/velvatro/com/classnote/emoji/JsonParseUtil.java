/*
 * Turns JSON text holding an `emoji_list` array into `EmojiEntity` objects. Bad input never throws
 * and always yields a possibly empty list.
 */
package com.velvatro.com.classnote.emoji;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseUtil {
    public static List<EmojiEntity> parseEmojiList(String json) {
        List<EmojiEntity> dataList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.optJSONArray("emoji_list");
            // A missing or non-array `emoji_list` gives an empty list.
            if (jsonArray == null)
                return dataList;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                // Entries that are not objects are skipped. A missing `name` becomes `""` and a
                // missing `unicode` becomes 0.
                if (item != null) {
                    EmojiEntity bean = new EmojiEntity();
                    bean.setName(item.optString("name", ""));
                    bean.setUnicode(item.optInt("unicode", 0));
                    dataList.add(bean);
                }
            }
        } catch (JSONException e) {
            // Only the `JSONObject` constructor here can throw, so malformed JSON returns the
            // empty list.
            e.printStackTrace();
        }
        return dataList;
    }
}

package com.velvatro.com.classnote.emoji;

/**
 * One emoji of the picker, as read from EmojiList.json: its name and its code point. getUnicode
 * gives the emoji itself as text, ready for a TextView or an input field.
 */
public class EmojiEntity {
    private String name;
    private int unicode;

    public void setName(String name) {
        this.name = name;
    }

    public void setUnicode(int unicode) {
        this.unicode = unicode;
    }

    public String getUnicode() {
        // Code points above 0xFFFF become two chars (a surrogate pair). An invalid code point
        // throws IllegalArgumentException.
        return new String(Character.toChars(unicode));
    }
}

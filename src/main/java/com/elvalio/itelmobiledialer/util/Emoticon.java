package com.elvalio.itelmobiledialer.util;

/**
 * A text shortcut such as ":)" and the icon shown for it; index is its place in
 * EmoticonUtil.emoticons.
 */
public class Emoticon {
    public final int index;
    public final String shortcut;
    public final int iconRes;

    public Emoticon(int index, String shortcut, int iconRes) {
        this.index = index;
        this.shortcut = shortcut;
        this.iconRes = iconRes;
    }
}

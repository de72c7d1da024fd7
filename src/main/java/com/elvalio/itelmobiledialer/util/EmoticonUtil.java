/*
 * Builds the emoticon tables once when the class loads and turns message text into a Spannable in
 * which each shortcut is drawn as its icon. parseEmoticons walks emoticons in order and marks
 * every occurrence with an ImageSpan.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.live_call_76786.R;

import java.util.ArrayList;

/**
 * The emoticons of the SMS screen. Each icon has a long and a short shortcut; the picker offers
 * the short ones.
 */
public class EmoticonUtil {
    public static final ArrayList<Emoticon> emoticons = new ArrayList<>();
    public static final ArrayList<Emoticon> emoticonPicker = new ArrayList<>();

    static {
        String[] shortcuts = {":-)", ":)", ":-(", ":(", ";-)", ";)", ":-D", ":D", ":-P", ":P"};
        int[] icons = {R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink, R.drawable.emo_laugh,
                R.drawable.emo_tongue};
        for (int i = 0; i < shortcuts.length; i++) {
            // Shortcuts come in pairs that share one icon: i / 2 maps i = 0 and 1 (":-)" and ":)")
            // to icons[0], and i = 8 and 9 to icons[4].
            emoticons.add(new Emoticon(i, shortcuts[i], icons[i / 2]));
            // Odd i is the shorter shortcut of each pair, so the picker gets ":)", ":(", ";)",
            // ":D" and ":P".
            if (i % 2 == 1) {
                emoticonPicker.add(emoticons.get(i));
            }
        }
    }

    /** The text with each shortcut shown as its icon. */
    public static Spannable parseEmoticons(Context context, String text) {
        SpannableString spannable = new SpannableString(text);
        for (Emoticon emoticon : emoticons) {
            // The search resumes after the end of each match, so matches of one shortcut never
            // overlap; ":):)" gets spans at 0 and 2.
            for (int start = text.indexOf(emoticon.shortcut); start >= 0;
                 start = text.indexOf(emoticon.shortcut, start + emoticon.shortcut.length())) {
                spannable.setSpan(new ImageSpan(context, emoticon.iconRes), start,
                        start + emoticon.shortcut.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}

package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Number field of a dial pad: the pad's keys edit it at the cursor, so the soft keyboard stays
 * hidden.
 */
public class NumberView extends EditText {

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    /**
     * Puts the text at the cursor, replacing a selection, and leaves the cursor after it.
     */
    public void insertText(String text) {
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start < 0) {
            start = end = length();
        }
        getText().replace(start, end, text);
    }

    /**
     * Deletes the selection, or else the character before the cursor.
     */
    public void deleteDigit() {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start != end) {
            text.delete(start, end);
        } else if (start > 0) {
            text.delete(start - 1, start);
        }
    }
}

package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the side index jumps to the letter under the finger; the fragment's gesture
 * detector follows the drag from there. Lifting the finger hides the letter.
 */
final class SideIndexTouchListener implements View.OnTouchListener {
    private final ContactsFragment fragment;

    SideIndexTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ContactsFragment.sideScrollX = event.getX();
            ContactsFragment.sideScrollY = event.getY();
            fragment.updateScrollText();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.scrollText.setVisibility(View.INVISIBLE);
        }
        return fragment.gestureDetector.onTouchEvent(event);
    }
}

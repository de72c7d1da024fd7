package listeners;

import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;

/**
 * Before each draw of the contact list, rebuilds its side index when a redraw was asked for.
 */
public class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final ContactsFragment fragment;

    public SideIndexPreDrawListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreDraw() {
        ContactsFragment.drawSideIndex(fragment);
        return true;
    }
}

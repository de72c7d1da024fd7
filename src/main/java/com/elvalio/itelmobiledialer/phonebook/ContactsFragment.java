/*
 * Shows the device's contacts that have a phone number in a sectioned list, with a search filter
 * and an alphabetical side index for fast jumps. Loader 0 supplies the list cursor: favourites
 * through FavoriteContactsLoader, or otherwise a CursorLoader over the contacts provider that is
 * filtered by the search text. Loader 1 fills contactInfoMap from ContactsLoader rows. Typing in
 * the search field or the action-bar SearchView goes through searchText(), which restarts loader
 * 0. onLoadFinished then swaps the cursor and rebuilds the side index entries. Drags on the side
 * index add up in sideScrollY, and updateScrollText turns that offset into a label popup and a
 * list jump.
 */
package com.elvalio.itelmobiledialer.phonebook;

import model.ContactInfo;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listeners.AddContactClickListener;
import listeners.SideIndexPreDrawListener;
import logging.AppLogger;

public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Picks which loader onCreateLoader builds for id 0.
	 */
	public enum ContactType
	{
		all, favorite
	}

	private View rootView = null;
	/**
	 * Must be set before onCreate, because onCreate starts loader 0 and onCreateLoader reads this
	 * value. A later change only takes effect when searchText() restarts that loader.
	 */
	public	ContactType contactType = ContactType.all;
	ContactsAdapter contactsAdapter;
	/**
	 * Either null (no filter) or non-empty, because searchText() turns an empty string into null.
	 */
	String searchText;

	TextView scrollText = null;
	CustomLinearLayout sideIndex = null;
	private	RelativeLayout mainWindow = null;
	private EditText searchTextView = null;
	private ImageButton addContactButton = null;
	private	Handler handler = null;
	/**
	 * Each entry is read as [0] = label string and [1] = list position. Only onLoadFinished
	 * assigns it, so drawSideIndex's rebuild does not change what updateScrollText reads.
	 */
	private ArrayList<Object[]> sideIndexItems = null;

	private	boolean firstLoad = true;
	private	String[] projection;

	/**
	 * Static, so all instances share it, including both pager tabs. Lifecycle calls and finished
	 * loads set it, and drawSideIndex clears it.
	 */
	public static boolean needsRedraw = true;

	GestureDetector gestureDetector;
	/**
	 * Maps contact id to ContactInfo. Writes lock on the map itself.
	 */
	private HashMap<Long, ContactInfo> contactInfoMap = null;

	/**
	 * Static running totals of scroll distances, shared by all instances and never reset in this
	 * class.
	 */
	static float sideScrollX, sideScrollY;
	static float scrollX, scrollY;
	/**
	 * Application context captured in onCreateView. The adapter constructor and drawSideIndex need
	 * it, so it must be set before either runs.
	 */
	private static Context appContext;

	SearchView searchView;

	/**
	 * Rebuilds the side index from the contacts matching the current search text,
	 * once per redraw request.
	 * @param fragment
	 */
	public static void drawSideIndex(ContactsFragment fragment) {
		// Clearing the flag first makes this a one-shot: repeated calls do nothing until something
		// sets needsRedraw to true again.
		if (needsRedraw) {
			needsRedraw = false;
			AppLogger.debug("On Pre draw drawSideIndex  %s", Boolean.FALSE);
			Cursor cursor;
			// With no search text the whole contacts table is queried. Otherwise the filter URI
			// carries the encoded text, so the provider does the name matching.
			if (fragment.searchText == null) {
				AppLogger.debug("empty search text");
				cursor = appContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						new String[]{"_id", "display_name"}, "has_phone_number = '1'", null,
						"display_name COLLATE LOCALIZED ASC");
			} else {
				AppLogger.debug("nonempty search text");
				Uri filterUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
						Uri.encode(fragment.searchText));
				cursor = appContext.getContentResolver().query(filterUri,
						new String[]{"_id", "display_name"}, "has_phone_number = '1'", null,
						"display_name COLLATE LOCALIZED ASC");
			}
			// The query may return null, and then the index is left unchanged. The cursor is
			// closed right after buildIndexItems, so that method must read all it needs before
			// returning.
			if (cursor != null) {
				fragment.sideIndex.setIndexItems(CustomLinearLayout.buildIndexItems(cursor));
				cursor.close();
				fragment.scrollText.setVisibility(View.INVISIBLE);
				fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
			}
		}
	}

	/**
	 * Called when the activity has been created and the fragment's view is in place.
	 * @param savedInstanceState
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so appContext (used by the adapter constructor) and rootView
		// are already set.
		contactsAdapter = new ContactsAdapter();
		setListAdapter(contactsAdapter);
		needsRedraw = true;

		handler = new Handler();
		mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);
		searchTextView = rootView.findViewById(R.id.searchText);
		searchTextView.addTextChangedListener(new SearchTextWatcher());

		addContactButton = rootView.findViewById(R.id.add_contact);
		addContactButton.requestFocus();
		addContactButton.setOnClickListener(new AddContactClickListener(this));

		scrollText = rootView.findViewById(R.id.scroll_text);
		scrollText.setVisibility(View.INVISIBLE);
		// Registers a pre-draw hook on the main window with this fragment.
		mainWindow.getViewTreeObserver().addOnPreDrawListener(new SideIndexPreDrawListener(this));

		final ListView listView = rootView.findViewById(android.R.id.list);
		listView.setOnScrollListener(new ListScrollListener(contactsAdapter));
		sideIndex = rootView.findViewById(R.id.side_index);
		// The side index touch listener gets this fragment, and this detector turns drags into
		// SectionGestureListener scroll callbacks.
		gestureDetector = new GestureDetector(appContext, new SectionGestureListener());
		sideIndex.setOnTouchListener(new SideIndexTouchListener(this));

		new GestureDetector(appContext, new ScrollGestureListener());
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called to have the fragment instantiate its user interface view.
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		appContext = inflater.getContext().getApplicationContext();
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);

		return rootView;

	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.contact, menu);
		MenuItem searchItem = menu.findItem(R.id.app_bar_search);
		SearchManager searchManager = (SearchManager) getActivity().
				getSystemService(Context.SEARCH_SERVICE);

		// Reset on every menu build, so setMenuVisibility never collapses a SearchView left over
		// from an earlier menu.
		searchView = null;
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
		}
		if (searchView != null) {
			ImageView closeButton = searchView.findViewById(R.id.search_button);

			searchView.setSearchableInfo(searchManager.getSearchableInfo(
					getActivity().getComponentName()));
			searchView.setIconifiedByDefault(true);

			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
				// Returning false leaves submit handling to the SearchView's default behaviour.
				// Filtering already happens on each text change.
				public final boolean onQueryTextSubmit(String query) {
					return false;
				}

				// Each text change takes the same path as the in-layout search field, and
				// searchText() drops repeats.
				public final boolean onQueryTextChange(String newText) {
					searchText(newText);
					return true;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);

		}

	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Only the add-contact item is handled here. Any other item returns false so other
		// handlers can take it.
		if (item.getItemId() != R.id.add_contact) {
			return false;
		}
		// An ACTION_INSERT on the contacts URI opens the system editor for a new contact.
		startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
		return true;
	}

	public final void searchText(String text)
	{
		AppLogger.info("searchText() new text:  %s", text);
		// Turns empty into null and skips unchanged text. For example, null then "" returns early,
		// "ab" then "ab" returns early, and "ab" then "" stores null and reloads.
		String newTextKey = TextUtils.isEmpty(text) ? null : text;
		if (searchText == null && newTextKey == null) {
			return;
		}
		if (searchText != null && searchText.equals(newTextKey)) {
			return;
		}
		searchText = newTextKey;
		// restartLoader makes onCreateLoader run again, so the new searchText goes into the query
		// URI. Loader 1 is not restarted.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	/**
	 * Called when the fragment is visible to the user and actively running.
	 * This is generally
	 * tied to {@link Activity#onResume() Activity.onResume} of the containing
	 * Activity's lifecycle.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		// Forces the side index to be rebuilt on the next drawSideIndex call after the fragment
		// comes back.
		needsRedraw = true;

		mainWindow.requestFocus();
		scrollText.setVisibility(View.INVISIBLE);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any keyboard left open on the search field.
		imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);

	}

	@Override
	public final void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// When this fragment's menu is hidden, for example on another page, its SearchView goes
		// back to the icon.
		if(searchView!= null && !menuVisible){
			searchView.setIconified(true);
		}
	}

	/**
	 * Called when the fragment is no longer resumed. This is generally tied to
	 * {@link Activity#onPause() Activity.onPause} of the containing Activity's lifecycle.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		scrollText.setVisibility(View.INVISIBLE);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);

	}

	/**
	 * Called when the Fragment is no longer started. This is generally tied to
	 * {@link Activity#onStop() Activity.onStop} of the containing Activity's lifecycle.
	 */
	@Override
	public final void onStop() {
		super.onStop();
	}

	/**
	 * Called to do initial creation of a fragment.
	 * @param savedInstanceState
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// The key must match the one written in onSaveInstanceState.
			firstLoad = savedInstanceState.getBoolean("fisrtLoad");
		}

		// Both loaders start here. The map is created before loader 1 is initialised, so its
		// results and resets always find a map.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		contactInfoMap = new HashMap<>();
		LoaderManager.getInstance(this).initLoader(1, null, this);
	}

	/**
	 * Saves per-instance state.
	 * @param savedInstanceState
	 */
	public final void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean("fisrtLoad", firstLoad);
	}

	public final void updateScrollText()
	{
		if (sideIndexItems != null) {
			if (sideIndexItems.size() > 0) {
				// Splits the side index height evenly among the entries. For example, with a
				// height of 520 px and 26 entries each slot is 20 px, so sideScrollY 95 picks
				// entry 4. Out-of-range offsets are clamped to the first or last entry.
				double height = sideIndex.getHeight();
				double size = sideIndexItems.size();
				height /= size;
				int itemIdx = (int) (sideScrollY / height);
				if (itemIdx >= sideIndexItems.size()) {
					itemIdx = sideIndexItems.size() - 1;
					AppLogger.debug(" %s", itemIdx);
				}
				if (itemIdx < 0) {
					itemIdx = 0;
					AppLogger.debug(" %s", itemIdx);
				}
				AppLogger.debug(" %s", itemIdx);
				Object[] entry = sideIndexItems.get(itemIdx);
				final String label = ((String) entry[0]);
				// The entry's stored position is parsed as an int, and negative values are clamped
				// to 0 before the list jumps there.
				int position = Integer.parseInt(entry[1].toString());
				scrollText.setVisibility(View.VISIBLE);
				// The label is set through a handler posted on the thread that created it in
				// onActivityCreated.
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						scrollText.setText(label);
					}
				});
				int itemPos = position < 0 ? 0 : position;
				getListView().setSelection(itemPos);
			}
		}
	}

	/**
	 * Creates the loader for the given id: the contact list (or favourites) for id 0,
	 * the contact details otherwise.
	 * @param id The ID whose loader is to be created.
	 * @return
	 */
	@Override
	public final Loader onCreateLoader(final int id, Bundle args)
	{
		Loader loader;
		if (id == 0) {
			if (contactType == ContactType.favorite) {
				loader = new FavoriteContactsLoader(this, getActivity());
			} else {
				// Stored in a field. The adapter reads these columns: display name, id and photo
				// thumbnail.
				projection = new String[]{
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.LOOKUP_KEY,
						ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

				Uri contactUri;
				if (!TextUtils.isEmpty(searchText)) {
					contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchText));
				} else {
					contactUri = ContactsContract.Contacts.CONTENT_URI;
				}
				// Excludes null or empty names and contacts without a phone number. isHeader and
				// bindView read the first character of the name.
				String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOT NULL) AND ("
						+ ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
				loader = new CursorLoader(this.getActivity(), contactUri, projection, selection, null,
						"display_name COLLATE LOCALIZED ASC");
			}
		} else {
			// Any id other than 0 gets the contact details loader.
			loader = new ContactsLoader(this, getActivity());
		}
		return loader;
	}


	/**
	 * Called when a previously created loader has finished its load.
	 * @param loader
	 * @param cursor
	 */
	@Override
	public final void onLoadFinished(final Loader loader, Object cursor)
	{
		if(loader.getId() == 0) {
			// swapCursor does not close the old cursor, which stays owned by its loader.
			contactsAdapter.swapCursor((Cursor) cursor);
			needsRedraw = true;

			if (cursor != null) {
				// The index is built from the same cursor the adapter now shows, so index
				// positions line up with list rows.
				sideIndexItems = CustomLinearLayout.buildIndexItems((Cursor) cursor);
				sideIndex.setIndexItems(sideIndexItems);
				scrollText.setVisibility(View.GONE);
			}
		}
		else {
			// Copies id and number from each row into the map. A later row with the same id
			// replaces the earlier one, and an empty cursor adds nothing because moveToFirst
			// fails.
			if (cursor != null) {
				if (((Cursor) cursor).moveToFirst()) {
					do {
						ContactInfo contactInfo = new ContactInfo();
						contactInfo.id = ((Cursor) cursor).getInt(((Cursor) cursor).getColumnIndex("_id"));

						contactInfo.number = ((Cursor) cursor).getString(((Cursor) cursor).getColumnIndex("number"));

						((Cursor) cursor).getInt(((Cursor) cursor).getColumnIndex("presencestate"));
						((Cursor) cursor).getString(((Cursor) cursor).getColumnIndex("presencenote"));

						synchronized (contactInfoMap) {
							contactInfoMap.put((long) contactInfo.id, contactInfo);

						}
					} while (((Cursor) cursor).moveToNext());
				}
			}
		}
	}

	/**
	 * Called when a previously created loader is being reset, and thus
	 * making its data unavailable.
	 * The application should at this point remove any references it has to the
	 * Loader's data.
	 * @param loader
	 */
	@Override
	public final void onLoaderReset(final Loader loader)
	{
		if(loader.getId() == 0) {
			// The loader will close its cursor, so the adapter must let go of it. A reset of the
			// details loader empties the map.
			contactsAdapter.swapCursor(null);
		}else {
			contactInfoMap.clear();
		}
	}
	/**
	 * This is the Adapter being used to display the list's data.
	 */
	final class ContactsAdapter extends CursorAdapter
	{

		/**
		 * Starts with no cursor until loader 0 delivers one. Auto-requery is off because the
		 * loader handles reloading.
		 */
		public ContactsAdapter() {
			super(appContext, null, false);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent, then given a background and a ViewHolder tag that
			// bindView reads back.
			View v = getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);
			v.setBackgroundResource(R.drawable.phonebook_list_background_activated);
			// Holder pattern
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.tvName);
			ImageView callFreeIcon = (ImageView) v.findViewById(R.id.callfree);

			holder.image = (ImageView) v.findViewById(R.id.contact_image);
			holder.header = (TextView) v.findViewById(R.id.header);

			holder.content = (LinearLayout) v.findViewById(R.id.content);

			holder.head = (LinearLayout) v.findViewById(R.id.head);
			LinearLayout ll = (LinearLayout) v
					.findViewById(R.id.ad_container);

			// Computed here, but bindView recomputes it every time a row is bound.
			holder.showHeader = isHeader(cursor);
			v.setTag(holder);
			return v;
		}

		public final boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Whether the row at the cursor's position starts a new letter section.
		 * The cursor is left at its original position.
		 */
		public final boolean isHeader(Cursor cursor)
		{
			// Works by comparing this row's name with the row just before it. For example, "Adam"
			// then "Bob" is true, "Adam" then "alice" is false (case-insensitive), and a
			// digit-initial name after a letter is false. The first row, or a row after a null or
			// empty name, is always true. The cursor is moved back to the original row on every
			// path, since the caller goes on reading columns from it.
			final int position = cursor.getPosition();
			final String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			if (cursor.moveToPosition(position - 1)) {
				String previousName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				cursor.moveToPosition(position);
				if (previousName == null) {
					previousName = "";
				}
				if (!previousName.equalsIgnoreCase("")) {
					if (Character.isLetter(name.toUpperCase(Locale.ENGLISH).charAt(0))
							&& !name.toUpperCase(Locale.ENGLISH).substring(0, 1)
							.equalsIgnoreCase(previousName
									.toUpperCase(Locale.ENGLISH)
									.substring(0, 1))) {
						return true;
					}
				} else {
					return true;
				}
			} else {
				// A failed move leaves the cursor before the first row, so it has to be put back.
				cursor.moveToPosition(position);
				return true;
			}
			return false;
		}

		@Override
		public final void bindView(View view, final Context context, Cursor cursor) {
			if (cursor == null) {
				return;
			}
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.showHeader = isHeader(cursor);
			String sectionName;
			final String displayName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			if (!TextUtils.isEmpty(displayName)) {
				if (holder.showHeader) {
					holder.head.setVisibility(View.VISIBLE);
					// Rows that start with a non-letter are grouped under "#".
					if (Character.isLetter(displayName.charAt(0))) {
						sectionName = displayName.substring(0, 1).toUpperCase();
					} else {
						sectionName = "#";
					}
					holder.header.setText(sectionName);

				} else {
					holder.head.setVisibility(View.GONE);
				}
			}

			holder.name.setText(displayName);

			final String photoUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
			final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			// An empty thumbnail string is passed on as null.
			if (TextUtils.isEmpty(photoUrl)) {
				ImageUtil.loadContactImage(getActivity(), null, holder.image, displayName);
			} else {
				ImageUtil.loadContactImage(getActivity(), photoUrl, holder.image, displayName);
			}

			// A new listener is made on each bind, because views are recycled and must carry this
			// row's name, id and photo.
			holder.content.setOnClickListener(new ContactClickListener(this, displayName, contactId , photoUrl));
			view.setOnTouchListener(new ContactTouchListener());
		}
	}

	/**
	 * Holds a row's child views as its tag, so bindView avoids repeated findViewById calls.
	 */
	static final class ViewHolder
	{
		TextView name;
		ImageView image;
		TextView header;
		LinearLayout content;
		LinearLayout head;
		boolean showHeader;
	}

	final class SectionGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public final boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// GestureDetector gives distances as previous position minus current, so subtracting
			// adds up the finger travel. For example, dragging 30 px down gives a distanceY of
			// -30, which adds 30 to sideScrollY.
			sideScrollX -= distanceX;
			sideScrollY -= distanceY;
			if (sideScrollX >= 0 && sideScrollY >= 0) {
				updateScrollText();
			}
			// The popup is hidden once either event is a finger lift.
			if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
				scrollText.setVisibility(View.INVISIBLE);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public final boolean onDown(final MotionEvent e) {
			return true;
		}

		@Override
		public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
			// Adds up list scroll distances with the same sign convention as the side index.
			scrollX -= distanceX;
			scrollY -= distanceY;
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	private final class SearchTextWatcher implements TextWatcher
	{

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable str) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the whole field, not just the changed range. searchText() drops repeats.
			searchText(searchTextView.getText().toString());
		}
	}
}

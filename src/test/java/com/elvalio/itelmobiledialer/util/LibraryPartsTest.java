/*
 * Checks IndexFragment's letter list and BrandingImageManager's choice between bundled, downloaded
 * and Glide-loaded images inside a bare FragmentActivity. setUp starts a new TestApp process,
 * resets SIPProvider, prepares the host with ActivityHelper and makes one ImageView its content;
 * the Silver folder under the public pictures directory is where the test places downloaded files.
 * Because Glide answers on the main looper from its own threads, the local waitFor alternates real
 * sleeps with looper idling, and loadedWidth reads a result only once a GlideDrawable is in the
 * view.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.live_call_76786.R;

import com.elvalio.itelmobiledialer.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The library parts. Glide 3 loads on its own threads and answers on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    private FragmentActivity host;
    private ImageView view;
    private BrandingImageManager branding;
    private File silver;

    @Before
    public void setUp() {
        // Starts from a new process so singletons and preferences of earlier tests do not carry
        // over.
        TestApp.newProcess();
        SIPProvider.getInstance().reset();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.prepareActivity(host);
        view = new ImageView(host);
        host.setContentView(view);
        branding = BrandingImageManager.getInstance(host);
        // The test writes the background file and expects the splash download in this folder.
        silver = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Silver");
    }

    /** Runs the main looper until the condition holds (or about 5 s have passed). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give about 5 s; on timeout it simply returns, leaving the failure to
        // the caller's assertion.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The width of what Glide loaded into the view, once it is there; 0 if nothing came. */
    private int loadedWidth() throws InterruptedException {
        waitFor(() -> view.getDrawable() instanceof GlideDrawable);
        // Checked again because waitFor may have timed out, in which case 0 is returned.
        return view.getDrawable() instanceof GlideDrawable ? view.getDrawable().getIntrinsicWidth() : 0;
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * The download URL is fixed; only the customisation flag and splash duration vary between
     * calls.
     */
    private void storeSettings(boolean customization, long splashDuration) {
        StunInfo info = new StunInfo();
        info.enableCustomization = customization;
        info.imageDownloadURL = "http://localhost/branding/";
        info.splashDuration = splashDuration;
        branding.storeDownloadSettings(info);
    }

    @Test
    public void indexHas27RowsAndATouchSelectsTheRowUnderIt() throws Exception {
        IndexFragment index = new IndexFragment();
        // commitNow adds the fragment synchronously; the 100 ms idle then lets the list lay out
        // its rows.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, index).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = index.indexListView;
        // 27 rows, the last of which, at position 26, is "#".
        assertEquals(27, list.getCount());
        assertEquals("#", list.getItemAtPosition(26));
        View row = list.getChildAt(2);
        // A touch down at x = 5 in the vertical middle of row 2 must select index 2.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, row.getTop() + row.getHeight() / 2f, 0));
        assertEquals(2, index.selectedIndex);
    }

    @Test
    public void backgroundAndSplashFollowTheDownloadSettings() throws Exception {
        // Without customisation, the background comes through Glide, 48 pixels wide.
        storeSettings(false, 0);
        branding.loadBackground(host, view);
        assertEquals(48, loadedWidth());
        // Customised: the downloaded file, cropped to the view; the bundled one while it is missing.
        storeSettings(true, 0);
        branding.loadBackground(host, view);
        // Customised but with no downloaded file yet, the bundled background is set directly.
        assertEquals(R.drawable.background, resId(view.getDrawable()));
        silver.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(silver, "Silver_BACKGROUND.png"))) {
            // A 7 by 5 PNG; it is loaded at the view's width rather than 7, i.e. fitted to the
            // view.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        branding.loadBackground(host, view);
        assertEquals(view.getWidth(), loadedWidth());

        // Customisation wins over a festival splash (a GIF), which wins over the bundled splash.
        storeSettings(false, 5);
        // With a splash duration of 5, the last argument true gives the bundled splash_bg and
        // false gives the bundled background.
        branding.loadSplash(host, view, 0, true);
        assertEquals(R.drawable.splash_bg, resId(view.getDrawable()));
        branding.loadSplash(host, view, 0, false);
        assertEquals(R.drawable.background, resId(view.getDrawable()));
        storeSettings(false, 0);
        // With a duration of 0, the splash comes through Glide, again 48 wide.
        branding.loadSplash(host, view, 0, false);
        assertEquals(48, loadedWidth());
    }

    @Test
    public void iconFallsBackToTheBundledIconWhenItsDownloadFails() throws Exception {
        // Port 1 on localhost makes the icon download fail.
        SIPProvider.getStunInfo().imageDownloadURL = "localhost:1/";
        branding.loadIcon(host, true);
        // After the failure the default icon is still a Glide drawable, the bundled icon.
        waitFor(() -> branding.getDefaultIcon() instanceof GlideDrawable);
        assertTrue(branding.getDefaultIcon() instanceof GlideDrawable);
    }

    @Test
    public void splashGifIsDownloadedAgainOnlyWhenOlderThanAMinute() throws Exception {
        storeSettings(false, 5);
        DownloadManager downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        File gif = new File(silver, host.getString(R.string.festival_splash_file_name));
        branding.downloadSplashGif();
        // The first call enqueues a request whose destination is the festival splash file in
        // Silver.
        assertEquals(Uri.fromFile(gif), shadowOf(shadowOf(downloads).getRequest(0)).getDestination());
        gif.createNewFile();
        File older = new File(silver, "older.gif");
        older.createNewFile();
        branding.downloadSplashGif();
        // A file that is fresh counts as up to date, so no second request is made.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // 120000 ms puts the file two minutes in the past, older than the one-minute limit.
        gif.setLastModified(System.currentTimeMillis() - 120000);
        branding.downloadSplashGif();
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // The new download removes the old GIF and every other file in Silver, here older.gif too.
        assertFalse(gif.exists() || older.exists());
    }
}

/*
 * Loads branding images (background, splash and icon) through Glide and downloads a festival
 * splash GIF, as one process-wide instance that holds the application context and a private
 * "MobileDialer" preferences store. storeDownloadSettings copies four values from a StunInfo into
 * those preferences. downloadSplashGif and loadBackground read them back, while loadSplash reads
 * only the splash duration and takes its flag and checksum as arguments. Images come either from
 * files under the public Pictures/Silver folder or from bundled drawables. Each request carries a
 * signature, either the file's modification time or a checksum, so Glide keeps reusing its cached
 * result until that value changes. loadIcon hands the drawable it loads to setDefaultIcon, and
 * getDefaultIcon returns it or lazily falls back to the bundled icon.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.io.File;

import logging.AppLogger;

/**
 * Singleton Class to manage downloading and retrieving Common User Interface Images
 */
public final class BrandingImageManager {

	/**
	 * Opened in the constructor; holds the keys that storeDownloadSettings writes, plus the
	 * op_code that loadIcon reads.
	 */
	private SharedPreferences prefs;
	/**
	 * Holds the application context rather than the caller's context, so the long-lived singleton
	 * does not keep an activity alive.
	 */
	Context appContext;

	/**
	 * Created on the first getInstance call and never cleared afterwards.
	 */
	private static BrandingImageManager instance;
	/**
	 * Null until loadIcon's target or getDefaultIcon assigns it.
	 */
	private Drawable defaultIcon;

	/**
	 * Downloads the festival splash GIF into the public pictures folder.
	 */
	public void downloadSplashGif()
	{
		// Appends the festival file name to the stored base URL; before storeDownloadSettings has
		// run, the base is empty and only the file name remains.
		String downloadUrl = prefs.getString("image_url", "");
		downloadUrl += ResourceStrings.get(R.string.festival_splash_file_name);

		File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
		// Checks exists first because mkdirs returns false for a directory that already exists,
		// which would otherwise skip the download.
		boolean isCreated = sdCardDirectory.exists() || sdCardDirectory.mkdirs();

		if ( isCreated )
		{
			Uri uri = Uri.parse(downloadUrl);
			// Names the local file after the URL's last path segment; loadSplash looks for
			// festival_splash_file_name in the same folder.
			String lastPathSegmentForUri = uri.getLastPathSegment();

			File image = new File(sdCardDirectory, lastPathSegmentForUri);
			Uri imageUri = Uri.fromFile(image);

			if ( image.exists() )
			{
				// skip if the file was written within the last minute
				long fileAge = System.currentTimeMillis() - image.lastModified();
				if ( fileAge < 60000 )
				{
					return;
				}
				else
				{
					// Removes every .gif in the folder, not only the file being replaced, before
					// the fresh copy is queued.
					File[] files = sdCardDirectory.listFiles();
					for (File fileToDelete : files)
					{
						if ( fileToDelete.getName().endsWith(".gif"))
						{
							AppLogger.log(downloadUrl + " Previous GIF Deleted: " + fileToDelete.getAbsolutePath());
							fileToDelete.delete();
						}
					}
				}
			}

			try
			{
				// DownloadManager writes the file asynchronously, so the log below records only
				// that the request was queued, not that the file exists.
				DownloadManager.Request req = new DownloadManager.Request(uri);
				req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				req.setVisibleInDownloadsUi(false);
				req.setDestinationUri(imageUri);

				DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
				downloadManager.enqueue(req);

				AppLogger.log(downloadUrl + " GIF Written: " + image.getName());

			}
			catch (Exception e)
			{
				// Enqueue failures, such as a URI that is not http or https, are printed and
				// swallowed, and the caller receives no status.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Until loadIcon delivers a drawable, this falls back to the bundled icon and caches it in the
	 * field.
	 */
	public Drawable getDefaultIcon()
	{
		if (defaultIcon == null)
			defaultIcon = ContextCompat.getDrawable(appContext, R.drawable.icon);

		return defaultIcon;
	}

	public void setDefaultIcon(Drawable drawable)
	{
		defaultIcon = drawable;
	}

	/**
	 * Private, so instances come only through getInstance.
	 */
	private BrandingImageManager(Context context)
	{
		appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

	/**
	 * Once the instance exists, the context passed on later calls is ignored.
	 */
	public static BrandingImageManager getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (BrandingImageManager.class)
			{
				if (instance == null)
					instance = new BrandingImageManager(context);
			}
		}
		return instance;
	}

	/**
	 * Loads the customized or the default background into the given view.
	 */
	public void loadBackground(Context activity, ImageView imageView)
	{
		// The checksum only keys the default background's cache entry, so a new stored checksum
		// forces Glide to redraw it.
		long imageChecksum = prefs.getLong("image_checksum", 0);
		// The stored flag reads false until storeDownloadSettings writes it.
		boolean enableCustomization = prefs.getBoolean("enable_customization", false);

		if (imageView != null)
		{
			AppLogger.log("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum);

			DrawableRequestBuilder<?> req = null;

			if (enableCustomization)
			{
				File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
				File image = new File(sdCardDirectory, "Silver_BACKGROUND.png");
				Uri imageUri = Uri.fromFile(image);

				AppLogger.logFormatted("Loading Background from File: " + imageUri + " Checksum: " + imageChecksum);

				// Keys the cache on the file's modification time, so replacing the file on disk
				// yields a new entry; File.lastModified gives 0 when the file is absent.
				req = Glide.with(activity).load(imageUri);
				req.placeholder(R.drawable.background);
				req.signature(new StringSignature(String.valueOf(image.lastModified())));
				req.diskCacheStrategy(DiskCacheStrategy.RESULT);
				req.dontAnimate();
				req.centerCrop();
			}
			else
			{
				AppLogger.logFormatted("Loading default background Checksum: " + imageChecksum);

				// Without customization, the bundled drawable is shown untransformed and also
				// serves as the error image.
				req = Glide.with(activity).load(R.drawable.background);
				req.dontAnimate();
				req.dontTransform();
				req.diskCacheStrategy(DiskCacheStrategy.RESULT);
				req.signature(new StringSignature(String.valueOf(imageChecksum)));
				req.error(R.drawable.background);
			}
			req.into(imageView);

		}
	}

	/**
	 * Tries three cases in order: customization, then a festival GIF when the stored duration is
	 * nonzero, then the bundled splash. For example, a false flag with a duration of 5 takes the
	 * GIF branch. The checksum argument is only logged; the default branch keys its cache on the
	 * checksum from SIPProvider.getStunInfo().
	 */
	public void loadSplash(Context activity, ImageView imageView, long imageChecksum, boolean enableCustomization)
	{
		// Reads 0 until storeDownloadSettings has stored a duration, which selects the default
		// branch.
		long festivalSplashDuration = prefs.getLong("festival_splash_duration", 0);
		DrawableRequestBuilder<?> req = null;

		AppLogger.log("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum + " festivalSplashDuration: " + festivalSplashDuration);

		if (enableCustomization) //loadCustomizedSplash
		{
			File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
			File image = new File(sdCardDirectory, "Silver_SPLASH.png");
			Uri imageUri = Uri.fromFile(image);

			AppLogger.logFormatted("Loading splash from File: " + imageUri + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

			req = Glide.with(activity).load(imageUri);
			// Skipping the memory cache makes each call decode again, and the disk entry is keyed
			// by the file's modification time.
			req.skipMemoryCache(true);
			req.placeholder(R.drawable.splash_bg);
			req.signature(new StringSignature(String.valueOf(image.lastModified())));
			req.diskCacheStrategy(DiskCacheStrategy.RESULT);
			req.dontAnimate();
			req.centerCrop();
		}
		else if(festivalSplashDuration != 0) // a festival splash is configured
		{
			String splashFileName = ResourceStrings.get(R.string.festival_splash_file_name);

			File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
			File image = new File(sdCardDirectory, splashFileName);
			Uri imageUri = Uri.fromFile(image);
			AppLogger.logFormatted("Loading special splash from File: " + imageUri + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

			// asGif yields a GifRequestBuilder, which is not a DrawableRequestBuilder, so this
			// request is started here and the method returns instead of reaching the shared into
			// call.
			GifRequestBuilder<Uri> uriRequest = Glide.with(activity).load(imageUri).asGif();
			uriRequest.placeholder(R.drawable.background);
			uriRequest.signature(new StringSignature(String.valueOf(image.lastModified())));
			// SOURCE caches the original bytes, which a GIF needs in order to play.
			uriRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			uriRequest.dontAnimate();
			uriRequest.into(imageView);
			return;
		}
		else
		{
			AppLogger.logFormatted("Loading default splash Checksum: " + SIPProvider.getStunInfo().imageChecksum);

			req = Glide.with(activity).load(R.drawable.splash_bg);
			req.dontAnimate();
			req.dontTransform();
			req.diskCacheStrategy(DiskCacheStrategy.RESULT);
			req.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
			req.error(R.drawable.splash_bg);
		}
		req.into(imageView);	
	}

	/**
	 * Loads the icon from the server, or the bundled icon, and stores it as the default icon.
	 */
	public void loadIcon(final Context activity, boolean shouldLoadIcon)
	{
		String imageFileName = activity.getString(R.string.icon_file_name);
		String opCode = prefs.getString("op_code", "");
		String downloadURL = null;

		if (SIPProvider.getStunInfo().imageDownloadURL != null)
		{
			downloadURL = SIPProvider.getStunInfo().imageDownloadURL + "S" + opCode;

			// The "http" prefix test also accepts URLs that start with https.
			if (!downloadURL.startsWith("http"))
			{
				downloadURL = "https://" + downloadURL;
			}

			downloadURL += ResourceStrings.get(R.string.under_score) + imageFileName;
		}

		if (shouldLoadIcon)
		{
			AppLogger.logFormatted("Loading icon for everyone from url: " + downloadURL + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

			DrawableRequestBuilder<String> req = Glide.with(activity).load(downloadURL);

			// On failure, the listener calls loadIcon again with shouldLoadIcon false, which loads
			// the bundled icon into defaultIcon. Both callbacks return false, which leaves Glide's
			// own handling in place.
			req.listener(new RequestListener<String, GlideDrawable>() {
				
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

					AppLogger.logFormatted("Failed  %s", e.getMessage()); 
					loadIcon(activity, false);	
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					
					AppLogger.logFormatted("Success  %s", model);
					
					return false;
				}
			});

			req.diskCacheStrategy(DiskCacheStrategy.RESULT);

			// The "ICON" suffix keeps this cache key apart from the entries signed with the bare
			// checksum.
			req.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum) + "ICON"));
			req.error(R.drawable.icon);

			// A SimpleTarget is not tied to any view; the loaded drawable only replaces
			// defaultIcon.
			req.into(new SimpleTarget<GlideDrawable>() {

				@Override
				public void onResourceReady(GlideDrawable img, GlideAnimation<? super GlideDrawable> animation) {

					setDefaultIcon(img);
				}
			});
		}
		else
		{
			AppLogger.logFormatted("Loading default icon for everyone. Checksum:  %s", SIPProvider.getStunInfo().imageChecksum);

			DrawableRequestBuilder<Integer> req = Glide.with(activity).load(R.drawable.icon);
			req.diskCacheStrategy(DiskCacheStrategy.RESULT);
			req.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));

			req.into(new SimpleTarget<GlideDrawable>() {

				@Override
				public void onResourceReady(GlideDrawable img, GlideAnimation<? super GlideDrawable> animation) {

					setDefaultIcon(img);

				}
			});
		}
	}

	/**
	 * Each put is its own edit().apply(); the preferences object shows the new values at once and
	 * writes them to disk in the background.
	 */
	public void storeDownloadSettings(StunInfo stunInfo)
	{
		AppLogger.log("Download Reset");
		prefs.edit().putBoolean("enable_customization", stunInfo.enableCustomization).apply();
		prefs.edit().putLong("image_checksum", stunInfo.imageChecksum).apply();
		prefs.edit().putString("image_url", stunInfo.imageDownloadURL).apply();
		prefs.edit().putLong("festival_splash_duration", stunInfo.splashDuration).apply();
	}
}

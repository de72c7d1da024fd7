package com.elvalio.itelmobiledialer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.live_call_76786.R;

import java.io.File;

/**
 * Singleton Class to manage downloading and retrieving Common User Interface Images
 */
public final class BrandingImageManager {

	private SharedPreferences prefs;
	Context appContext;

	private static BrandingImageManager instance;
	private Drawable defaultIcon;

	/**
	 * Downloads the festival splash GIF into the public pictures folder.
	 */
	public void downloadSplashGif()
	{
		// The full URL is the stored image_url followed by festival_splash_file_name.
		String downloadUrl = prefs.getString("image_url", "");
		downloadUrl += ResourceStrings.get(R.string.festival_splash_file_name);

		File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
		// True when the folder already exists or was just created; otherwise nothing is
		// downloaded.
		boolean isCreated = sdCardDirectory.exists() || sdCardDirectory.mkdirs();

		if ( isCreated )
		{
			Uri uri = Uri.parse(downloadUrl);
			String lastPathSegmentForUri = uri.getLastPathSegment();

			// The file is named after the URL's last segment, but loadSplash opens it by the
			// festival_splash_file_name string, so the two must match.
			File image = new File(sdCardDirectory, lastPathSegmentForUri);
			Uri imageUri = Uri.fromFile(image);

			if ( image.exists() )
			{
				// skip if the file was written within the last minute
				long fileModifiedTime = System.currentTimeMillis() - image.lastModified();
				// 60000 ms is one minute: a GIF that recent is kept and no second download is
				// queued.
				if ( fileModifiedTime < 60000 )
				{
					return;
				}
				else
				{
					// Every .gif in the folder is deleted, not only this name, so an older
					// festival GIF with another name goes too.
					File[] files = sdCardDirectory.listFiles();
					for (File fileToDelete : files)
					{
						if ( fileToDelete.getName().endsWith(".gif"))
						{
							j5.a_2.f(downloadUrl + " Previous GIF Deleted: " + fileToDelete.getAbsolutePath());
							fileToDelete.delete();
						}
					}
				}
			}

			try
			{
				DownloadManager.Request req = new DownloadManager.Request(uri);
				req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				req.setVisibleInDownloadsUi(false);
				req.setDestinationUri(imageUri);

				DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
				// enqueue only queues the download; the file appears later, so a call soon after
				// may still find it missing.
				downloadManager.enqueue(req);

				j5.a_2.f(downloadUrl + " GIF Written: " + image.getName());

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loaded from the bundled icon on first use; loadIcon later replaces it through
	 * setDefaultIcon.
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

	private BrandingImageManager(Context context)
	{
		// Keeps the application context so the singleton holds no activity; later getInstance
		// calls ignore their context.
		appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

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
		long imageChecksum = prefs.getLong("image_checksum", 0);
		// The true & leaves the stored flag unchanged; it reads false until storeDownloadSettings
		// writes it.
		boolean enableCustomization = true & prefs.getBoolean("enable_customization", false);

		if (imageView != null)
		{
			j5.a_2.f("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum);

			x0.d_2<?> req = null;

			if (enableCustomization)
			{
				File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
				File image = new File(sdCardDirectory, "Silver_BACKGROUND.png");
				Uri imageUri = Uri.fromFile(image);

				j5.a_2.b("Loading Background from File: " + imageUri + " Checksum: " + imageChecksum);

				req = x0.i_2.q(activity).i(imageUri);
				req.g(R.drawable.background);
				// The file's modification time is the cache key, so a newly written file is not
				// served from the old cached result.
				req.x(new t1.c_2(String.valueOf(image.lastModified())));
				req.v(DiskCacheStrategy.RESULT);
				req.r();
				req.w();
			}
			else
			{
				j5.a_2.b("Loading default background Checksum: " + imageChecksum);

				req = x0.i_2.q(activity).j(R.drawable.background);
				req.r();
				req.u();
				req.v(DiskCacheStrategy.RESULT);
				// The bundled background is keyed by the checksum, so a new server checksum forces
				// a fresh cache entry.
				req.x(new t1.c_2(String.valueOf(imageChecksum)));
				req.n(R.drawable.background);
			}
			req.h(imageView);

		}
	}

	public void loadSplash(Context activity, ImageView imageView, long imageChecksum, boolean enableCustomization)
	{
		long festivalSplashDuration = prefs.getLong("festival_splash_duration", 0);
		x0.d_2<?> req = null;

		j5.a_2.f("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum + " festivalSplashDuration: " + festivalSplashDuration);

		// Customization wins over a festival splash, which wins over the default.
		if (enableCustomization) //loadCustomizedSplash
		{
			File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
			File image = new File(sdCardDirectory, "Silver_SPLASH.png");
			Uri imageUri = Uri.fromFile(image);

			j5.a_2.b("Loading splash from File: " + imageUri + " Checksum: " + SIPProvider.T().imageChecksum);

			req = x0.i_2.q(activity).i(imageUri);
			req.t();
			req.g(R.drawable.splash_bg);
			req.x(new t1.c_2(String.valueOf(image.lastModified())));
			req.v(DiskCacheStrategy.RESULT);
			req.r();
			req.w();
		}
		else if(festivalSplashDuration != 0) // a festival splash is configured
		{
			String lastPathSegmentForUri = ResourceStrings.get(R.string.festival_splash_file_name);

			File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
			File image = new File(sdCardDirectory, lastPathSegmentForUri);
			Uri imageUri = Uri.fromFile(image);
			j5.a_2.b("Loading special splash from File: " + imageUri + " Checksum: " + SIPProvider.T().imageChecksum);

			// The festival GIF uses its own request type and binds the view itself, hence the
			// early return.
			x0.h_2<Uri> uriRequest = x0.i_2.q(activity).i(imageUri).z();
			uriRequest.g(R.drawable.background);
			uriRequest.v(new t1.c_2(String.valueOf(image.lastModified())));
			uriRequest.u(DiskCacheStrategy.SOURCE);
			uriRequest.r();
			uriRequest.h(imageView);
			return;
		}
		else
		{
			j5.a_2.b("Loading default splash Checksum: " + SIPProvider.T().imageChecksum);

			req = x0.i_2.q(activity).j(R.drawable.splash_bg);
			req.r();
			req.u();
			req.v(DiskCacheStrategy.RESULT);
			req.x(new t1.c_2(String.valueOf(SIPProvider.T().imageChecksum)));
			req.n(R.drawable.splash_bg);
		}
		req.h(imageView);	
	}

	/**
	 * Loads the icon from the server, or the bundled icon, and stores it as the default icon.
	 */
	public void loadIcon(final Context activity, boolean shouldLoadIcon)
	{
		String imageFileName = activity.getString(R.string.icon_file_name);
		String opCode = prefs.getString("op_code", "");
		String downloadURL = null;

		if (SIPProvider.T().imageDownloadURL != null)
		{
			downloadURL = SIPProvider.T().imageDownloadURL + "S" + opCode;

			if (!downloadURL.startsWith("http"))
			{
				downloadURL = "https://" + downloadURL;
			}

			downloadURL += ResourceStrings.get(R.string.under_score) + imageFileName;
		}

		if (shouldLoadIcon)
		{
			j5.a_2.b("Loading icon for everyone from url: " + downloadURL + " Checksum: " + SIPProvider.T().imageChecksum);

			x0.d_2<String> req = x0.i_2.q(activity).k(downloadURL);

			req.j(new com.bumptech.glide.request.b_2<String, j1.b_2>() {
				
				@Override
				public void b(Exception e, String model) {

					j5.a_2.b("Failed  %s", e.getMessage()); 
					// Falls back once to the bundled icon; the false branch never calls back here,
					// so this cannot loop.
					loadIcon(activity, false);	
				}

				@Override
				public void a(j1.b_2 resource, String model) {
					
					j5.a_2.b("Success  %s", model);
					
				}
			});

			req.v(DiskCacheStrategy.RESULT);

			// The ICON suffix keeps this cache key apart from other images keyed by the same
			// checksum.
			req.x(new t1.c_2(String.valueOf(SIPProvider.T().imageChecksum) + "ICON"));
			req.n(R.drawable.icon);

			req.i(new s1.f_2<j1.b_2>() {

				@Override
				public void i(j1.b_2 img, r1.c_2 animation) {

					// The default icon changes only after the load finishes.
					setDefaultIcon(img);
				}
			});
		}
		else
		{
			j5.a_2.b("Loading default icon for everyone. Checksum:  %s", SIPProvider.T().imageChecksum);

			x0.d_2<Integer> req = x0.i_2.q(activity).j(R.drawable.icon);
			req.v(DiskCacheStrategy.RESULT);
			req.x(new t1.c_2(String.valueOf(SIPProvider.T().imageChecksum)));

			req.i(new s1.f_2<j1.b_2>() {

				@Override
				public void i(j1.b_2 img, r1.c_2 animation) {

					setDefaultIcon(img);

				}
			});
		}
	}

	public void storeDownloadSettings(StunInfo stunInfo)
	{
		j5.a_2.f("Download Reset");
		// Each key is applied by its own edit, so a reader in between may see some keys updated
		// and others not.
		prefs.edit().putBoolean("enable_customization", stunInfo.enableCustomization).apply();
		prefs.edit().putLong("image_checksum", stunInfo.imageChecksum).apply();
		prefs.edit().putString("image_url", stunInfo.imageDownloadURL).apply();
		prefs.edit().putLong("festival_splash_duration", stunInfo.splashDuration).apply();
	}
}

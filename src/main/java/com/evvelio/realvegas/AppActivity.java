/*
 * Hosts the Cocos2d-x game and connects Android lifecycle events, launch intents and a calendar
 * export to it. On creation it sets up analytics and ad SDKs, records any offer id, deep-link host
 * and query from the launch intent, and fetches the advertising id on a background thread.
 * Lifecycle and back-button events are forwarded as JavaScript calls on the GL thread, but only
 * once Utils.gameInitialized is true. Adding a calendar event follows a permission chain:
 * startAddCalendarEvent, then possibly requestWriteExternalStoragePermission and
 * onRequestPermissionsResult, and finally continueAddCalendarEvent.
 */
package com.evvelio.realvegas;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.partials.Cocos2DFilesBridge;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity
{
	private static Log log = new Log("AppActivity");
	
	/**
	 * Set only by a task-root onCreate; the GL runnables, the advertising-id thread and
	 * continueAddCalendarEvent all go through it rather than this.
	 */
	static AppActivity instance = null;
	
	/**
	 * Written by both handleDeepLinkUri and handleLaunchFromNotification. Whichever runs last
	 * wins, and a missing value never clears an earlier one.
	 */
	String offerId = null;
	String deepLinkHost = null;
	String deepLinkQuery = null;
	
	
	/**
	 * Both flags become true on the first stop or pause and are never reset. The first onStart and
	 * onResume after creation therefore send no event, and every later one does.
	 */
	boolean wasStopped = false;
	boolean wasPaused = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		log.method();
		super.onCreate(savedInstanceState);

		// On API 28 and above, content is kept out of the display cutout area.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
			getWindow().setAttributes(lp);
		}

		// A non-root copy of the activity returns here after super.onCreate. It leaves instance
		// pointing at the earlier activity and starts no SDKs.
		if (!isTaskRoot())
		{
			return;
		}
		
		instance = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		AppsFlyer.onCreate();
		Facebook.onCreate();
		Firebase.onCreate();
		AppLovinMAX.init("");
		
		// The notification is handled after the deep link, so an offerId from the notification
		// extras overrides one from the "o" query parameter.
		handleLaunchFromDeepLink(getIntent());
		Facebook.fetchDeferredDeepLink();
		handleLaunchFromNotification(getIntent());
		cancelNotificationsWithoutExtras();

		// getAdvertisingIdInfo blocks on Google Play services and may not run on the main thread,
		// so it runs on its own thread.
		new Thread(new Runnable()
		{
			@Override
			public void run ()
			{
				// Google Advertising Id
				AdvertisingIdClient.Info idInfo = null;
				try
				{
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(instance);
				}
				catch (IOException e)
				{
					log.d("Unrecoverable error connecting to Google Play services");
				}
				catch (GooglePlayServicesRepairableException e)
				{
					log.d("Encountered a recoverable error connecting to Google Play services.");
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					log.d("Google Play services is not available entirely.");
				}
				// idInfo stays null after any of the caught failures. In that case, or when ad
				// tracking is limited, Utils.advertisingId is left unchanged.
				if (idInfo != null)
				{
					boolean isLimitAdTracking = idInfo.isLimitAdTrackingEnabled();
					log.d("isLimitAdTrackingEnabled: " + isLimitAdTracking);
					if (!isLimitAdTracking)
					{
						String id = idInfo.getId();
						log.d("advertisingId: " + id);
						Utils.advertisingId = id;
					}
				}
			}
		}).start();
	}
	
	
	void handleLaunchFromDeepLink(Intent intent)
	{
		log.method();
		
		if (intent == null)
			return;
		Uri uri = intent.getData();
		if (uri == null)
			return;
		// Opaque URIs such as mailto:x are dropped, because Uri.getQueryParameter throws on
		// non-hierarchical URIs.
		if (!uri.isHierarchical())
			return;
		handleDeepLinkUri(uri);
	}
	
	
	void handleLaunchFromNotification(Intent intent)
	{
		log.method();
		
		if (intent == null)
			return;
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;
		// Each extra is applied only if present, so a notification without notificationId cancels
		// nothing here.
		if (bundle.containsKey("offerId"))
		{
			offerId = bundle.getString("offerId");
			log.d("offerId: " + offerId);
		}
		if (bundle.containsKey("notificationId"))
		{
			int notificationId = bundle.getInt("notificationId");
			log.d("notificationId: " + notificationId);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null)
				manager.cancel(notificationId);
		}
	}
	
	
	void handleDeepLinkUri(Uri uri)
	{
		log.method();
		
		String host = uri.getHost();
		if (host != null)
		{
			deepLinkHost = host;
			log.d("deepLinkHost: " + deepLinkHost);
		}
		
		String query = uri.getQuery();
		if (query != null)
		{
			deepLinkQuery = query;
			log.d("deepLinkQuery: " + deepLinkQuery);
		}
		
		String o = uri.getQueryParameter("o");
		if (o != null)
		{
			offerId = o;
			log.d("offerId: " + offerId);
		}
	}
	
	
	/**
	 * Runs on every launch and new intent, whatever the intent holds, and cancels the notification
	 * posted with id 1.
	 */
	void cancelNotificationsWithoutExtras()
	{
		log.method();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.cancel(1);
	}
	
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView()
	{
		log.method();
		
		final Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(this);
		
		// Arguments are the red, green, blue, alpha, depth and stencil bit sizes: RGB565 with no
		// alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		view.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return view;
	}
	
	
	@Override
	protected void onStart()
	{
		log.method();
		super.onStart();
		
		if (Utils.gameInitialized && wasStopped)
		{
			// JavaScript is run on the GL thread through runOnGLThread, not on the UI thread that
			// delivers lifecycle callbacks.
			instance.runOnGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					Utils.jsCall("gg.onAppForegrounded()");
				}
			});
		}
	}
	
	
	@Override
	protected void onStop()
	{
		log.method();
		super.onStop();
		
		// Set even before the game is initialized, so a stop during loading still counts for the
		// next onStart.
		wasStopped = true;
		
		if (Utils.gameInitialized)
		{
			instance.runOnGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					Utils.jsCall("gg.onAppBackgrounded()");
				}
			});
		}
	}
	
	
	@Override
	protected void onRestart() {
		log.method();
		super.onRestart();
	}


	@Override
    protected void onResume()
    {
        log.method();
        super.onResume();
		
		if (Utils.gameInitialized && wasPaused)
		{
			instance.runOnGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					Utils.jsCall("gg.onAppResumed()");
				}
			});
		}
    }


    @Override
    protected void onPause() {
		log.method();
		super.onPause();
		
		wasPaused = true;
		
		if (Utils.gameInitialized)
		{
			instance.runOnGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					Utils.jsCall("gg.onAppPaused()");
				}
			});
		}
    }
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		log.method();
		log.d("requestCode: " + requestCode);
		log.d("resultCode: " + resultCode);
		log.d("intent: " + intent);
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Forwarded after super so the Facebook SDK can see results of activities it started.
		Facebook.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		log.method();
		log.d("intent: " + newIntent);
		super.onNewIntent(newIntent);
		
		// Repeats the onCreate intent handling for an intent delivered to the running activity,
		// without the deferred Facebook deep-link fetch.
		handleLaunchFromDeepLink(newIntent);
		handleLaunchFromNotification(newIntent);
		cancelNotificationsWithoutExtras();
	}


	/**
	 * super is never called, so back never finishes the activity; the script decides, and before
	 * the game is initialized the press is ignored.
	 */
	@Override
	public void onBackPressed()
	{
		log.method();
		
		if (Utils.gameInitialized)
		{
			instance.runOnGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					Utils.jsCall("gg.onBackPressed()");
				}
			});
		}
	}

	
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
	   log.method();
	   log.d("newConfig: " + newConfig);
	   super.onConfigurationChanged(newConfig);
   }


   @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		log.method();
		log.d("savedInstanceState: " + savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		log.method();
		log.d("outState: " + outState);
		super.onSaveInstanceState(outState);
	}
	

	@Override
	protected void onDestroy()
	{
		log.method();
		super.onDestroy();
		
		Facebook.onDestroy();
	}


	// android calendar
	
	void startAddCalendarEvent()
	{
		log.method();
		
		// Check if current activity has the write permission
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission == PackageManager.PERMISSION_GRANTED)
		{
			log.d("WRITE_EXTERNAL_STORAGE permission granted");
			continueAddCalendarEvent();
		}
		else
		{
			log.d("WRITE_EXTERNAL_STORAGE permission denied");
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Please grant permission to add calendar event.").setTitle("Permission required");
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						log.method();
						requestWriteExternalStoragePermission();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				requestWriteExternalStoragePermission();
			}
		}
	}
	
	
	void requestWriteExternalStoragePermission()
	{
		log.method();
		// Request code 101 must match the case in onRequestPermissionsResult, otherwise the grant
		// is never acted on.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		log.method();
		switch (requestCode)
		{
			case 101:
				// An empty results array, as when the request is interrupted, is treated as a
				// denial.
				if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					log.d("WRITE_EXTERNAL_STORAGE permission has been granted");
					continueAddCalendarEvent();
				}
				else
				{
					// request denied
					log.d("WRITE_EXTERNAL_STORAGE permission has been denied");
				}
				break;
		}
	}
	
	
	void continueAddCalendarEvent()
	{
		log.method();

		String path = Environment.getExternalStorageDirectory()+"/r2";
		log.d("path: " + path);
		// mkdirs also returns false when the directory already exists, so res is only logged.
		boolean res = new File(path).mkdirs();
		log.d("res: " + res);
		String filePath = path+"/calendar_event.ics";
		log.d("filePath: " + filePath);

		// copy the bundled calendar event to external storage
		try
		{
			FileOutputStream out = Cocos2DFilesBridge.fileOutputStreamCtor(filePath);
			InputStream in = instance.getResources().openRawResource(R.raw.calendar_event);
			byte[] buff = new byte[1024];
			int read = 0;
			try
			{
				// read returns -1 at end of stream, which ends the loop. Each pass writes only the
				// bytes read, up to 1024.
				while ((read = in.read(buff)) > 0)
				{
					out.write(buff, 0, read);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch (Exception e)
		{
			log.d("Exception: " + e);
			return;
		}

		// The authority string must match the FileProvider declared for the app, and the file must
		// lie in one of its configured paths.
		Uri uri = FileProvider.getUriForFile(this, "com.evvelio.realvegas.provider", new File(filePath));
		log.d("uri: " + uri);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Lets the receiving calendar app read the content URI without storage permission of its
		// own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "text/calendar");

		try
		{
			safedkStartActivity(instance,intent);
		}
		catch (ActivityNotFoundException e)
		{
			log.d("ActivityNotFoundException: " + e);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me)
	{
		// Every touch is reported under the given tag before normal dispatch, and the result comes
		// from super.
		DetectTouchUtils.activityOnTouch("org.coco2dx", me);
		return super.dispatchTouchEvent(me);
	}
	
	/**
	 * Logs the call, returns without effect on a null intent, passes the intent to
	 * BrandSafetyUtils.detectAdClick and then starts it.
	 */
	public static void safedkStartActivity(AppActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/evvelio/realvegas/AppActivity;->startActivity(Landroid/content/Intent;)V");
        
        if(intent == null) return;
        
		BrandSafetyUtils.detectAdClick(intent,"org.coco2dx");

		activity.startActivity(intent);
	}
}

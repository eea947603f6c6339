/*
 * Keeps a static reference to the running application: onCreate stores it and onTerminate clears
 * it, and each lifecycle callback logs under the osimobile tag.
 */
package ch.idinfo.android.osi;

import android.app.Application;
import android.util.Log;

public class OsimobileApp extends Application {
	
	/**
	 * Null before onCreate runs and after onTerminate.
	 */
	private static OsimobileApp sApp;

	public OsimobileApp() {
		
	}
	
	private static void setApp(OsimobileApp app) {
		sApp = app;
	}
		
	@Override
	public void onCreate() {
		Log.v("osimobile", "OsimobileApp#onCreate()");
		super.onCreate();
		setApp(this);
	}
	
	@Override
	public void onTerminate() {
		Log.v("osimobile", "OsimobileApp#onTerminate()");
		super.onTerminate();		
		setApp(null);
	}
	
	@Override
	public void onLowMemory() {
		Log.v("osimobile", "OsimobileApp#onLowMemory()");
		super.onLowMemory();
	}
		
}

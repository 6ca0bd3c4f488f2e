/*
 * Hosts a native game engine in a full-screen GL view. It relays lifecycle, key, accelerometer,
 * connectivity, rating and unlock state into native methods. onCreate first sends the user through
 * SplashActivity unless SplashActivity.SplashStarted is set. Otherwise it registers the
 * accelerometer, builds the view, starts the bfg manager, subscribes its handler methods to
 * notification names, sets up billing and reads the rate and unlock files. The purchase flow runs
 * from onStart through the product-information, restore and success notifications, which write
 * "unlocked" to the unlock file and re-run isUnlockedJava. The static entry points reach the
 * activity through _Instance, so they depend on onCreate having run.
 */
package com.pelrorix.engine.android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;

/**
 * Registers itself as the accelerometer listener in accInit and is unregistered in onDestroy or
 * stopAcc.
 */
public class MainActivity extends bfgActivity implements SensorEventListener{
	
	
	private static final String GAME_NAME = "FC2";  //game name
	
	private static final String EXP_PATH = "/Android/obb/";    //path to get expansion file
	
	
	/**
	 * Shared by all instances; readRate, ReadFromfile and write are called on it with the two
	 * paths below.
	 */
	public static writeToFile wtf = new writeToFile();  //reads and writes the rate and unlock files
	/**
	 * Empty until onCreate builds it under getFilesDir(), so the purchase handlers that write here
	 * rely on onCreate having run first.
	 */
	public static String unlockFilePath = ""; //path to unlocked file
	public static String rateFilePath = ""; //path to rating file
	/**
	 * Holds the unlock file's text, or "nobuy" when the read returns null; isUnlockedJava only
	 * looks for the substring "unlocked" in it.
	 */
	public static String UnlockFile;
	/**
	 * Holds the rate file's text, or "not rated" when the read returns null; checkRate treats any
	 * text containing "not rated" as unrated.
	 */
	public static String RateFile;
	public static Crypto crypto = new Crypto();
	
	
	
	/**
	 * Set true by the billing-initialization notification, or directly in onStart for the "amazon"
	 * store; it gates resuming, stopping and cleaning up the billing service and the unlock()
	 * purchase path.
	 */
	private boolean mBillingAvailable = false;
	/**
	 * True once product information is available; set false when requesting or receiving product
	 * information fails; unlock() needs it together with mBillingAvailable.
	 */
	public  boolean aproductID = false;
	
	public int mObbAvailable = 0;
	
	/**
	 * Shared by onPause, onResume and onWindowFocusChanged so that nativePause runs only when not
	 * yet paused and nativeResume only when paused.
	 */
	boolean gamePaused = false;
	/**
	 * Assigned in onCreate before the splash check, so it also points at an instance that finishes
	 * right away to show the splash.
	 */
	public static MainActivity _Instance = null;
	PowerManager.WakeLock mWakeLock;
	public boolean hasInternetKey;
	public String StoreName;
	public Bundle bundle;
	/**
	 * Set true by unlock() before the store's purchase screen appears, so onPause neither hides
	 * the view nor pauses the engine; onWindowFocusChanged clears it on the next loss of focus,
	 * after letting that loss pass without a pause.
	 */
	public boolean ActivityWillBeShown = false;
	public boolean hasFocusView;
	public boolean unlock;
	/**
	 * Limits the purchase restore to one attempt per activity instance; see
	 * notification_productinformation.
	 */
	public boolean RestoreNeeded = true;
	/**
	 * Static, so repeated calls to lockScreenOrientation or unlockScreenOrientation only act on a
	 * change of state.
	 */
	static boolean orientationLocked = false;
	
	SplashActivity splash = new SplashActivity();   // Instance of splash screen
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		
        super.onCreate(savedInstanceState);
   
        // Kept so init can pass it to bfgManager.initializeWithActivity.
        bundle = savedInstanceState;
       
        _Instance = this;
             
        
        // When the splash has not run, or onLowMemory has cleared its flag, this instance
        // relaunches SplashActivity and finishes; the return skips all setup, so no view, sensor
        // listener or billing exists on this instance.
        if (!SplashActivity.SplashStarted) {
        	
        	Intent i = new Intent(this, SplashActivity.class);
    	    startActivity(i);
    	    this.finish();
    	    return;
        } 
        
        // The sensor listener is registered before init creates the view and reads StoreName.
        accInit();
        
        init();
        rateFilePath = getFilesDir()+File.separator+"rate.enc";
        RateFile = wtf.readRate(rateFilePath);
        // The default keeps checkRate's contains call working on a missing or unreadable file.
        if (RateFile==null){RateFile = "not rated";}
        checkRate();
        unlockFilePath = getFilesDir()+File.separator+"config.enc";
        UnlockFile = wtf.ReadFromfile(unlockFilePath);
        // "nobuy" does not contain "unlocked", so a missing file counts as locked unless
        // VersionHelper reports the full version.
        if ( UnlockFile == null){UnlockFile = "nobuy";}
        
        isUnlockedJava(); //check if it's unlocked from java
       
	}

	@Override
	public void onLowMemory() {
		// Clearing SplashStarted makes the next onCreate of this activity go back through
		// SplashActivity.
		Log.d("HoEngine", "The Game is going to be killed soon");
		
		SplashActivity.SplashStarted = false;
		
		Log.d("HoEngine", "The Game is going to be killed soon and Splash started is set to false now");
	}
	
	
	public void restartApp(){
		
	// Goes through the splash screen again and finishes this instance; SplashStarted is not
	// changed here.
	Intent i = new Intent(this, SplashActivity.class);
	startActivity(i);
    
	this.finish();  
	}
	 
		
	public void FreeMemmory(){
		// Only logs the available memory in whole megabytes; for example 536870912 bytes / 1024 /
		// 1024 logs 512, and integer division drops any remainder.
		ActivityManager act = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		act.getMemoryInfo(memInfo);
		long total = memInfo.availMem;
		Log.d("HoEngine", "memmory: " + total/1024/1024 + "");
	}
	
	
	public void checkRate(){	
		// Tells native 0 for unrated and 1 otherwise; for example, a file reading "not rated"
		// gives nativeRate(0).
		if (RateFile.contains("not rated")){
			nativeRate(0);
		} else  nativeRate(1);
	}
	
	
	public void isUnlockedJava(){
	
		// The full version forces Unlocked true whatever the file says; otherwise the file text
		// decides. The result overrides any value set earlier and is passed to native as 1 or 0.
		int Unlocked=0;
		Log.d("HoEngine", "Unlocked: " + UnlockFile);
		
		if(VersionHelper.sharedInstance().isFull()) 
		{
			VersionHelper.sharedInstance().Unlocked = true; 	
		}
		else
		{
			//check if proper content in file
			if(UnlockFile.contains("unlocked"))
			{
				VersionHelper.sharedInstance().Unlocked = true;
			}
			else
			{
				VersionHelper.sharedInstance().Unlocked = false;
			}
		}
		
		Unlocked = (VersionHelper.sharedInstance().Unlocked) ? 1 : 0 ;
	
		nativeIsUnlocked(Unlocked);
	}
	
	
		
    public void init()
    {  
       	// The window feature must be requested before setContentView adds content, so this order
       	// has to stay.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	mGLView = new DemoGLSurfaceView(this);    
    	setContentView(mGLView);
    	
    	try {
    		// If any call in this try throws, the remaining observer registrations and
    		// activityCreated are skipped, but billing setup below still runs.
    		bfgManager.initializeWithActivity(this, bundle);
    		bfgSettings.set("iap_public_key", VersionHelper.sharedInstance().getPublicKey());
       	
       	// promo dashboard and branding notifications
       	NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
    	NSNotificationCenter.defaultCenter().addObserver(this, "_handleWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
    	        
    	
    	
    	NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
    	
    	NSNotificationCenter.defaultCenter().addObserver(this, "notification_main_menu_request", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
    	
   
		// Sends the current connectivity to native before the purchase observers are added.
		hasInternet();
		
		//purchase
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation_failed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_restored", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_initialization_succeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_initialization_failed", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_canceled", "NOTIFICATION_PURCHASE_CANCELLED", null);
		
		//rating logging
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_rating_opened", "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_rating_closed", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
		
	    	bfgManager.activityCreated(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        //initiate billing service
       	bfgPurchase.sharedInstance().setupService(this);
       	// StoreName is later compared against "google" and "amazon" to choose dialogs,
       	// accelerometer mapping and orientation; onStart refreshes it.
       	StoreName = bfgPurchase.sharedInstance().getAppstoreName();
    }

    
    public void _handleColdStart(NSNotification notification)
    {    
    	try {
			
    		Log.d("HoEngine", "_handleColdStart");
    		// nativeInitApp is reached from this handler and from _handleBrandingComplete.
    		nativeInitApp();
		} catch (Exception e) {
			Log.d("HoEngine", "Failed to start bfgManager.sharedInstance().startBranding()!!!");
		}
    }

    
    public void _handleWarmStart(NSNotification notification)
    {
    	Log.d("AndroidExampleActivity", "Warm Start");
    }

    public void _handleBrandingComplete(NSNotification notification)
    {
    	nativeInitApp();
    }
    
    /**
     * Declared as CustomGLSurfaceView but assigned a DemoGLSurfaceView in init; it stays null on
     * an instance that redirected to the splash.
     */
    public CustomGLSurfaceView mGLView;
    
    @Override protected void onResume() 
    {        
        super.onResume(); 
        try
		{
        	//if OpenGl context lost
		if(mGLView.getContext() == null)
		{
			Log.d("HoEngine", "CONTEXT LOST !!! CONTEXT LOST !!! CONTEXT LOST !!!");
		}
		
		if(mGLView.getContext() != null)
		{
			Log.d("HoEngine", "OpenGl Context OK");
		}
		
		
        // The view is hidden by onPause; bringing it back also keeps the screen on and asks
        // detectLock to dismiss the keyguard.
        if (mGLView.getVisibility() == View.GONE || mGLView.getVisibility() == View.INVISIBLE)
        {
        	mGLView.setVisibility(View.VISIBLE);
        	mGLView.setKeepScreenOn(true);
        	detectLock();
        }
        mGLView.setVisibility(View.VISIBLE);
        mGLView.bringToFront(); 
        
        
         //unpause game
       if (gamePaused)
       {
    	   nativeResume();
    	   Log.d("HoEngine", "onResume nativeResume");
    	   gamePaused = false;
       }
    
      // Connectivity is re-sent to native on every resume.
      hasInternet();
      
        /*
        * if billing available resume
        */ 
       if (mBillingAvailable){
       		// Mirrors stopUsingService in onPause.
       		bfgPurchase.sharedInstance().resumeUsingService();
       }
       	
       //resume user profile stats
       UserProfileStats.resume(); 
        
        
		}catch (Exception e){Log.d("tag","onResume JAVA 1");}
    }     

    @Override protected void onPause() 
    { 
     super.onPause();
    
    	try
    	{
    		
	    	// While a purchase screen is about to be shown, the view stays visible and the engine
	    	// keeps running.
	    	if (!ActivityWillBeShown)
	    	{
	    		mGLView.setVisibility(View.INVISIBLE);
	    	}
    	
	    	if (mBillingAvailable){    	 
		    	//stop using billing service  
				bfgPurchase.sharedInstance().stopUsingService();
			}
          
	    	/**  pause game */
	    	if (!gamePaused && !ActivityWillBeShown)
	    	{
	    		nativePause();
	    		Log.d("HoEngine", "onPause nativePause");
	    		gamePaused = true;
	    	}
	    	
	    	
	    	//pause user profile stats
	    	UserProfileStats.pause();

    	}catch (Exception e){Log.d("tag","onPause JAVA 1");}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
		// Focus changes drive pause and resume just as onPause and onResume do, sharing gamePaused
		// so each transition reaches native once.
		if(hasFocus)
		{
			if(mGLView.getVisibility() == View.GONE)
			{
				mGLView.setVisibility(View.VISIBLE); 
			}
		}
		
		if (!hasFocus)
		{
			hasFocusView = false;
			
			if (!gamePaused && !ActivityWillBeShown)
			{
				nativePause();		
		 		gamePaused = true;
			}
			
			ActivityWillBeShown = false;
			
		} else {
			hasFocusView = true;
			if (gamePaused)
			{
				nativeResume();			
				gamePaused = false;
			}
		}
    	
    }
    
    public void detectLock()
    {
    	KeyguardManager myKM = (KeyguardManager) _Instance.getSystemService(Context.KEYGUARD_SERVICE);
    	// A device locked with restricted input is left alone; otherwise the window asks the
    	// system to dismiss the keyguard.
    	if( myKM.inKeyguardRestrictedInputMode()) 
    	{    
    	} 
    	else 
    	{ 
    		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.d("HoEngine", "onConfigurationChanged start");
    	// Forces plain landscape after any configuration change handled here; orientationLocked is
    	// not updated.
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
    @Override
    protected void onStop() {
    	super.onStop(); 
    }
    
    @Override 
    protected void onDestroy()
    {
    	super.onDestroy();
    	
		// Undoes init in order: reports the finish, drops every notification observer, cleans up
		// billing and removes the sensor listener.
		bfgManager.activityFinished(this);
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter(); 
		if(nc != null)nc.removeObserver(this); 
		
		if (mBillingAvailable){  
			bfgPurchase.sharedInstance().cleanupService();
		}
		
		// sensorManager is null on an instance that redirected to the splash before accInit ran.
		if (sensorManager != null){
			sensorManager.unregisterListener(this);
		}
	
				
	
    }


    public static void endApp()
    {
    	// Repeats the onDestroy teardown except for the sensor listener, then System.exit(0) ends
    	// the process without further lifecycle callbacks.
    	Log.d("HoEngine", "Terminating app.");
    	 	
		bfgManager.activityFinished(_Instance);
   	   
   	    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();     
   	    if (nc != null)nc.removeObserver(_Instance);     
   	    
   		if (_Instance.mBillingAvailable){    	 	    
   			bfgPurchase.sharedInstance().cleanupService();
   		}
   			
   		System.exit(0);
    }

    
    public boolean hasInternet()
	{
		// A status of 0 gives false and 0, and a positive status gives true and 1. A negative
		// status sends 0 to native but returns the previous hasInternetKey.
		int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();

		int intInternet = 0;
		
		if(status == 0){
			hasInternetKey = false;
			intInternet = 0;
		} else if(status > 0) {
			hasInternetKey = true;
			intInternet = 1;
		}
		
		
		nativeInternetConnection(intInternet);
		
		return hasInternetKey;
	}
    
    
    /*
     * get product id for purchase
     */
    
    public String getProductID() {

		// Each call also reports the id to native; for an app identifier "a.b" the id is
		// "a.b.ceunlock".
		String appID = bfgUtils.getAppIdentifier();
		String productID = appID + ".ceunlock";
		nativeGetProductID(productID);
		return productID;
	}
    
    
    @Override 
	protected void onStart() {
		super.onStart();
		
        // Re-read on each start because later string comparisons depend on it.
        StoreName = bfgPurchase.sharedInstance().getAppstoreName();	
		
	try {
		// Billing is used only with a connection and a started service. On "amazon" it is marked
		// available at once; on other stores mBillingAvailable waits for the initialization
		// notification.
		if (hasInternet()) {
			if (bfgPurchase.sharedInstance().startUsingService()) {
				if (StoreName.equalsIgnoreCase("amazon")) {  //acquire product info on the amazon store
					mBillingAvailable = true;
					// Set optimistically, then cleared if the product information request cannot
					// be started.
					aproductID = true;
	
			if (!bfgPurchase.sharedInstance().acquireProductInformation(getProductID())) {				
					aproductID = false;
				}
	
			}
		}
	}
	} catch (Exception e) {
	e.printStackTrace();	
	}
}
	
   
/**
* Starts the unlock purchase, or tells the user why it can't be started.
*/
	public static void unlock() throws InterruptedException {  	
		Log.d("HoEngine", "purchase unlock()");
		Log.d("HoEngine", "mBillingAvailable: " + _Instance.mBillingAvailable + " " + "aproductID: " + _Instance.aproductID );

		// All three conditions are checked on the calling thread; the purchase and any dialog are
		// posted to the UI thread.
		if (_Instance.mBillingAvailable && _Instance.aproductID
				&& bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() > 0) {
			
			_Instance.runOnUiThread(new Runnable() {
			public void run() {
			Log.d("HoEngine", "START UNLOCK");
				
					// Set before canStartPurchase is checked, so it is true even when no purchase
					// screen opens.
					_Instance.ActivityWillBeShown = true;
				
				// Validate that we can start purchase.
				if (bfgPurchase.sharedInstance().canStartPurchase(_Instance.getProductID())) {
					// On this branch native is told the purchase ended later, by the success,
					// failure or cancel notification handlers.
					bfgPurchase.sharedInstance().beginPurchase(_Instance.getProductID());
				// For game version 1 show a message that the purchase failed.
				} else if  (VersionHelper.z_sharedInstance.getGameVersion() == 1) {
				_Instance.runOnUiThread(new Runnable() {
				public void run() {
				//Purchase failed message
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(_Instance).create();
				alertDialog.setMessage("Purchase failed.");
				alertDialog.setButton(_Instance.getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
					// Callback handler code for when button is clicked.
					public void onClick(DialogInterface dialog, int which) {
						_Instance.nativePurchaseEnded();
					} });
				alertDialog.show();
				} });
			} else {
				_Instance.nativePurchaseEnded(); }
			} });
			
		} else {
			
				_Instance.runOnUiThread(new Runnable() {
				public void run() {
				
			/* Check for network connectivity again, so a later unlock can succeed
			* once network access becomes available. */
			if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
					_Instance.nativePurchaseEnded();
				} else {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(_Instance).create();
					alertDialog.setMessage("In-app purchases are not allowed.");
				alertDialog.setButton(_Instance.getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				// Callback handler code for when button is clicked.
				public void onClick(DialogInterface dialog, int which) {
					_Instance.nativePurchaseEnded();
					}
				});
				alertDialog.show();
		
				}
				} });
		

		}
	}



    

	/**
	 * Passes activity results on to the purchase manager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
	    // Pass on the activity result to the helper for handling
	    
	    if (requestCode != 1001) {
	      // Every request code except 1001 is handed to the purchase manager; an unhandled result
	      // is only logged.
	      boolean handled = bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
	  	
	      if (!handled) {
	        // The purchase manager didn't handle the activity result.
	        Log.d("HoEngine", "Purchase manager didn't handle the activity result. Handle it yourself.");
	      }
	
	    }
	    
	  }
	

	
	public void notification_main_menu_request(NSNotification notification) {
		
		// Forwards the promo dashboard's main menu request to native.
		nativeMainMenuRequested();
	
	}
	
	
	
	public void notification_purchase_started(NSNotification notification) {
	   
	}
	
	public void notification_purchase_canceled(NSNotification notification) {
		Log.d("HoEngine", "Purchase canceled");
			
		// A cancellation ends the native purchase without any dialog.
		nativePurchaseEnded();
		
	}
	
	public void notification_purchase_restore_canceled(NSNotification notification) {
		nativePurchaseEnded();
	
	}

	public void notification_purchase_failed(NSNotification notification) {
		Log.d("HoEngine", "notification_purchase_failed ");
	 
		    // On the "google" store nativePurchaseEnded is delayed until the user dismisses the
		    // dialog; other stores end it at once.
		    if (StoreName.equalsIgnoreCase("google")) {
		    Log.d("FC2", "Purchase failed."); 


		    //only if Google version

		  _Instance.runOnUiThread(new Runnable() {
		  public void run() {

		    //Purchase failed
		      
		    AlertDialog alertDialog;
		    
		    alertDialog = new AlertDialog.Builder(_Instance).create();
		    alertDialog.setMessage("Purchase failed.");
		    alertDialog.setButton(_Instance.getResources().getText(android.R.string.ok), 
		    new DialogInterface.OnClickListener() {
		    // Callback handler code for when button is clicked.
		    public void onClick(DialogInterface dialog, int which) {
		    
		    	nativePurchaseEnded();
		    
		    }
		    
		    });
		    
		    alertDialog.show();
		    
		 				    	
		    }    
		  });
   
		    
		    } else   { 
		        Log.d("HoEngine", "Purchase failed amazon");
	    			nativePurchaseEnded();
		    }
		    
	
	}


	public void notification_purchase_succeded(NSNotification notification) {
		Log.d("HoEngine", "Purchase complete");
	
						
		// Writing "unlocked" and re-reading the file makes UnlockFile contain "unlocked", so
		// isUnlockedJava below reports unlocked even when the version is not full.
		wtf.write("unlocked", unlockFilePath );	
		UnlockFile = wtf.ReadFromfile(unlockFilePath); //reading the file again to update it
		
		
		nativePurchaseSuccessful();
		
		
		// The try keeps an exception from nativePurchaseEnded from skipping the unlock steps that
		// follow.
		try{
			
			nativePurchaseEnded();
			
		}
		catch (Exception e){
			e.printStackTrace();
			Log.d("HoEngine", "Exception in notification_purchase_succeded nativePurchaseEnded()");
		}

		// isUnlockedJava recomputes Unlocked from the file just written and passes the result to
		// native.
		VersionHelper.sharedInstance().Unlocked = true;
		isUnlockedJava();
		
	}

	public void notification_purchase_initialization_succeded(NSNotification notification) {
		
		
		Log.d("HoEngine", "In app billing initialized");
		

		mBillingAvailable = true;

		try {
			// aproductID is only cleared here; it is set true when the product information
			// notification arrives.
			if (!bfgPurchase.sharedInstance().acquireProductInformation(getProductID())) {				
				aproductID = false;
				Log.d("HoEngine", "acquireProductInformation: " + aproductID);
			}
		}

		
		catch (Exception e) {
			e.printStackTrace();		
			Log.d("HoEngine", "exception in product: ");
		}
		
	}
	
	public void notification_purchase_initialization_failed(NSNotification notification) {
		Log.d("HoEngine", "In app billing not allowed");
		 
		// With this false, unlock() takes the branch that shows a dialog or ends the purchase.
		mBillingAvailable = false;
		
	}
	

	public void notification_askuser(NSNotification notification) {
	
		  // The ask-user step is answered by completing the purchase directly.
		  bfgPurchase.sharedInstance().completePurchase(getProductID());

	}
	
	
	public void notification_rating_opened(NSNotification notification) {
		

	}
	
	public void notification_rating_closed(NSNotification notification) {
		
		// A closed rating alert is reported as a canceled main-menu rating.
		bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
	}
	
	

	public void notification_productinformation(NSNotification notification) {
		Log.d("HoEngine", "notification_productinformation");

		 aproductID = true;
	
		 // For example, the first product notification on a locked game starts a restore and
		 // clears RestoreNeeded; later notifications only set aproductID.
		 if (!VersionHelper.sharedInstance().Unlocked){
			 
				if (RestoreNeeded){	
					Log.d("HoEngine", "Trying to restore purchase..."); 
				bfgPurchase.sharedInstance().restorePurchase(getProductID());
				
				
				RestoreNeeded = false;
					}}
	}

	public void notification_productinformation_failed(NSNotification notification) {
		Log.d("HoEngine", "notification_productinformation_failed");
		aproductID = false;
	}

	public void notification_purchase_restored(NSNotification notification) {
		Log.d("HoEngine", "notification_purchase_restored");
		
		// Same file update as a successful purchase, but Unlocked is not set directly;
		// isUnlockedJava derives it from the file.
		wtf.write("unlocked", unlockFilePath );	
		UnlockFile = wtf.ReadFromfile(unlockFilePath); //reading the file again to update it
		
		isUnlockedJava();
		nativePurchaseSuccessful();
		try{
			nativePurchaseEnded();
		}
		catch (Exception e){
			e.printStackTrace();
			Log.d("HoEngine", "Exception in notification_purchase_succeded");
		}

	}

	public void notification_purchase_restore_failed(NSNotification notification) {
		// Only logged; Unlocked stays unchanged and native is not told the purchase ended.
		Log.d("HoEngine", "notification_purchase_restore_failed");
	}
	
	@Override
	public boolean onKeyDown( final int pKeyCode, final KeyEvent pEvent )
	{
		
		// Repeats get the default handling and never reach the engine.
		if(pEvent.getRepeatCount() > 0)
		{
			return super.onKeyDown(pKeyCode, pEvent);
		}
		
		// Only the first press of each key reaches the engine, with its Unicode character and
		// action 50.
		AndroidKey(pKeyCode, pEvent.getUnicodeChar(), 50);
		
		// the system still sets the volume; every other key is the engine's
		if (pKeyCode == KeyEvent.KEYCODE_VOLUME_UP || pKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN || pKeyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			return super.onKeyDown(pKeyCode, pEvent);
		}

		
	
		
		// Any key other than volume up, down or mute reports handled.
		return true;
	}
	
	@Override
	public boolean onKeyUp( final int pKeyCode, final KeyEvent pEvent )
	{
		
		// Key releases are not forwarded to the engine.
		return super.onKeyUp(pKeyCode, pEvent);
	}
	
	private static native void AndroidKey( int code, int unicode, int action );
	
	/**
	 * Null until accInit; stopAcc keeps the reference after unregistering.
	 */
	private SensorManager sensorManager;
	

	
	
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	
    }
    


	@Override
    public void onSensorChanged(SensorEvent event) {
	// Reads the rotation from _Instance rather than this; for a raw reading (1, 2, 9.8),
	// ROTATION_90 sends it unchanged and ROTATION_270 sends (-1, -2, -9.8).
	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
	
	final int screenOrientation = MainActivity._Instance.getWindowManager().getDefaultDisplay().getRotation();
		
 	if (screenOrientation == Surface.ROTATION_90){
				
	   	float x = event.values[0];		 
		float y = event.values[1];
		float z = event.values[2];
					
				         	
		nativeAcc(x,y,z);
						
	}	
						
	if (screenOrientation == Surface.ROTATION_270) {
	   				
	   	float x = event.values[0];		 
		float y = event.values[1];
		float z = event.values[2];
		
				x=-x;
				y=-y;
				z=-z;		
				
		nativeAcc(x,y,z);
						
	}		
				
	//on the google play build the portrait rotations are swapped and scaled
	if (MainActivity._Instance.StoreName.equalsIgnoreCase("google")) {
		
		
		// For raw (2, 4, 10), ROTATION_0 sends (1.4, -0.7, 3.5) and ROTATION_180 sends (-1.4, 0.7,
		// -3.5); on other stores the two portrait rotations send nothing.
		if (screenOrientation == Surface.ROTATION_180){
				
	   	   	float x = event.values[0];		 
			float y = event.values[1];
			float z = event.values[2];
							
			float newX = y * 0.35f;
			float newY = -x * 0.35f;
			float newZ = z * 0.35f;
			
			x = newX;
			y = newY;   
			z = newZ;
			
					x=-x;
					y=-y;
					z=-z;  

			nativeAcc(x,y,z);

		} else if (screenOrientation == Surface.ROTATION_0){
					
		 		float x = event.values[0];		 
				float y = event.values[1];
				float z = event.values[2];
							
				float newX = y * 0.35f;
			    float newY = -x * 0.35f;
			    float newZ = z* 0.35f;
			    
			    x = newX;
			    y = newY;   
			    z = newZ;
								
				nativeAcc(x,y,z);
			
				
					} 

	}
	
	}
}
	
	
    public void accInit(){
    
    	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    	// Called from onCreate and startAccStatic at normal sensor delay.
    	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
    
    }

    
    public void stopAcc(){
    try {
    	
    	// Does nothing if accInit never ran; after unregistering, orientation follows the sensor
    	// again.
    	if (sensorManager != null){
    	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    	sensorManager.unregisterListener(this);
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    
    } catch (Exception e){ Log.d("HoEngine", "exception stopAcc stopAcc stopAcc" );}
    
    
    }
	
    
    /**
     * Static wrappers act on _Instance, so they need a created activity.
     */
    public static void startAccStatic() {
        _Instance.accInit();
    }
    
    public static void stopAccStatic() {
        _Instance.stopAcc();
    }
	
	
	/**
	 * Flags sent to these native methods are passed as 0 or 1 ints.
	 */
	public native void nativeAcc(float x, float y, float z);
	
	public native void nativePause();
	 
	public native void nativeResume();
	
	public native void nativeInitApp();
	
	public native void nativeRate(int rated);
	
	public native void nativeInternetConnection(int internet);
	
	public native void nativeGetProductID(String product);
	
	public native void nativeMainMenuRequested();
	
	public native void nativeIsUnlocked(int unlock);
	
	public native void nativeObbAvailable(int available);
	
	public native void nativePurchaseEnded();
	
	public native void nativePurchaseSuccessful();
	
	
	public static void lockScreenOrientation() {
		
		// Pins a fixed orientation for the current rotation. On "google" rotations 90 and 0 give
		// landscape, and 270 and 180 give reverse landscape. On "amazon" only 90 (reverse
		// landscape) and 270 (landscape) are handled. The flag is set even when no orientation was
		// requested.
		if (!orientationLocked) {
		
			final int screenOrientation = _Instance.getWindowManager().getDefaultDisplay().getRotation();

			if (_Instance.StoreName.equalsIgnoreCase("google")) {
				
					if (screenOrientation == Surface.ROTATION_90){
									
							_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
							
					if (screenOrientation == Surface.ROTATION_270) {
									
							_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
							
					if (screenOrientation == Surface.ROTATION_180){
							
							_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);	
					} else if (screenOrientation == Surface.ROTATION_0){
					
					
					
							_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
						
				} else if (_Instance.StoreName.equalsIgnoreCase("amazon")) {
					if (screenOrientation == Surface.ROTATION_90){
						
						_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
					
					if (screenOrientation == Surface.ROTATION_270) {
							
							_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
							
				}
						
				orientationLocked = true;
		}
	}
	

	public static void unlockScreenOrientation() {
	 	if (orientationLocked) {

							// Releasing the lock lets the sensor choose between the two landscape
							// orientations.
							_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				orientationLocked = false;
		}
	}


}

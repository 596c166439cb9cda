/*
 * Runs a background countdown of six timers kept in the "TimeToNotify" shared preferences and
 * posts a notification for the package in PackageName as each one passes zero. onCreate schedules
 * the first one-second tick on a Handler. Each tick loads the timers on its first run, decrements
 * them, saves them straight away, fires any due notifications and then either reposts itself or
 * stops the service. When the static StopService flag is true, the next tick writes -1 to every
 * timer and stops instead.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * energyPushTimeLeft is in milliseconds and drops by 1000 per tick. The other five drop by 1
	 * per tick. All six are read from preferences only on a tick where isServiceActive is false.
	 */
	int energyPushTimeLeft, reminderTimeLeft,healthTimeLeft,dailyTimeLeft,weaklyTimeLeft,monthlyTimeLeft;
	/**
	 * Package whose icon and launch intent every notification uses.
	 */
	public final String PackageName = "com.aag.socialforce.training.game";

	public MyService() {
	}

	/**
	 * False means the next tick reloads the timers from preferences. Being static, it outlives a
	 * single service instance, so onCreate resets it and a new instance reads the saved values
	 * rather than fields never loaded.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;
	private final Handler mHandler = new Handler();
	public static String EnergyText, ReminderText;
	/**
	 * Any exception in a tick stops the service, and because no new tick is posted the countdown
	 * ends.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try {
				updateTime();
			} catch (Exception e) {
				stopSelf();
			}
		}
	};
	
	@Override
    public void onCreate() {
        super.onCreate();  
        isServiceActive=false;
        StopService=false;
        // Clears any pending tick before scheduling the first, so only one chain of ticks runs on
        // this handler.
        stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after killing it, and onCreate then
		// resumes from the values saved on the last tick.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	// Called once per second; counts down all timers and shows a notification when one runs out
	void updateTime() 
	{
		Log.e("", " timer started "); 
		
		
		// Stores -1 in every timer before stopping, past each firing window on the next tick, so the
		// next start finds nothing pending.
		if (StopService)
		{

			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");		
			// save time to mobile memory
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit(); 
			prefEditor.putInt("TimeInMilis", -1);
			prefEditor.commit();
			
			
			prefEditor.putInt("ReminderCallDuration", -1);
			prefEditor.commit();
			
			prefEditor.putInt("healthTimer", -1);
			prefEditor.commit();

			prefEditor.putInt("dailyLeaderBoardTimer", -1);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", -1);
			prefEditor.commit();

			prefEditor.putInt("MonthlyLeaderBoardTimer", -1);
			prefEditor.commit();

			// Leaves the flag false so a later instance reloads from preferences.
			isServiceActive= false;
			stopSelf();	
			
			
		}
		else
		{
			if (!isServiceActive)
			{
				isServiceActive = true;

				// load the stored times from shared prefs
				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				
				// A missing key reads as 0, which the first decrement puts inside its firing
				// window. For example, an absent healthTimer goes 0 to -1, and -1 is at least -1,
				// so notification 3 fires on the first tick.
				energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTimeLeft);
				
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + reminderTimeLeft);
				
				healthTimeLeft  = settings.getInt("healthTimer", 0);
				
				dailyTimeLeft  = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft  = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft  = settings.getInt("MonthlyLeaderBoardTimer", 0);
				
			}
			
			// Saving after every decrement lets a restarted service lose at most about one second.
			energyPushTimeLeft = energyPushTimeLeft- 1000;
			Log.e("", "" + energyPushTimeLeft);	
			
			// save time to mobile memory
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit(); 
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();
			
			
			
			reminderTimeLeft--;
			Log.e("", "" + reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();
			
			
			
			healthTimeLeft--;
			Log.e("Health Time Left", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();
			
			dailyTimeLeft--;
			Log.e("Daily Time Left", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();
			weaklyTimeLeft--;
			Log.e("Weekly Time Left", "" + weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();
			monthlyTimeLeft--;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();
			
			
			
			// Each window is one tick wide, so a notification fires once as its timer crosses
			// zero. For example, energy at 500 becomes -500 and fires, then -1500 does not. A
			// plain timer fires at -1 and not at -2.
			if (energyPushTimeLeft< 0 && energyPushTimeLeft>= -1000)
			{
				showPush("Energy is Full", "Your Energy is full. Time to polish your sniper skills.", 1);
	        } 
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1)
			{
				showPush("Come Back!", "Come on. Only hard work is the key to being a successfull sniper.", 2);
	        } 
			
			if (healthTimeLeft < 0 && healthTimeLeft >= -1)
			{
				showPush("Your purchase is complete","Your purchase is complete",3);
			}
			
			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1)
			{
				showPush("Your upgrade is complete","Your upgrade is complete",4);
			}
			
			if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1)
			{
				showPush("Weekly competition has ended","Click to Claim Your Rewards",5);
			}
			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1)
			{
				showPush("Monthly competition has ended","Click to Claim Your Rewards",6);
			}
			
			// The service stops only once all six timers are past their windows. Until then,
			// timers already below their windows keep being decremented and saved.
			if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft< -1000)
			{
				Log.e("", " Stopping Service ");
				stopSelf();
			} else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}	
	void showPush(CharSequence contentTitle, CharSequence contentText,
			int callID) 
	{
		Log.e("showPush", contentTitle.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Resources res = this.getResources();
	
		int appIcon;
		try {
			// Uses the target package's icon. If that package is not found, the fallback looks up
			// a drawable named app_icon in that package's name, and getIdentifier returns 0 when
			// there is none.
			appIcon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			appIcon = res.getIdentifier("app_icon", "drawable",PackageName);
			
			e.printStackTrace();
		}
		Notification notification = new Notification(appIcon,contentTitle, System.currentTimeMillis());
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);		
		// callID serves as both the request code and the notification id, so each of the six kinds
		// has its own slot. A repeat of one kind replaces its earlier notification, and
		// FLAG_CANCEL_CURRENT replaces its earlier PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, callID,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, contentTitle, contentText,contentIntent);
		// Auto-cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (mNotificationManager != null) {
			mNotificationManager.notify(callID, notification);
		}
	}	
	
	/**
	 * Exceptions from removing callbacks are swallowed, so calling this with nothing pending is
	 * harmless.
	 */
	public void stopTimer() {
        try {
            mHandler.removeCallbacks(mUpdateTime);           
        } catch (Exception e) {            
        }
    }	
	
}

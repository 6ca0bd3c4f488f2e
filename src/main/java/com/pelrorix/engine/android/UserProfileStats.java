package com.pelrorix.engine.android;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;

import java.util.EnumSet;

 public class UserProfileStats {

	 private static AmazonGamesClient agsClient = null;

	 static AmazonGamesCallback callback = new AmazonGamesCallback() {
	     @Override
	     public void onServiceNotReady(AmazonGamesStatus status) {
	         //Unable to connect to the Amazon Games service.
	    	 Log.d("HoEngine", "Amazon GameCircle: Service not ready");
	     }

	     @Override
	     public void onServiceReady(AmazonGamesClient amazonGamesClient){

	    	 // Achievements can only be sent after this point; until the service is ready the
	    	 // stored client stays null.
	    	 UserProfileStats.agsClient = amazonGamesClient;
	         Log.d("HoEngine", "Amazon GameCircle: Service ready");

	     }
	 };

	 static EnumSet<AmazonGamesFeature> Achievements = EnumSet.of(AmazonGamesFeature.Achievements);

	 /**
	  * Both resume and pause only act on the Amazon build, so they are no-ops for the Google
	  * build.
	  */
	 public static void resume(){
		 //	Re initialize the SDK in the resume.
		 if(VersionHelper.sharedInstance().getGameVersion() == VersionHelper.VERSION_AMAZON)  {
			 try{
				 
				 	// Initialization is repeated on every resume because pause releases the
				 	// client, and failures are only logged so the game keeps running.
				 	AmazonGamesClient.initialize(MainActivity._Instance, callback,  Achievements);
				}catch (Exception e) {
					Log.d("HoEngine", "Amazon GameCircle: Exception "+ e.getLocalizedMessage());
					e.printStackTrace();
				}
		 }
		
	 }

	 public static void pause(){

		 //	Release the SDK in the pause.
		 if(VersionHelper.sharedInstance().getGameVersion() == VersionHelper.VERSION_AMAZON)
			 AmazonGamesClient.release();

	 }

	 public static void unlockAchievement(String id){
		 
		//Get an AchievementsClient instance using the AmazonGamesClient
		 if(VersionHelper.sharedInstance().getGameVersion() == VersionHelper.VERSION_AMAZON) {
			 // This assumes resume already initialized the client; an exception here reaches the
			 // caller, which VersionHelper catches.
			 AchievementsClient acClient = AmazonGamesClient.getInstance().getAchievementsClient();


			 //Submit progress information to Amazon GameCircle.
			 AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(id, 100.0f);

			 //Set a callback handler which will be called when the request has completed.
			 handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
				 @Override
				 public void onComplete(UpdateProgressResponse result) {
					 // The result is only logged, so a failed unlock is never retried.
					 if(result.isError()){
						 Log.d("tag", "Amazon GameCircle: Achievements are NOT sent");

						 //Request contained an unrecoverable error.
					 } else {
						 Log.d("tag", "Amazon GameCircle: Achievements are sent");
					 }
				 }
			 });
		 }
	 }

}

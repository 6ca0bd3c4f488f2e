/*
 * Activity that shows one text field and waits for the user to confirm. It then hides the soft
 * keyboard, stores the text in the static input field, passes it to native code through
 * AndroidRenderer.sendData, and closes itself. AndroidRenderer.TextFieldJava starts it, and the
 * lifecycle overrides only call through to the superclass.
 */
package com.pelrorix.engine.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class Keyboard extends Activity  { 
	
	 /**
	  * Shared with AndroidRenderer.sendData, which reads it right after getData sets it. It is
	  * null until first set and keeps the last text across Keyboard instances.
	  */
	 public static  String input;
	 TextView text ;
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  setContentView(R.layout.keyboard);
	  // Must follow setContentView; before the layout is set, findViewById returns null.
	  text = findViewById(R.id.editText1);
	  text.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
          @Override 
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
          { 
              // Hardware Enter passes a non-null event, once for the key going down and once for it
              // coming up; only the down one sends the text. Soft keyboards often pass a null event
              // and IME_ACTION_DONE, which the next branch covers.
              if( event!=null&& (event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) { 
                  if (event.getAction() != KeyEvent.ACTION_DOWN) {
                      return true;
                  }
                  Log.d("HoEngine", "onEditorAction: ");
            	  InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		  // HIDE_NOT_ALWAYS hides the keyboard unless the user explicitly forced it open.
        		  in.hideSoftInputFromWindow(text.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            			getData();
                            // finish comes after getData, so the text is sent before the activity
                            // closes.
                            finish();
                            return true;
              } 
              else if(actionId==EditorInfo.IME_ACTION_DONE){ 
            	  
            	  InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		  in.hideSoftInputFromWindow(text.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            			getData();
                            finish();
                            return true;
              } 
              // Returning false leaves other editor actions to the field's default handling.
              return false; 
          } 
  }); 
	  
	  
	 } 
	 @Override
	 public void onPause() {
	  super.onPause();
	 }
	 @Override
	 public void onResume() {
	  super.onResume(); 
	 }
	 @Override
	 public void onStop() {
	  super.onStop();
	 }
	 @Override
	 public void onDestroy() {
	  super.onDestroy();
	 }
	
	public void getData(){  
		
		 	
	        	// The text is stored here because sendData takes no parameter and reads
	        	// Keyboard.input instead.
	        	input = text.getText().toString();
	        	
				Log.d("HoEngine", "getKeyboardData: "+input);
				AndroidRenderer.sendData();
	       
	 }
	
	
	}

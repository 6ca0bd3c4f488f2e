/*
 * Bridges a GLSurfaceView render thread to native engine code, and gives native code static entry
 * points for the soft keyboard and text input. The GL callbacks forward surface creation, resize
 * and each frame to native methods, and swallow their exceptions. Before each frame, a newsletter
 * flag is read from bfgSplash, mirrored into bfgSettings and passed to nativeSpash. For text
 * entry, TextFieldJava starts the Keyboard activity, which stores its text in Keyboard.input and
 * calls sendData to hand it to nativeProfileName. Keyboard calls post to the UI thread through
 * MainActivity._Instance, which must already be set.
 */
package com.pelrorix.engine.android;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AndroidRenderer implements GLSurfaceView.Renderer {
    public native void nativeSpash(int newsletterSent);

    public GLSurfaceView mGLView;
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The GL thread gets a Looper so native code called from it can use Android APIs that need
        // one. After a lost GL context this runs again on the same thread, which has one already.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            nativeInit();
        } catch (Exception e) {}
    }
    
    private static native void nativeInit();
    
    private static native void nativeResize(int width, int height);    
            
    private static native void nativeRender();
    
    private static native void nativeDone();
    
    private static native void nativeProfileName(String profileName);
    // Newsletter
    public static int getNewsletterSent() {
        // Returns 1 and stores true under newsletter_subscribed when bfgSplash reports the
        // newsletter sent, otherwise 0 and false. onDrawFrame calls this on every frame, so the
        // setting is rewritten once per frame.
        int res = 5;
        if (bfgSplash.getNewsletterSent()) {
            res = 1;
            bfgSettings.set("newsletter_subscribed", true);
        }
        else if (!bfgSplash.getNewsletterSent()) {
            res = 0;
            bfgSettings.set("newsletter_subscribed", false);
        }
        return res;
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        try {
            nativeResize(width, height);
        } catch (Exception e) {}
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // The newsletter value reaches native code before every nativeRender call, so native
            // code sees the current value on each frame.
            nativeSpash(getNewsletterSent());

            nativeRender();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static  void OpenKeyBoard() {
        // Input method calls are posted to the UI thread because callers of these static methods
        // may be on another thread, such as the GL thread. Flag 0 requests no extra show options.
        MainActivity._Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) MainActivity._Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(MainActivity._Instance.getWindow().getDecorView(), 0);

            }
        });
    }

    public static  void CloseKeyBoard() {

        MainActivity._Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) MainActivity._Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding needs the window token of the decor view, not the view itself.
                imm.hideSoftInputFromWindow(MainActivity._Instance.getWindow().getDecorView().getWindowToken(), 0);

            }
        });
    }

    public static  void sendData() {
        // Passes whatever getData last stored; native code receives null if no text has been
        // entered yet.
        nativeProfileName(Keyboard.input);
    }

    public static void  TextFieldJava() {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application context.
        Context context = MainActivity._Instance.getApplicationContext();
        Intent intent = new Intent(context, Keyboard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static boolean checkAndroidVersion() {
        boolean aboveKitKat = false;
        // KitKat is API level 19 (4.4), so true means level 20 or higher.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            aboveKitKat = true;
            Log.d("HoEngine", "Android 5.0");

        } else {
            Log.d("HoEngine", "NOT Android 5.0");
        }
        return aboveKitKat;
    }
    
}

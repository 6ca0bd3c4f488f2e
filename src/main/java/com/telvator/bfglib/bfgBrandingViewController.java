package com.telvator.bfglib;

import android.app.Activity;

/**
 * The branding screen. No rating prompt is shown over it.
 */
public class bfgBrandingViewController extends Activity {
}

package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's launcher, also opened by the media notification with a deep link as its data.
 */
public class SplashscreenActivity extends Activity {
}

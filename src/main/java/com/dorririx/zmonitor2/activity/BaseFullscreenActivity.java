package com.dorririx.zmonitor2.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.dorririx.zmonitor2.util.LockTaskExtensionKt;

/**
 * Base of the View-based screens: keeps the system bars hidden while the screen is in front, with
 * the content laid out below the action bar.
 */
public class BaseFullscreenActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        hideNavigation();
    }

    public void hideNavigation() {
        LockTaskExtensionKt.hideNavigation(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
    }
}

/*
 * Starts the asset download through SplashScreenViewModel and, when navigateToWelcome emits, opens
 * the welcome screen without animation, using flags that clear any activities above it.
 */
package com.evvavel

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.viewmodel.SplashScreenViewModel

class EvvavelSplashScreenActivity : EvvavelBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val splashScreenViewModel = ViewModelProvider(this)[SplashScreenViewModel::class.java]

        // The observer is registered before the download begins. Each emission of
        // navigateToWelcome starts the welcome screen again.
        splashScreenViewModel.navigateToWelcome.observe(this) {
            val intent = Intent(this@EvvavelSplashScreenActivity, EvvavelWelcomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityNoAnimation(intent)
        }
        splashScreenViewModel.downloadEvvavelAssets("evvavel")
    }


}

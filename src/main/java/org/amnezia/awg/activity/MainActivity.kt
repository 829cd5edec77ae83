package org.amnezia.awg.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.amnezia.awg.Application
import org.amnezia.awg.R

/** The launcher: hosts TunnelListFragment, the main screen, in the saved app language. */
class MainActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Application.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
    }
}

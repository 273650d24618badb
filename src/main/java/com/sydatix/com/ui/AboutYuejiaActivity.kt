/*
 * Builds an about screen that shows a version line, closes on the back control, copies a QQ or
 * WeChat contact to the clipboard, and opens privacy and terms pages in a browser. The row and the
 * copy button for each contact share one listener, so tapping either one does the same thing.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.sydatix.com.R

class AboutYuejiaActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_yuejia)
        // The fixed "0.1.0" is filled into the about_version format string.
        findViewById<TextView>(R.id.about_version).text = getString(R.string.about_version, "0.1.0")
        findViewById<View>(R.id.about_back).setOnClickListener { finish() }
        // Reads the label and number from resources at click time and passes them to copyContact.
        val copyQq = View.OnClickListener {
            copyContact(getString(R.string.contact_qq), getString(R.string.contact_qq_number))
        }
        val copyWechat = View.OnClickListener {
            copyContact(getString(R.string.contact_wechat), getString(R.string.contact_wechat_number))
        }
        findViewById<View>(R.id.copy_qq).setOnClickListener(copyQq)
        findViewById<View>(R.id.contact_qq_row).setOnClickListener(copyQq)
        findViewById<View>(R.id.copy_wechat).setOnClickListener(copyWechat)
        findViewById<View>(R.id.contact_wechat_row).setOnClickListener(copyWechat)
        findViewById<View>(R.id.about_privacy_policy).setOnClickListener {
            openWeb("$OFFICIAL_SERVER/privacy")
        }
        findViewById<View>(R.id.about_user_agreement).setOnClickListener {
            openWeb("$OFFICIAL_SERVER/terms")
        }
    }

    /**
     * Replaces the primary clip with a plain-text clip, then shows a short toast that names the
     * copied label.
     */
    private fun copyContact(label: String, value: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        Toast.makeText(this, getString(R.string.contact_copied, label), Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes the URL to an ACTION_VIEW intent, so the system chooses which app opens the page.
     */
    private fun openWeb(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        /**
         * Privacy and terms URLs are built by adding a path to this base.
         */
        private const val OFFICIAL_SERVER = "https://www.chessapp.example"
    }
}

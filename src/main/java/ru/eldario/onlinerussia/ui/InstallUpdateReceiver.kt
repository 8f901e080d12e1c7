/*
 * Turns broadcasts with the UPDATE_INSTALL_FRAGMENT_UI action into changes on the install screen
 * of the given fragment. Boolean extras are tested in a fixed order (finish, unpack start, unpack
 * end, download progress), and the first true one picks the branch. A broadcast with none of them
 * is a status report, passed with the fragment's views to its statusMessage. Only the progress
 * branch posts its work to the UI thread.
 */
package ru.eldario.onlinerussia.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.ProgressBar
import android.widget.TextView

import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.UPDATE_INSTALL_FRAGMENT_UI

/**
 * Every branch calls requireView on the held fragment, which throws once the fragment has no view,
 * so the receiver must not be registered past that point.
 */
class InstallUpdateReceiver(private val installFragment: InstallFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Without both a context and an intent there is nothing to read, so the call is ignored.
        if (context == null || intent == null) {
            return
        }
        // Any other action reaches the empty else branch and changes nothing.
        when (intent.action) {
            UPDATE_INSTALL_FRAGMENT_UI -> {
                // A finish request wins over every other extra in the same broadcast.
                val startFinishActivity = intent.getBooleanExtra("startFinishActivity", false)
                if (startFinishActivity) {
                    installFragment.startFinishActivity()
                } else {
                    // Unpacking reports no percentage, so the bar goes indeterminate; the title
                    // depends on the fragment's is_update flag.
                    val unpackStarted = intent.getBooleanExtra("P7ZipCommandonPreExecute", false)
                    if (unpackStarted) {
                        installFragment.requireView().findViewById<TextView>(R.id.textViewDownload)?.
                        text = installFragment.getString(if (installFragment.is_update) R.string.unpack_cache_files else R.string.unpack_cache_title)
                        installFragment.requireView().findViewById<TextView>(R.id.textViewProcents)?.
                        text = installFragment.getString(R.string.waiting)
                        installFragment.requireView().findViewById<TextView>(R.id.textViewProgress)?.
                        text = installFragment.getString(R.string.waiting_desc)
                        // Progress is reset to 0 before the bar turns indeterminate, so the last
                        // download percent is not kept on it.
                        installFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.progress = 0
                        installFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.isIndeterminate = true
                    } else {
                        // The key must match the sender's spelling exactly, or this branch is
                        // never taken.
                        val unpackFinished = intent.getBooleanExtra("P7ZipCommandononPostExecute", false)
                        if (unpackFinished) {
                            installFragment.requireView().findViewById<TextView>(R.id.textViewDownload)?.
                            text = installFragment.getString(if (installFragment.is_update) R.string.unpack_cache_title_done_files else R.string.unpack_cache_title_done)
                            installFragment.requireView().findViewById<TextView>(R.id.textViewProcents)?.text = ""
                            installFragment.requireView().findViewById<TextView>(R.id.textViewProgress)?.
                            text = installFragment.getString(R.string.done)
                            // The bar is filled to 100 and made determinate again, so the finished
                            // state shows as a full bar.
                            installFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.progress = 100
                            installFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.isIndeterminate = false
                        } else {
                            val updateDownloadProgress = intent.getBooleanExtra("updateDownloadProgress", false)
                            if (updateDownloadProgress) {
                                // A missing value reads as 0, so a progress broadcast without
                                // these extras shows 0% and a 0-of-0 size text.
                                val bytesTotal = intent.getIntExtra("bytesTotal", 0)
                                val bytesDownloaded = intent.getIntExtra("bytesDownloaded", 0)
                                val dlProgress = intent.getIntExtra("dlProgress", 0)
                                // If the fragment has no activity, the update is skipped.
                                installFragment.activity?.runOnUiThread {
                                    when {
                                        // A negative dlProgress means the size is unknown. For
                                        // example, -1 leaves the bar as it was and shows the
                                        // unknown-size texts. A value of 42 sets the bar to 42 and
                                        // replaces "---" in the percent string with "42".
                                        dlProgress >= 0 -> {
                                            installFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.progress = dlProgress
                                            installFragment.requireView().findViewById<TextView>(R.id.textViewProcents)?.
                                            text = installFragment.getString(R.string.percent)
                                                .replace("---", dlProgress.toString())
                                        }
                                        else -> {
                                            installFragment.requireView().findViewById<TextView>(R.id.textViewProcents)?.
                                            text = installFragment.getString(R.string.error_unknown_size_title)
                                            installFragment.requireView().findViewById<TextView>(R.id.textViewProgress)?.
                                            text = installFragment.getString(R.string.error_unknown_size)
                                        }
                                    }
                                    // A bytesTotal of -1 keeps the text set above. Any other value
                                    // overwrites the progress text, even the unknown-size message,
                                    // with humanReadableByteCount of the downloaded and total
                                    // bytes.
                                    if (bytesTotal != -1) {
                                        installFragment.requireView().findViewById<TextView>(R.id.textViewProgress)?.
                                        text = installFragment.getString(R.string.progress)
                                            .replace("%chunk%", InstallFragment.humanReadableByteCount(bytesDownloaded.toLong(), true))
                                            .replace("%total%", InstallFragment.humanReadableByteCount(bytesTotal.toLong(), true))
                                    }
                                }
                            } else {
                                // Defaults for a status broadcast: a missing status counts as
                                // STATUS_SUCCESSFUL, downloadType as 1 and filename as empty.
                                val status = intent.getIntExtra("status", DownloadManager.STATUS_SUCCESSFUL)
                                val apk = intent.getBooleanExtra("apk", false)
                                val downloadType = intent.getIntExtra("downloadType", 1)
                                val filename = intent.getStringExtra("filename2") ?: ""
                                // Overwritten on every status broadcast, with 0 when the extra is
                                // absent.
                                installFragment.lastSuccessDownloadType = intent.getIntExtra("lastSuccessDownloadType", 0)
                                // statusMessage runs only when the progress text view exists in
                                // the fragment's layout.
                                if (installFragment.requireView().findViewById<TextView>(R.id.textViewProgress) != null) {
                                    installFragment.statusMessage(
                                        status,
                                        installFragment.requireView().findViewById(R.id.textViewProgress),
                                        installFragment.requireView().findViewById(R.id.textViewDownload),
                                        installFragment.requireView().findViewById(R.id.textViewProcents),
                                        installFragment.requireView().findViewById(R.id.progressBar),
                                        apk,
                                        downloadType,
                                        filename
                                    )
                                }
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }
}

/*
 * Records a short mono AAC voice sample into the cache directory, lets the user play it back, then
 * uploads it on a background thread where VoiceSampleUploadClient uploads the file, creates a
 * cloned voice and saves a preview audio file. The nullable recorder and player fields double as
 * mode flags, so one button toggles between start and stop. recordedDurationMs, set when recording
 * stops, decides whether upload is allowed. A successful clone is saved to the same shared
 * preferences that supply the server address at startup.
 */
package com.sydatix.com.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.sydatix.com.R
import com.sydatix.com.audio.VoiceSampleUploadClient
import com.sydatix.com.cloud.AuthSession
import java.io.File

class VoiceSampleRecorderActivity : Activity() {
    private lateinit var serverAddress: String
    private lateinit var recordingFile: File
    private lateinit var statusView: TextView
    private lateinit var recordButton: Button
    private lateinit var playButton: Button
    private lateinit var uploadButton: Button
    /**
     * Non-null only while a recording is running; the record button starts or stops based on this.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Only one player is shared by both play buttons, so tapping either one while anything plays
     * stops playback instead of switching files.
     */
    private var player: MediaPlayer? = null
    private var timer: CountDownTimer? = null
    private var recordingStartedAt = 0L
    private var recordedDurationMs = 0L
    private var recordedSeconds = 0
    private lateinit var clonedVoiceButton: Button
    private lateinit var clonedPreviewFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_sample_recorder)
        if (!AuthSession.isLoggedIn(this)) {
            Toast.makeText(this, R.string.login_required_for_voice_clone, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Each blank result falls through to the next source: the intent extra, then the stored
        // preference, then OFFICIAL_SERVER. For example, an empty extra and a stored blank value
        // both end at OFFICIAL_SERVER.
        serverAddress = intent.getStringExtra(EXTRA_SERVER_ADDRESS).orEmpty().ifBlank {
            getSharedPreferences(TTS_PREFS, MODE_PRIVATE)
                .getString("server_address", OFFICIAL_SERVER)
                .orEmpty()
        }.ifBlank { OFFICIAL_SERVER }
        recordingFile = File(cacheDir, "voice-sample.m4a")

        statusView = findViewById(R.id.recording_status)
        recordButton = findViewById(R.id.record_button)
        playButton = findViewById(R.id.play_recording)
        uploadButton = findViewById(R.id.upload_recording)
        clonedVoiceButton = findViewById(R.id.play_cloned_voice)
        clonedPreviewFile = File(cacheDir, "cloned-voice-preview.wav")

        recordButton.setOnClickListener {
            if (recorder == null) requestRecording() else stopRecording(false)
        }
        playButton.setOnClickListener {
            togglePlayback(recordingFile, playButton, R.string.stop_playing)
        }
        clonedVoiceButton.setOnClickListener {
            togglePlayback(clonedPreviewFile, clonedVoiceButton, R.string.stop_cloned_voice)
        }
        uploadButton.setOnClickListener { uploadRecording() }
    }

    private fun requestRecording() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RECORD_AUDIO_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != RECORD_AUDIO_PERMISSION) return
        // An empty result array, as when the request is cancelled, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            Toast.makeText(this, R.string.recording_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    private fun startRecording() {
        // Deleting the old sample and its clone preview keeps a stale preview from being played
        // against a new recording.
        stopPlayback()
        recordingFile.delete()
        clonedPreviewFile.delete()
        clonedVoiceButton.isEnabled = false
        recordedSeconds = 0
        recordedDurationMs = 0
        try {
            val mediaRecorder = MediaRecorder()
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioChannels(1)
            mediaRecorder.setAudioSamplingRate(44_100)
            mediaRecorder.setAudioEncodingBitRate(128_000)
            mediaRecorder.setOutputFile(recordingFile.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            recorder = mediaRecorder
            // elapsedRealtime is monotonic, so the elapsed time stays correct if the wall clock
            // changes during recording.
            recordingStartedAt = SystemClock.elapsedRealtime()
            recordButton.setText(R.string.stop_recording)
            playButton.isEnabled = false
            uploadButton.isEnabled = false
            // Stops the recording automatically once the maximum length is reached.
            timer = object : CountDownTimer(MAX_RECORDING_MS, 250) {
                // Ticks every 250 ms; the shown seconds are rounded down, so 1,900 ms displays as
                // 1.
                override fun onTick(millisUntilFinished: Long) = updateRecordingTime()
                override fun onFinish() = stopRecording(true)
            }.start()
        } catch (exception: Exception) {
            releaseRecorder()
            Toast.makeText(
                this,
                getString(R.string.recording_failed, exception.message),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun updateRecordingTime() {
        val seconds = ((SystemClock.elapsedRealtime() - recordingStartedAt) / 1000L).toInt()
        statusView.text = getString(R.string.recording_time, seconds)
    }

    private fun stopRecording(reachedLimit: Boolean) {
        // Elapsed time is taken before the recorder is stopped, so release time is not counted.
        val elapsed = SystemClock.elapsedRealtime() - recordingStartedAt
        timer?.cancel()
        timer = null
        // MediaRecorder.stop throws when too little data was captured, such as a stop right after
        // start; runCatching turns that into a failure flag.
        val stopped = runCatching { recorder?.stop() }.isSuccess
        releaseRecorder()
        recordButton.setText(R.string.start_recording)
        // At the limit the duration is clamped to MAX_RECORDING_MS, so a timer that fires at
        // 20,030 ms still yields 20,000 and passes the range check.
        recordedDurationMs = if (reachedLimit) MAX_RECORDING_MS else elapsed
        recordedSeconds = (recordedDurationMs / 1_000L).toInt()
        if (!stopped || !recordingFile.exists()) {
            recordingFile.delete()
            statusView.text = "00:00"
            Toast.makeText(this, R.string.recording_too_short, Toast.LENGTH_LONG).show()
            return
        }
        statusView.text = getString(R.string.recording_ready, recordedSeconds)
        playButton.isEnabled = true
        // The range is inclusive: 13,999 ms keeps upload disabled but still allows playback, while
        // 14,000 ms enables it.
        uploadButton.isEnabled = recordedDurationMs in MIN_RECORDING_MS..MAX_RECORDING_MS
        if (!uploadButton.isEnabled) {
            Toast.makeText(this, R.string.recording_too_short, Toast.LENGTH_LONG).show()
        } else if (reachedLimit) {
            Toast.makeText(this, R.string.recording_too_long, Toast.LENGTH_LONG).show()
        }
    }

    private fun togglePlayback(file: File, button: Button, stopTextRes: Int) {
        // Any active player is stopped, whichever button was pressed.
        if (player != null) {
            stopPlayback()
        } else {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(file.absolutePath)
            mediaPlayer.setOnCompletionListener { stopPlayback() }
            mediaPlayer.prepare()
            mediaPlayer.start()
            player = mediaPlayer
            button.setText(stopTextRes)
        }
    }

    /**
     * Both labels are reset because it is not tracked which button started playback.
     */
    private fun stopPlayback() {
        player?.release()
        player = null
        // onDestroy can run after onCreate finished early for a logged-out user, before these
        // lateinit buttons were assigned.
        if (::playButton.isInitialized) playButton.setText(R.string.play_recording)
        if (::clonedVoiceButton.isInitialized) clonedVoiceButton.setText(R.string.play_cloned_voice)
    }

    private fun uploadRecording() {
        // Rechecks the range the upload button already enforces.
        if (recordedDurationMs !in MIN_RECORDING_MS..MAX_RECORDING_MS) {
            Toast.makeText(this, R.string.recording_duration_invalid, Toast.LENGTH_LONG).show()
            return
        }
        val resultView = findViewById<TextView>(R.id.upload_result)
        // Disabling record and upload keeps a second upload from starting and stops a new
        // recording from replacing the file while it is being sent.
        uploadButton.isEnabled = false
        recordButton.isEnabled = false
        uploadButton.setText(R.string.voice_uploading)
        clonedVoiceButton.isEnabled = false
        clonedPreviewFile.delete()
        // Uploads the sample, creates the cloned voice and fetches a preview of it.
        Thread {
            // The three steps run in order: the upload returns the downloadUrl, the clone is
            // created from it, and the preview is written to clonedPreviewFile. Any exception in
            // them is captured as the result.
            val result = runCatching {
                val client = VoiceSampleUploadClient(
                    serverAddress,
                    AuthSession.accessToken(this)
                )
                val upload = client.upload(recordingFile, recordedDurationMs)
                // Views are changed only through runOnUiThread, because this block runs on the
                // worker thread.
                runOnUiThread { resultView.setText(R.string.creating_voice_clone) }
                val clone = client.createClone(upload.downloadUrl)
                runOnUiThread { resultView.setText(R.string.creating_voice_preview) }
                client.createPreview(clone.voiceId, clonedPreviewFile)
                clone
            }
            runOnUiThread {
                // Buttons are re-enabled on both the success and the failure path.
                uploadButton.isEnabled = true
                recordButton.isEnabled = true
                uploadButton.setText(R.string.upload_recording)
                // On failure the clone preview button stays disabled, because its file was deleted
                // before the upload.
                result.exceptionOrNull()?.let {
                    resultView.text = getString(R.string.voice_upload_failed, it.message)
                    return@runOnUiThread
                }
                val clone = result.getOrThrow()
                // Saves to the preferences file that onCreate reads, so the next launch reuses the
                // server address that just worked, along with the clone settings and provider key.
                getSharedPreferences(TTS_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString("server_address", serverAddress)
                    .putString("cloned_voice_id", clone.voiceId)
                    .putString("cloned_voice_model", clone.targetModel)
                    .putBoolean("use_cloned_voice", true)
                    .putBoolean("use_cloud", true)
                    .putString("provider", "aliyun_clone")
                    .apply()
                resultView.text = getString(R.string.voice_upload_success)
                clonedVoiceButton.isEnabled = true
                // Starts the fresh preview at once through the shared player toggle.
                togglePlayback(clonedPreviewFile, clonedVoiceButton, R.string.stop_cloned_voice)
            }
        }.start()
    }

    /**
     * Called on every path that ends a recording, including a failed start, so no prepared
     * recorder is left holding the microphone.
     */
    private fun releaseRecorder() {
        recorder?.release()
        recorder = null
    }

    override fun onDestroy() {
        timer?.cancel()
        // Stops only a running recorder and ignores stop errors, so teardown always reaches
        // release.
        if (recorder != null) runCatching { recorder?.stop() }
        releaseRecorder()
        stopPlayback()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key; it matches the preference key used for the stored server address.
         */
        const val EXTRA_SERVER_ADDRESS = "server_address"
        private const val TTS_PREFS = "tts_server_settings"
        private const val OFFICIAL_SERVER = "https://www.voice-server.example"
        /**
         * MIN and MAX bound the sample length, in milliseconds, that upload and uploadRecording
         * accept.
         */
        private const val MIN_RECORDING_MS = 14_000L
        private const val MAX_RECORDING_MS = 20_000L
        /**
         * Request code checked in onRequestPermissionsResult to pick out this activity's
         * microphone request.
         */
        private const val RECORD_AUDIO_PERMISSION = 9101
    }
}

/*
 * Turns a sequence of still scene images into a narrated video. The screen restores and saves its
 * options in shared preferences, and confirmVideoGeneration checks login and quota for cloud
 * voices before startVideoGeneration launches a worker thread. The worker synthesizes one
 * narration clip per scene with the system engine or a CloudTtsClient, turns clip lengths into
 * per-scene frame counts, encodes the stills with StillVideoEncoder, mixes sound with
 * VideoAudioComposer and opens the preview. Stop requests travel through generationCancelled,
 * thread interruption and the active cloud client, all polled via generationShouldStop, while a
 * keep-alive service runs for the thread's lifetime.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.sydatix.com.R
import com.sydatix.com.audio.CloudTtsClient
import com.sydatix.com.audio.CloudVoice
import com.sydatix.com.audio.VoiceSampleUploadClient
import com.sydatix.com.cloud.AuthSession
import com.sydatix.com.cloud.PaymentClient
import com.sydatix.com.cloud.WechatLogin
import com.sydatix.com.video.StillVideoEncoder
import com.sydatix.com.video.VideoAudioComposer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class VideoGenerationActivity : Activity() {
    /**
     * sceneData reads the EXTRA_ keys only when no scene file can be read. EXTRA_SCENE_FILE and
     * EXTRA_TITLE are also forwarded to the keep-alive service, and the title is passed on to the
     * preview screen.
     */
    companion object {
        const val EXTRA_SCENE_FILE = "scene_file"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NARRATIONS = "narrations"
        const val EXTRA_MOVE_NARRATIONS = "move_narrations"
        const val EXTRA_CAPTURES = "captures"
        const val EXTRA_MOVE_SOUNDS = "move_sounds"
        const val EXTRA_FRAME_PATHS = "frame_paths"
        const val EXTRA_MAIN_SCENE_COUNT = "main_scene_count"
        /**
         * onActivityResult matches this request code to recognise the document picker's answer;
         * other request codes go to the superclass.
         */
        private const val PICK_MUSIC = 8301
        private const val SOUND_PREFS = "move_sound_style"
        /**
         * These values are stored under "mode" in SOUND_PREFS. SOUND_MUTED drops move and capture
         * sounds, and SOUND_CUSTOM prefers files under filesDir. Every other value, SOUND_DEFAULT
         * included, uses the bundled raw sounds.
         */
        private const val SOUND_DEFAULT = 0
        private const val SOUND_MUTED = 1
        private const val SOUND_CUSTOM = 2
        /**
         * These paths are relative to filesDir. When the file is absent, the bundled raw sound is
         * copied to the cache instead.
         */
        private const val CUSTOM_MOVE_SOUND = "local_styles/sounds/move_audio"
        private const val CUSTOM_CAPTURE_SOUND = "local_styles/sounds/capture_audio"
        /**
         * TTS_PREFS holds the voice source and server settings: "provider", "use_cloud",
         * "use_custom_server", "custom_server_address", the effective "server_address" and
         * "cloned_voice_id". VIDEO_PREFS holds the generation options and one "voice_<provider>"
         * choice per source.
         */
        private const val VIDEO_PREFS = "video_generation_settings"
        private const val TTS_PREFS = "tts_server_settings"
        /**
         * This is the effective server whenever the custom-server checkbox is unchecked.
         */
        private const val OFFICIAL_SERVER = "https://voice-server.example"
        /**
         * These provider strings are saved under "provider" and used as the suffix of
         * "voice_<provider>". The cloned source is stored as PROVIDER_CLONED, but its synthesis
         * requests are sent with PROVIDER_ALIYUN.
         */
        private const val PROVIDER_SYSTEM = "system"
        private const val PROVIDER_DOUBAO = "doubao"
        private const val PROVIDER_ALIYUN = "aliyun"
        private const val PROVIDER_CLONED = "aliyun_clone"
        /**
         * saveGenerationSettings writes all of these keys to VIDEO_PREFS in one edit.
         * restoreGenerationSettings reads most of them back, onCreate reads KEY_MOVE_SOUND_ENABLED
         * itself, and setupMusicStartOptions reads KEY_MUSIC_START.
         */
        private const val KEY_MOVE_DURATION = "move_duration"
        private const val KEY_ALL_VARIATIONS = "all_variations"
        private const val KEY_MOVE_SOUND_ENABLED = "move_sound_enabled"
        private const val KEY_NARRATION_MODE = "narration_mode"
        private const val KEY_SUBTITLES = "subtitles"
        private const val KEY_SPEECH_SPEED = "speech_speed"
        private const val KEY_QUALITY = "quality"
        private const val KEY_FRAME_RATE = "frame_rate"
        private const val KEY_MUSIC_MODE = "music_mode"
        private const val KEY_MUSIC_VOLUME = "music_volume"
        private const val KEY_BACKGROUND_DUCKING = "background_ducking"
        private const val KEY_MUSIC_START = "music_start"
        private const val KEY_BUILTIN_MUSIC = "builtin_music"
        private const val KEY_LOCAL_MUSIC_NAME = "local_music_name"

        /**
         * Holds the picked document URI as text; restoreGenerationSettings treats a blank value as
         * no file.
         */
        private const val KEY_LOCAL_MUSIC_URI = "local_music_uri"

        /**
         * A position in this array is the spinner position saved under KEY_BUILTIN_MUSIC. It must
         * line up with the builtin_music_names string array, which selectBuiltInMusic indexes with
         * the same clamped position.
         */
        private val BUILTIN_MUSIC_RESOURCES = intArrayOf(
            R.raw.music_gaoshan_liushui,

            R.raw.music_meihua_sannong,

            R.raw.music_tiexue_danxin,

            R.raw.music_yuzhou_changwan,
            R.raw.music_qq_xiangqi,
            R.raw.music_tsuna_kakusei
        )
    }

    /**
     * These views are bound in onCreate. Code that can run before binding (saveGenerationSettings,
     * stopMusicPreview, onResume) checks isInitialized first.
     */
    private lateinit var durationText: TextView
    private lateinit var speechSpeedText: TextView
    private lateinit var previewMusicButton: Button
    private lateinit var builtinMusicSpinner: Spinner
    private lateinit var musicStartSpinner: Spinner
    @Volatile private var generationThread: Thread? = null
    /**
     * Set by stopVideoGeneration or onDestroy and polled through generationShouldStop; each new
     * start resets it to false.
     */
    @Volatile private var generationCancelled = false
    /**
     * Set while cloud narration is being synthesized, so a stop can cancel the request in flight;
     * the worker's finally block clears it.
     */
    @Volatile private var activeCloudTtsClient: CloudTtsClient? = null
    /**
     * Assigned on the worker thread only after the composed video has passed the final stop check.
     */
    private var generatedVideo: File? = null
    /**
     * Seconds, from one to three, that each ordinary scene stays on screen beyond its narration;
     * taken from the move-duration group.
     */
    private var secondsPerMove = 1
    /**
     * The selected scene count minus one, never below zero; updateEstimatedDuration subtracts
     * interlude scenes from it.
     */
    private var moveCount = 12

    /**
     * Built on first access rather than at construction; in onCreate that first access is
     * setupMusicStartOptions. A scene file that VideoSceneStore can read wins. Otherwise the
     * parallel arrays come from individual extras, with absent extras as empty arrays, no
     * last-move indexes or interlude minimums, and one main scene by default.
     */
    private val sceneData: VideoSceneData by lazy {
        VideoSceneStore.read(intent.getStringExtra(EXTRA_SCENE_FILE))
            ?: VideoSceneData(
                emptyList(),
                narrations = intent.getStringArrayListExtra(EXTRA_NARRATIONS) ?: emptyList(),
                moveNarrations = intent.getStringArrayListExtra(EXTRA_MOVE_NARRATIONS) ?: emptyList(),
                captures = intent.getBooleanArrayExtra(EXTRA_CAPTURES) ?: booleanArrayOf(),
                moveSounds = intent.getBooleanArrayExtra(EXTRA_MOVE_SOUNDS) ?: booleanArrayOf(),
                lastMoveIndexes = intArrayOf(),
                interludeMinimumMs = intArrayOf(),
                mainSceneCount = intent.getIntExtra(EXTRA_MAIN_SCENE_COUNT, 1),
                framePaths = intent.getStringArrayListExtra(EXTRA_FRAME_PATHS) ?: emptyList(),
            ).normalized()
    }
    /**
     * Holds system voices whose language is "zh". While the system source is selected, spinner
     * position i maps to element i, and selectedVoice relies on that.
     */
    private var chineseVoices: List<Voice> = emptyList()
    /**
     * Both flags are written from the engine's init callback and read on the UI and worker
     * threads. Until completion is true, previews and generation report that the engine is still
     * initializing.
     */
    @Volatile private var systemTtsUsable = false
    @Volatile private var systemTtsInitializationComplete = false
    /**
     * Set when leaving for the TTS install or settings screen, so onResume rebuilds the engine and
     * lists newly added voices.
     */
    private var refreshSystemTtsOnResume = false
    private var textToSpeech: TextToSpeech? = null
    /**
     * Released by the first engine whose init callback completes; synthesizeNarrations waits on it
     * for up to 15 seconds. It is a one-shot latch, so later reinitializations do not re-arm it.
     */
    private val ttsReady = CountDownLatch(1)
    /**
     * Preview and generation use musicUri. localMusicUri remembers the picked file, so switching
     * from built-in music back to local restores it.
     */
    private var musicUri: Uri? = null
    private var localMusicUri: Uri? = null
    private var localMusicName: String = ""
    /**
     * Two players are kept: mediaPlayer previews background music and voicePreviewPlayer plays
     * voice samples. Each is released and nulled when it is replaced or finishes.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var voicePreviewPlayer: MediaPlayer? = null
    /**
     * Parallel to spinner positions while a cloud list source is selected. A failed load or a
     * blank address empties it, so selectedCloudVoice then yields null.
     */
    private var cloudVoices: List<CloudVoice> = emptyList()
    private lateinit var voiceSpinner: Spinner

    /**
     * Builds the screen in a fixed order: bind views, restore saved options, start the system
     * engine, attach listeners, select the saved voice source, and build the music-start list. It
     * then applies the music mode and the duration estimate, which the earlier silent restore
     * could not trigger.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_generation)
        durationText = findViewById(R.id.estimated_duration)
        speechSpeedText = findViewById(R.id.speech_speed_value)
        previewMusicButton = findViewById(R.id.preview_music)
        builtinMusicSpinner = findViewById(R.id.builtin_music)
        musicStartSpinner = findViewById(R.id.music_start_step)
        voiceSpinner = findViewById(R.id.tts_voice)
        val videoPreferences = getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE)
        // This runs before any RadioGroup listener below is attached, so the restored checks
        // trigger none of them.
        restoreGenerationSettings(videoPreferences)
        val enableMoveSound = findViewById<CheckBox>(R.id.enable_video_move_sound)
        // Defaults to on; each toggle is saved at once, not only on pause.
        enableMoveSound.isChecked = videoPreferences.getBoolean(KEY_MOVE_SOUND_ENABLED, true)
        enableMoveSound.setOnCheckedChangeListener { _, checked ->
            videoPreferences.edit().putBoolean(KEY_MOVE_SOUND_ENABLED, checked).apply()
        }
        val serverAddress = findViewById<EditText>(R.id.tts_server_address)
        val useCustomServer = findViewById<CheckBox>(R.id.use_custom_tts_server)
        val ttsPreferences = getSharedPreferences(TTS_PREFS, MODE_PRIVATE)
        val customServerSaved = ttsPreferences.getBoolean("use_custom_server", false)
        useCustomServer.isChecked = customServerSaved
        serverAddress.setText(ttsPreferences.getString("custom_server_address", "") ?: "")
        // Rewrites "server_address" at start so it agrees with the checkbox: the trimmed custom
        // text when the custom server was chosen, otherwise OFFICIAL_SERVER.
        ttsPreferences.edit()
            .putString(
                "server_address",
                if (customServerSaved) serverAddress.text.toString().trim() else OFFICIAL_SERVER,
            )
            .apply()
        // The custom address field is shown only while the custom server is in use.
        findViewById<View>(R.id.tts_server_area).visibility =
            if (customServerSaved) View.VISIBLE else View.GONE
        // Called after voiceSpinner is bound, so the initializing placeholder can appear
        // immediately.
        initializeSystemTts()
        builtinMusicSpinner.onItemSelectedListener =
            BuiltinMusicSelectionListener(this)
        findViewById<View>(R.id.preview_voice).setOnClickListener { previewSelectedVoice() }
        // Toggling the custom server saves the flag and the new effective address. For the two
        // list-based cloud sources only, it then reloads voices from that address when the address
        // is not blank; the system and cloned sources are left alone.
        useCustomServer.setOnCheckedChangeListener { _, checked ->
            findViewById<View>(R.id.tts_server_area).visibility = if (checked) View.VISIBLE else View.GONE
            val address = if (checked) serverAddress.text.toString().trim() else OFFICIAL_SERVER
            ttsPreferences.edit()
                .putBoolean("use_custom_server", checked)
                .putString("server_address", address)
                .apply()
            val sourceGroup = findViewById<RadioGroup>(R.id.tts_source_group)
            when (sourceGroup.checkedRadioButtonId) {
                R.id.tts_doubao, R.id.tts_aliyun -> {
                    if (address.isNotBlank()) {
                        loadCloudVoiceOptions(
                            if (sourceGroup.checkedRadioButtonId == R.id.tts_aliyun) PROVIDER_ALIYUN else PROVIDER_DOUBAO,
                            address,
                        )
                    }
                }
            }
        }
        // Any source other than system shows the cloud controls. The choice is saved as use_cloud
        // plus a provider string. The spinner is then refilled from the cloud list, the
        // cloned-voice placeholder, or the cached system voices.
        findViewById<RadioGroup>(R.id.tts_source_group).setOnCheckedChangeListener { _, checkedId ->
            val cloudEnabled = checkedId != R.id.tts_system
            findViewById<View>(R.id.cloud_server_controls).visibility =
                if (cloudEnabled) View.VISIBLE else View.GONE
            findViewById<View>(R.id.tts_server_area).visibility =
                if (cloudEnabled && useCustomServer.isChecked) View.VISIBLE else View.GONE
            val provider = when (checkedId) {
                R.id.tts_aliyun -> PROVIDER_ALIYUN
                R.id.tts_doubao -> PROVIDER_DOUBAO
                R.id.tts_cloned -> PROVIDER_CLONED
                else -> PROVIDER_SYSTEM
            }
            ttsPreferences.edit()
                .putBoolean("use_cloud", cloudEnabled)
                .putString("provider", provider)
                .apply()
            if (checkedId == R.id.tts_doubao || checkedId == R.id.tts_aliyun) {
                voiceSpinner.isEnabled = true
                findViewById<View>(R.id.preview_voice).isEnabled = true
                loadCloudVoiceOptions(
                    if (checkedId == R.id.tts_aliyun) PROVIDER_ALIYUN else PROVIDER_DOUBAO,
                    effectiveServerAddress(),
                )
            } else if (checkedId == R.id.tts_cloned) {
                // The cloned source shows one fixed entry and disables the spinner.
                showClonedVoiceOption()
            } else {
                voiceSpinner.isEnabled = true
                findViewById<View>(R.id.preview_voice).isEnabled = true
                // Re-shows the system voices cached in chineseVoices instead of querying the
                // engine again.
                refreshVoiceOptions(chineseVoices, textToSpeech?.defaultVoice?.name)
            }
        }
        // Without a stored provider, a true use_cloud flag maps to PROVIDER_DOUBAO and anything
        // else to the system engine.
        val savedProvider = ttsPreferences.getString("provider", null)
            ?: if (ttsPreferences.getBoolean("use_cloud", false)) PROVIDER_DOUBAO else PROVIDER_SYSTEM
        // Done after the source listener is attached, so a change of checked button here fills the
        // spinner for the restored source.
        findViewById<RadioGroup>(R.id.tts_source_group).check(when (savedProvider) {
            PROVIDER_ALIYUN -> R.id.tts_aliyun
            PROVIDER_DOUBAO -> R.id.tts_doubao
            PROVIDER_CLONED -> R.id.tts_cloned
            else -> R.id.tts_system
        })
        // Each selection is written straight to VIDEO_PREFS under the current provider.
        // Placeholder rows over an empty list yield no voice, and the blank guard in
        // persistSelectedVoice skips them.
        voiceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                persistSelectedVoice()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The typed address is saved as both the custom and the effective address before the probe
        // runs.
        findViewById<View>(R.id.test_tts_server).setOnClickListener {
            val address = serverAddress.text.toString()
            ttsPreferences.edit()
                .putString("custom_server_address", address.trim())
                .putString("server_address", address.trim())
                .apply()
            testTtsServer(address)
        }
        // The account screen needs a server, so a blank custom address shows a hint instead. Once
        // the charge notice is accepted, the address captured before the dialog is saved and
        // passed along, so edits made to the field meanwhile do not change it.
        findViewById<View>(R.id.my_account).setOnClickListener {
            val serverBeforeAccount = effectiveServerAddress()
            if (serverBeforeAccount.isBlank()) {
                Toast.makeText(this, R.string.tts_server_hint, Toast.LENGTH_LONG).show()
            } else {
                AlertDialog.Builder(this).setYueJiaTitle(R.string.cloud_tts_charge_notice_title)
                    .setMessage(R.string.cloud_tts_charge_notice_message)
                    .setNegativeButton(R.string.return_back, null)
                    .setPositiveButton(R.string.continue_to_account) { _, _ ->
                        persistServerAddress(serverBeforeAccount)
                        startActivity(
                            Intent(this, MyAccountActivity::class.java)
                                .putExtra(MyAccountActivity.EXTRA_SERVER_ADDRESS, serverBeforeAccount),
                        )
                    }
                    .show()
            }
        }
        findViewById<View>(R.id.about_yuejia_quick).setOnClickListener {
            startActivity(Intent(this, AboutYuejiaActivity::class.java))
        }
        // Needs the variation group already restored, because the selected range depends on it.
        setupMusicStartOptions()
        // For example, 13 selected scenes give a moveCount of 12.
        moveCount = (selectedSceneCount() - 1).coerceAtLeast(0)
        // Another variation choice changes the selected range, so the start-step list, moveCount
        // and estimate are rebuilt together.
        findViewById<RadioGroup>(R.id.variation_playback_group).setOnCheckedChangeListener { _, _ ->
            setupMusicStartOptions()
            moveCount = (selectedSceneCount() - 1).coerceAtLeast(0)
            updateEstimatedDuration()
        }
        findViewById<RadioGroup>(R.id.move_duration_group).setOnCheckedChangeListener { _, checkedId ->
            secondsPerMove = when (checkedId) {
                R.id.duration_1 -> 1
                R.id.duration_3 -> 3
                else -> 2
            }
            updateEstimatedDuration()
        }
        findViewById<SeekBar>(R.id.speech_speed).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0..100 maps to a rate of 0.5..1.5; for example, 50 gives 1.0. Preview
                // and generation use the same formula.
                speechSpeedText.text = getString(R.string.speech_speed_format, 0.5f + progress / 100f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        findViewById<View>(R.id.select_music).setOnClickListener {
            // ACTION_OPEN_DOCUMENT with a persistable grant lets onActivityResult keep read
            // access, so the URI saved under KEY_LOCAL_MUSIC_URI can be reopened in later
            // sessions.
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "audio/*"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                },
                PICK_MUSIC,
            )
        }
        previewMusicButton.setOnClickListener { toggleMusicPreview() }
        // applyMusicMode runs for user taps and for programmatic check calls made after this line.
        findViewById<RadioGroup>(R.id.music_mode_group).setOnCheckedChangeListener { _, checkedId ->
            applyMusicMode(checkedId)
        }
        findViewById<SeekBar>(R.id.music_volume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.music_volume_value).text =
                    getString(R.string.music_volume_format, progress)
                // Applied live to a running preview, on the same 0..1 scale that is later passed
                // as musicVolume.
                val volume = progress / 100f
                mediaPlayer?.setVolume(volume, volume)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        // One button both starts and stops. While the worker is alive a tap cancels it; otherwise
        // the confirmation path begins.
        findViewById<View>(R.id.start_generation).setOnClickListener {
            if (generationThread?.isAlive == true) stopVideoGeneration()
            else confirmVideoGeneration()
        }
        // Needed because the saved music mode was checked before this listener existed; the call
        // sets musicUri and the preview button state.
        applyMusicMode(findViewById<RadioGroup>(R.id.music_mode_group).checkedRadioButtonId)
        updateEstimatedDuration()
    }

    /**
     * Saving on every pause keeps the options across trips to the account, TTS settings or picker
     * screens.
     */
    override fun onPause() {
        saveGenerationSettings()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // 从系统 TTS 设置页返回时重新初始化引擎，让新装或新启用的中文语音立即出现。
        if (refreshSystemTtsOnResume) {
            refreshSystemTtsOnResume = false
            initializeSystemTts()
        }
        // 来源为克隆音色且已保存克隆音色 ID 时，重新显示“我的克隆音色”。
        if (::voiceSpinner.isInitialized) {
            val ttsPreferences = getSharedPreferences(TTS_PREFS, MODE_PRIVATE)
            val savedProvider = ttsPreferences.getString("provider", "")
            val clonedVoiceId = ttsPreferences.getString("cloned_voice_id", "").orEmpty()
            if (savedProvider == PROVIDER_CLONED && clonedVoiceId.isNotBlank()) {
                findViewById<RadioGroup>(R.id.tts_source_group).check(R.id.tts_cloned)
                showClonedVoiceOption()
                // Restores the custom address text alongside the cloned source.
                findViewById<EditText>(R.id.tts_server_address).setText(
                    ttsPreferences.getString("custom_server_address", ""),
                )
            }
        }
        // 云端语音的登录拦截不会直接中断当前页面；登录回调回来后，若本次登录是从
        // 当前视频生成页的语音生成入口触发，则自动继续用户原本点击的生成流程。
        if (AuthSession.isLoggedIn(this) && AuthSession.consumeResumeVideoGeneration(this)) {
            confirmVideoGeneration()
        }
    }

    /**
     * Each stored value is clamped, or mapped with a default for anything unrecognised. A stored
     * duration of 5 becomes 3, a quality of 600 selects 320, and only a frame rate of exactly 30
     * selects 30.
     */
    private fun restoreGenerationSettings(preferences: SharedPreferences) {
        secondsPerMove = preferences.getInt(KEY_MOVE_DURATION, 1).coerceIn(1, 3)
        findViewById<RadioGroup>(R.id.move_duration_group).check(
            when (secondsPerMove) {
                2 -> R.id.duration_2
                3 -> R.id.duration_3
                else -> R.id.duration_1
            },
        )
        findViewById<RadioGroup>(R.id.variation_playback_group).check(
            if (preferences.getBoolean(KEY_ALL_VARIATIONS, false)) R.id.play_all_variations else R.id.play_main_variation,
        )
        findViewById<RadioGroup>(R.id.narration_mode_group).check(
            when (preferences.getString(KEY_NARRATION_MODE, "annotations")) {
                "none" -> R.id.narration_none
                "moves" -> R.id.narration_all_moves
                else -> R.id.narration_annotations
            },
        )
        findViewById<RadioGroup>(R.id.subtitle_mode_group).check(
            if (preferences.getBoolean(KEY_SUBTITLES, false)) R.id.subtitles_on else R.id.subtitles_off,
        )
        findViewById<RadioGroup>(R.id.frame_rate_group).check(
            if (preferences.getInt(KEY_FRAME_RATE, 15) == 30) R.id.frame_rate_30 else R.id.frame_rate_15,
        )
        when (preferences.getInt(KEY_QUALITY, 320)) {
            480 -> findViewById<RadioButton>(R.id.quality_480).isChecked = true
            720 -> findViewById<RadioButton>(R.id.quality_720).isChecked = true
            1080 -> findViewById<RadioButton>(R.id.quality_1080).isChecked = true
            else -> findViewById<RadioButton>(R.id.quality_320).isChecked = true
        }
        // Clamped to the seek bar's 0..100 range; the label uses the same 0.5 + progress/100 rate
        // formula as the listener.
        val savedSpeed = preferences.getInt(KEY_SPEECH_SPEED, 50).coerceIn(0, 100)
        findViewById<SeekBar>(R.id.speech_speed).progress = savedSpeed
        speechSpeedText.text = getString(R.string.speech_speed_format, 0.5f + savedSpeed / 100f)
        val savedVolume = preferences.getInt(KEY_MUSIC_VOLUME, 30).coerceIn(0, 100)
        findViewById<SeekBar>(R.id.music_volume).progress = savedVolume
        findViewById<TextView>(R.id.music_volume_value).text =
            getString(R.string.music_volume_format, savedVolume)
        findViewById<CheckBox>(R.id.background_ducking).isChecked =
            preferences.getBoolean(KEY_BACKGROUND_DUCKING, true)
        // Clamped, so a stored index past the end of BUILTIN_MUSIC_RESOURCES selects the last
        // track.
        builtinMusicSpinner.setSelection(
            preferences.getInt(KEY_BUILTIN_MUSIC, 0)
                .coerceIn(0, BUILTIN_MUSIC_RESOURCES.lastIndex),
        )
        // A blank string is treated as no local file.
        localMusicUri = preferences.getString(KEY_LOCAL_MUSIC_URI, null)
            ?.takeIf { it.isNotBlank() }
            ?.let(Uri::parse)
        localMusicName = preferences.getString(KEY_LOCAL_MUSIC_NAME, "").orEmpty()
        // Checked last, after the local file is restored; applyMusicMode sets musicUri itself
        // later.
        findViewById<RadioGroup>(R.id.music_mode_group).check(
            when (preferences.getString(KEY_MUSIC_MODE, "none")) {
                "builtin" -> R.id.music_builtin
                "local" -> R.id.music_local
                else -> R.id.music_none
            },
        )
    }

    /**
     * Mirrors restoreGenerationSettings by turning each control back into its stored value, so the
     * two mappings must stay in step; for example, the quality buttons map to 480, 720 and 1080,
     * and anything else to 320. It finishes by saving the voice choice and the server settings.
     */
    private fun saveGenerationSettings() {
        // 页面尚未完成初始化时不能保存，否则生命周期回调可能读取到未初始化控件。
        if (!::builtinMusicSpinner.isInitialized || !::musicStartSpinner.isInitialized) return
        val moveDuration = when (findViewById<RadioGroup>(R.id.move_duration_group).checkedRadioButtonId) {
            R.id.duration_2 -> 2
            R.id.duration_3 -> 3
            else -> 1
        }
        val narrationMode = when (findViewById<RadioGroup>(R.id.narration_mode_group).checkedRadioButtonId) {
            R.id.narration_none -> "none"
            R.id.narration_all_moves -> "moves"
            else -> "annotations"
        }
        val musicMode = when (findViewById<RadioGroup>(R.id.music_mode_group).checkedRadioButtonId) {
            R.id.music_builtin -> "builtin"
            R.id.music_local -> "local"
            else -> "none"
        }
        val quality = when {
            findViewById<RadioButton>(R.id.quality_480).isChecked -> 480
            findViewById<RadioButton>(R.id.quality_720).isChecked -> 720
            findViewById<RadioButton>(R.id.quality_1080).isChecked -> 1080
            else -> 320
        }
        getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE).edit()
            .putInt(KEY_MOVE_DURATION, moveDuration)
            .putBoolean(
                KEY_ALL_VARIATIONS,
                findViewById<RadioGroup>(R.id.variation_playback_group).checkedRadioButtonId ==
                    R.id.play_all_variations,
            )
            .putBoolean(KEY_MOVE_SOUND_ENABLED, findViewById<CheckBox>(R.id.enable_video_move_sound).isChecked)
            .putString(KEY_NARRATION_MODE, narrationMode)
            .putBoolean(
                KEY_SUBTITLES,
                findViewById<RadioGroup>(R.id.subtitle_mode_group).checkedRadioButtonId == R.id.subtitles_on,
            )
            .putInt(KEY_SPEECH_SPEED, findViewById<SeekBar>(R.id.speech_speed).progress)
            .putInt(KEY_QUALITY, quality)
            .putInt(
                KEY_FRAME_RATE,
                if (findViewById<RadioButton>(R.id.frame_rate_30).isChecked) 30 else 15,
            )
            .putString(KEY_MUSIC_MODE, musicMode)
            .putInt(KEY_BUILTIN_MUSIC, builtinMusicSpinner.selectedItemPosition)
            .putInt(KEY_MUSIC_VOLUME, findViewById<SeekBar>(R.id.music_volume).progress)
            .putBoolean(KEY_BACKGROUND_DUCKING, findViewById<CheckBox>(R.id.background_ducking).isChecked)
            .putInt(KEY_MUSIC_START, musicStartSpinner.selectedItemPosition)
            .putString(KEY_LOCAL_MUSIC_URI, localMusicUri?.toString())
            .putString(KEY_LOCAL_MUSIC_NAME, localMusicName)
            .apply()
        persistSelectedVoice()
        persistServerAddress()
    }

    /**
     * Saves the voice under "voice_<provider>" for the checked source: the Voice name for the
     * system engine, the CloudVoice id otherwise. For example, with the aliyun button checked and
     * the second cloud voice selected, that voice's id is written to "voice_aliyun".
     */
    private fun persistSelectedVoice() {
        val provider = when (findViewById<RadioGroup>(R.id.tts_source_group).checkedRadioButtonId) {
            R.id.tts_doubao -> PROVIDER_DOUBAO
            R.id.tts_aliyun -> PROVIDER_ALIYUN
            R.id.tts_cloned -> PROVIDER_CLONED
            else -> PROVIDER_SYSTEM
        }
        val selected = if (provider == PROVIDER_SYSTEM) {
            selectedVoice()?.name
        } else {
            selectedCloudVoice()?.id
        }
        // 下拉框重新填充时是短暂的“无选择”状态；不能把它误保存为默认音色。
        if (!selected.isNullOrBlank()) {
            getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE).edit()
                .putString("voice_$provider", selected)
                .apply()
        }
    }

    /**
     * Lists voices on a plain thread, where any exception gives an empty list. Only "zh" voices
     * are kept, sorted by language tag and then name so spinner positions stay stable between
     * refreshes. The result is applied on the UI thread.
     */
    private fun loadVoiceOptionsInBackground() {
        val engine = textToSpeech ?: return
        Thread {
            val voices = runCatching { engine.voices ?: emptySet() }
                .getOrDefault(emptySet())
                .filter { it.locale.language.equals("zh", ignoreCase = true) }
                .sortedWith(compareBy<Voice> { it.locale.toLanguageTag() }.thenBy { it.name })
            val defaultVoiceName = engine.defaultVoice?.name
            runOnUiThread { refreshVoiceOptions(voices, defaultVoiceName) }
        }.start()
    }

    /**
     * Replaces any current engine. The old one is shut down, the flags and voice list are reset,
     * and the spinner shows the initializing label until the new engine's callback arrives.
     */
    private fun initializeSystemTts() {
        textToSpeech?.shutdown()
        textToSpeech = null
        chineseVoices = emptyList()
        systemTtsInitializationComplete = false
        systemTtsUsable = false
        if (::voiceSpinner.isInitialized) {
            refreshVoiceOptions(emptyList(), null)
        }
        // The callback closes over this local because the callback is created before the
        // assignment. Reading the local at call time, together with the identity check against
        // textToSpeech, drops callbacks that arrive before assignment or belong to a replaced
        // engine.
        var engine: TextToSpeech? = null
        engine = TextToSpeech(this) { status ->
            val initializedEngine = engine
            // 只处理当前引擎的回调，已被替换的旧引擎不再更新界面。
            if (initializedEngine != null && textToSpeech === initializedEngine) {
                if (status == TextToSpeech.SUCCESS) {
                    // Usable means a Chinese language could be selected or is already in effect;
                    // only then are voices listed.
                    systemTtsUsable = configureChineseLanguage(initializedEngine)
                    systemTtsInitializationComplete = true
                    if (systemTtsUsable) {
                        loadVoiceOptionsInBackground()
                    } else {
                        runOnUiThread { refreshVoiceOptions(emptyList(), null) }
                    }
                } else {
                    systemTtsInitializationComplete = true
                    systemTtsUsable = false
                    runOnUiThread { refreshVoiceOptions(emptyList(), null) }
                }
                // Released on success and failure alike, so a waiting synthesizeNarrations wakes
                // and reads systemTtsUsable.
                ttsReady.countDown()
            }
        }
        textToSpeech = engine
    }

    /**
     * Tries each distinct Chinese locale. setLanguage returns a non-negative code when the
     * language is available and negative codes for missing data or no support, and an exception
     * counts as failure. The three zh-CN forms collapse to one tag, leaving zh-CN and zh. If none
     * succeeds, it still accepts an engine voice, engine language or device default language of
     * "zh".
     */
    private fun configureChineseLanguage(engine: TextToSpeech): Boolean {
        val candidates = listOf(Locale.SIMPLIFIED_CHINESE, Locale.CHINA, Locale.CHINESE, Locale("zh", "CN"))
            .distinctBy { it.toLanguageTag() }
        if (candidates.any { locale -> runCatching { engine.setLanguage(locale) >= 0 }.getOrDefault(false) }) {
            return true
        }
        val currentLanguage = runCatching {
            engine.voice?.locale?.language ?: engine.language?.language
        }.getOrNull()
        return currentLanguage.equals("zh", ignoreCase = true) ||
            Locale.getDefault().language.equals("zh", ignoreCase = true)
    }

    /**
     * Caches the list even while another source is selected, so switching back to system can reuse
     * it. Labels follow a priority: initializing, then no Chinese voice, then a single
     * engine-default row when the engine is usable but the list is empty, else one numbered row
     * per voice. The spinner is enabled only with real voices, while preview needs just a usable
     * engine. A saved "voice_system" name wins over the engine default; if neither is listed, the
     * first row stays selected.
     */
    private fun refreshVoiceOptions(voices: List<Voice>, defaultVoiceName: String?) {
        chineseVoices = voices
        if (findViewById<RadioGroup>(R.id.tts_source_group).checkedRadioButtonId != R.id.tts_system) return
        val labels = when {
            !systemTtsInitializationComplete -> listOf(getString(R.string.system_tts_initializing))
            !systemTtsUsable -> listOf(getString(R.string.no_chinese_voice))
            chineseVoices.isEmpty() -> listOf(getString(R.string.system_default_chinese_voice))
            else -> chineseVoices.mapIndexed { index, voice ->
                getString(R.string.voice_item_format, index + 1, voice.locale.toLanguageTag(), voice.name)
            }
        }
        voiceSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        voiceSpinner.isEnabled = systemTtsUsable && chineseVoices.isNotEmpty()
        findViewById<View>(R.id.preview_voice).isEnabled = systemTtsUsable
        val preferredVoiceName = getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE)
            .getString("voice_system", null) ?: defaultVoiceName
        val selectedIndex = chineseVoices.indexOfFirst { it.name == preferredVoiceName }
        if (selectedIndex >= 0) {
            voiceSpinner.setSelection(selectedIndex)
        }
    }

    /**
     * Item i corresponds to scene i of the selected range. Item 0 is the start; each later item
     * shows a fixed label for interlude scenes, otherwise the move narration or a numbered
     * fallback. The saved or current index is clamped to the new list, so with 4 scenes a stored
     * index of 7 becomes 3. The chosen index later goes to VideoAudioComposer as musicStartIndex.
     */
    private fun setupMusicStartOptions() {
        // 先记住当前选择，再重建下拉项。
        val activeMusicStart = when {
            musicStartSpinner.adapter == null -> {
                getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE).getInt(KEY_MUSIC_START, 0)
            }
            // 下拉框尚未重新填充时，count 为 0；此时不能读取 selectedItemPosition。
            musicStartSpinner.count > 0 -> musicStartSpinner.selectedItemPosition
            else -> {
                getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE).getInt(KEY_MUSIC_START, 0)
            }
        }
        val range = selectedSceneRange()
        val stepCount = range.count()
        val moveNarrations = sceneData.moveNarrations
        val items = mutableListOf<String>()
        items += getString(R.string.music_start_initial)
        for (localIndex in 1 until stepCount) {
            val sourceIndex = range.first + localIndex
            val interludeMinimumMs = sceneData.interludeMinimumMs.getOrElse(sourceIndex) { 0 }.takeIf { it > 0 }
            val description = when {
                interludeMinimumMs != null -> "插播图片"
                else -> moveNarrations.getOrElse(sourceIndex) { "" }.ifBlank { "第${localIndex}步" }
            }
            items += getString(R.string.music_start_move, localIndex, description)
        }
        musicStartSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        musicStartSpinner.setSelection(activeMusicStart.coerceIn(0, items.lastIndex.coerceAtLeast(0)))
    }

    private fun selectedSceneCount(): Int = selectedSceneRange().count()

    /**
     * The total is at least 1, and the main count is clamped into 1..total. With no extra scenes,
     * all frames are used; otherwise the variation choice picks either the main scenes or only the
     * scenes after them. For example, 10 frames with 6 main scenes give 0..5 or 6..9.
     */
    private fun selectedSceneRange(): IntRange {
        val totalCount = sceneData.framePaths.size.coerceAtLeast(1)
        val mainSceneCount = sceneData.mainSceneCount.coerceIn(1, totalCount)
        if (mainSceneCount >= totalCount) {
            return 0 until totalCount
        }
        val playAllVariations =
            findViewById<RadioGroup>(R.id.variation_playback_group).checkedRadioButtonId == R.id.play_all_variations
        return if (playAllVariations) {
            mainSceneCount until totalCount
        } else {
            0 until mainSceneCount
        }
    }

    /**
     * The spinner position indexes straight into chineseVoices; a placeholder row over an empty
     * list yields null.
     */
    private fun selectedVoice(): Voice? =
        chineseVoices.getOrNull(voiceSpinner.selectedItemPosition)

    /**
     * The same position lookup applied to cloudVoices, yielding null over an empty list.
     */
    private fun selectedCloudVoice(): CloudVoice? =
        cloudVoices.getOrNull(voiceSpinner.selectedItemPosition)

    /**
     * Returns the trimmed custom text when the custom checkbox is on, even if blank, and
     * OFFICIAL_SERVER otherwise; callers check for blank.
     */
    private fun effectiveServerAddress(): String =
        if (findViewById<CheckBox>(R.id.use_custom_tts_server).isChecked) {
            findViewById<EditText>(R.id.tts_server_address).text.toString().trim()
        } else {
            OFFICIAL_SERVER
        }

    /**
     * Stores the checkbox state, the trimmed custom text and the effective address. The account
     * flow passes in the address it captured earlier instead of having it recomputed.
     */
    private fun persistServerAddress(address: String = effectiveServerAddress()) {
        val useCustom = findViewById<CheckBox>(R.id.use_custom_tts_server).isChecked
        getSharedPreferences(TTS_PREFS, MODE_PRIVATE).edit()
            .putBoolean("use_custom_server", useCustom)
            .putString("custom_server_address", findViewById<EditText>(R.id.tts_server_address).text.toString().trim())
            .putString("server_address", address)
            .apply()
    }

    /**
     * A blank address leaves a hint row and an empty cloudVoices list. Otherwise the list is
     * fetched on a plain thread and applied on the UI thread. Selection prefers the saved
     * "voice_<provider>" id, then the voice flagged isDefault, else the first row stays. A failure
     * shows one error row and empties cloudVoices.
     */
    private fun loadCloudVoiceOptions(provider: String, address: String) {
        if (address.isBlank()) {
            cloudVoices = emptyList()
            voiceSpinner.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(getString(R.string.tts_server_hint)),
            )
            return
        }
        // Remembered so a late answer can be matched to the source it was requested for.
        val requestedSourceId = if (provider == PROVIDER_ALIYUN) R.id.tts_aliyun else R.id.tts_doubao
        Thread {
            val result = runCatching { CloudTtsClient(address).voices(provider) }
            runOnUiThread {
                // 服务器列表返回前，用户可能已经改选系统或另一家云厂商；过期结果不能覆盖当前界面。
                if (findViewById<RadioGroup>(R.id.tts_source_group).checkedRadioButtonId != requestedSourceId) {
                    return@runOnUiThread
                }
                result.onSuccess { voices ->
                    cloudVoices = voices
                    val labels = voices.map { it.name }.ifEmpty { listOf(getString(R.string.no_cloud_voices)) }
                    voiceSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
                    val savedVoiceId = getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE)
                        .getString("voice_$provider", null)
                    var selectedIndex = voices.indexOfFirst { it.id == savedVoiceId }
                    if (selectedIndex < 0) {
                        selectedIndex = voices.indexOfFirst { it.isDefault }
                    }
                    if (selectedIndex >= 0) {
                        voiceSpinner.setSelection(selectedIndex)
                    }
                }.onFailure {
                    cloudVoices = emptyList()
                    voiceSpinner.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listOf(getString(R.string.cloud_voice_list_failed)),
                    )
                }
            }
        }.start()
    }

    // 个人克隆音色不是系统 Voice，也不在服务端音色列表中。
    // 已保存专属 Voice ID 时，下拉框显示可试听的“我的克隆音色”。
    private fun showClonedVoiceOption() {
        val voiceId = getSharedPreferences(TTS_PREFS, MODE_PRIVATE)
            .getString("cloned_voice_id", "")
            .orEmpty()
        voiceSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                getString(
                    if (voiceId.isBlank()) R.string.no_cloned_voice
                    else R.string.my_cloned_voice,
                ),
            ),
        )
        // Disabled because the single row is a label, not a choice; preview is enabled only when a
        // clone id is saved.
        voiceSpinner.isEnabled = false
        findViewById<View>(R.id.preview_voice).isEnabled = voiceId.isNotBlank()
    }

    /**
     * Dispatches by source: the cloned and cloud sources have their own preview paths. The system
     * path needs a finished, usable engine; it shows a toast while the engine is initializing and
     * the settings dialog when it is unusable.
     */
    private fun previewSelectedVoice() {
        val sourceId = findViewById<RadioGroup>(R.id.tts_source_group).checkedRadioButtonId
        if (sourceId == R.id.tts_cloned) {
            previewClonedVoice()
            return
        }
        if (sourceId != R.id.tts_system) {
            previewCloudVoice()
            return
        }
        val engine = textToSpeech
        if (engine == null || !systemTtsInitializationComplete || !systemTtsUsable) {
            if (!systemTtsInitializationComplete) {
                Toast.makeText(this, R.string.system_tts_initializing, Toast.LENGTH_SHORT).show()
            } else {
                showSystemTtsUnavailableDialog()
            }
            return
        }
        // With no specific voice selected, the engine keeps its current voice. QUEUE_FLUSH drops
        // anything still queued, so repeated taps do not pile up.
        selectedVoice()?.let { engine.voice = it }
        engine.setSpeechRate(0.5f + findViewById<SeekBar>(R.id.speech_speed).progress / 100f)
        engine.speak(getString(R.string.voice_preview_text), TextToSpeech.QUEUE_FLUSH, Bundle(), "voice_preview")
    }

    /**
     * The dialog first tries the engine's install-data screen and then general settings.
     * refreshSystemTtsOnResume stays set only when one of them opened, so onResume reinitializes
     * the engine only after an actual trip.
     */
    private fun showSystemTtsUnavailableDialog() {
        AlertDialog.Builder(this).setYueJiaTitle(R.string.system_tts_unavailable_title)
            .setMessage(R.string.system_tts_unavailable_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.open_tts_settings) { _, _ ->
                refreshSystemTtsOnResume = true
                val installResult = runCatching {
                    startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
                }
                if (installResult.isFailure && runCatching {
                        startActivity(Intent(Settings.ACTION_SETTINGS))
                    }.isFailure
                ) {
                    refreshSystemTtsOnResume = false
                }
            }
            .show()
    }

    /**
     * Needs a saved clone id and a login. The sample is fetched on a plain thread into a fixed
     * cache file, overwritten each time, with the preview button disabled meanwhile. A returned
     * file replaces any sample already playing, and if MediaPlayer.create yields null nothing
     * plays. A failure shows the error message or a generic one.
     */
    private fun previewClonedVoice() {
        val preferences = getSharedPreferences(TTS_PREFS, MODE_PRIVATE)
        val voiceId = preferences.getString("cloned_voice_id", "").orEmpty()
        if (voiceId.isBlank()) {
            Toast.makeText(this, R.string.cloned_voice_not_ready, Toast.LENGTH_LONG).show()
            return
        }
        if (!isUserLoggedIn()) {
            showCloudVoiceLoginDialog()
            return
        }
        val button = findViewById<View>(R.id.preview_voice)
        button.isEnabled = false
        Thread {
            val target = File(cacheDir, "cloned_voice_preview.wav")
            val result = runCatching {
                VoiceSampleUploadClient(
                    effectiveServerAddress(),
                    AuthSession.accessToken(this),
                ).createPreview(voiceId, target)
            }
            runOnUiThread {
                button.isEnabled = true
                result.onSuccess { audioFile ->
                    voicePreviewPlayer?.release()
                    voicePreviewPlayer = MediaPlayer.create(this, Uri.fromFile(audioFile))?.apply {
                        // The identity check keeps a finished older player from clearing the field
                        // for a newer one.
                        setOnCompletionListener { completedPlayer ->
                            completedPlayer.release()
                            if (voicePreviewPlayer === completedPlayer) voicePreviewPlayer = null
                        }
                        start()
                    }
                }.onFailure { error ->
                    Toast.makeText(
                        this,
                        error.message ?: getString(R.string.voice_preview_failed),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }.start()
    }

    // 播放服务端提供的云端音色样音。
    private fun previewCloudVoice() {
        // Needs a selected CloudVoice; without one, a toast is shown. The sample URL is prepared
        // asynchronously and starts once ready. Returning true from the error listener marks the
        // error handled, so the completion listener is not also called. Both listeners release the
        // player, and clear the field only if it is still the current player.
        val voice = selectedCloudVoice() ?: run {
            Toast.makeText(this, R.string.no_cloud_voices, Toast.LENGTH_SHORT).show()
            return
        }
        voicePreviewPlayer?.release()
        voicePreviewPlayer = MediaPlayer().apply {
            setDataSource(voice.previewUrl)
            setOnPreparedListener { it.start() }
            setOnCompletionListener { completedPlayer ->
                completedPlayer.release()
                if (voicePreviewPlayer === completedPlayer) voicePreviewPlayer = null
            }
            setOnErrorListener { failedPlayer, _, _ ->
                failedPlayer.release()
                if (voicePreviewPlayer === failedPlayer) voicePreviewPlayer = null
                Toast.makeText(this@VideoGenerationActivity, R.string.voice_preview_failed, Toast.LENGTH_LONG)
                    .show()
                true
            }
            prepareAsync()
        }
    }

    /**
     * Probes the untrimmed typed address on a plain thread with the button disabled. On success
     * with a list-based cloud source, voices are reloaded from the trimmed address. Either way, a
     * toast reports success or the error message.
     */
    private fun testTtsServer(address: String) {
        val button = findViewById<Button>(R.id.test_tts_server)
        button.isEnabled = false
        Thread {
            val result = runCatching { CloudTtsClient(address).healthCheck() }
            runOnUiThread {
                button.isEnabled = true
                val sourceId = findViewById<RadioGroup>(R.id.tts_source_group).checkedRadioButtonId
                // 连通成功且当前选择豆包或阿里云时，立即从该地址加载音色。
                if (result.isSuccess && (sourceId == R.id.tts_doubao || sourceId == R.id.tts_aliyun)) {
                    loadCloudVoiceOptions(
                        if (sourceId == R.id.tts_aliyun) PROVIDER_ALIYUN else PROVIDER_DOUBAO,
                        address.trim(),
                    )
                }
                Toast.makeText(
                    this,
                    result.exceptionOrNull()?.let { getString(R.string.tts_server_failed, it.message) }
                        ?: getString(R.string.tts_server_connected),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }.start()
    }

    /**
     * Runs on the UI thread after confirmation. It validates the engine, login, frames, server and
     * voice, and copies every control value into locals for the worker. It then starts the
     * keep-alive service and the worker thread. Every early return happens before the button turns
     * into a stop button, except the voice check, which switches it back.
     */
    private fun startVideoGeneration() {
        // Saves first, so the options are kept even if a check below aborts.
        saveGenerationSettings()
        val sourceId = findViewById<RadioGroup>(R.id.tts_source_group).checkedRadioButtonId
        val useCloudTts = sourceId != R.id.tts_system
        // These two checks apply only to the system source; cloud sources skip them.
        if (!useCloudTts && !systemTtsInitializationComplete) {
            Toast.makeText(this, R.string.system_tts_initializing, Toast.LENGTH_SHORT).show()
            return
        }
        if (!useCloudTts && !systemTtsUsable) {
            showSystemTtsUnavailableDialog()
            return
        }
        val serverAddress = effectiveServerAddress()
        persistServerAddress(serverAddress)
        // 云端音色（包括克隆音色）需要登录。
        if (useCloudTts && !isUserLoggedIn()) {
            showCloudVoiceLoginDialog()
            return
        }
        // Scene indexes inside the worker are relative to this range; selectedRange.first plus a
        // local index gives the index into sceneData's arrays.
        val selectedRange = selectedSceneRange()
        val selectedSceneCount = selectedRange.count()
        val selectedFramePaths = sceneData.framePaths.slice(selectedRange)

        if (selectedFramePaths.isEmpty()) {
            Toast.makeText(this, R.string.video_snapshot_missing, Toast.LENGTH_LONG).show()
            return
        }
        // Every frame must exist on disk; a single missing file stops the run before anything is
        // encoded.
        if (selectedFramePaths.any { !File(it).exists() }) {
            Toast.makeText(this, R.string.video_snapshot_missing, Toast.LENGTH_LONG).show()
            return
        }

        val button = findViewById<Button>(R.id.start_generation)
        val progressArea = findViewById<View>(R.id.generation_progress_area)
        val progress = findViewById<ProgressBar>(R.id.generation_progress)
        val status = findViewById<TextView>(R.id.generation_status)
        // 合成接口使用的厂商；克隆音色走阿里云接口，系统语音不经接口。
        val provider = if (!useCloudTts) PROVIDER_SYSTEM else if (sourceId == R.id.tts_doubao) PROVIDER_DOUBAO else PROVIDER_ALIYUN
        if (useCloudTts && serverAddress.isBlank()) {
            Toast.makeText(this, R.string.tts_server_hint, Toast.LENGTH_LONG).show()
            return
        }
        // Saves the source actually used, with the cloned source kept as PROVIDER_CLONED.
        getSharedPreferences(TTS_PREFS, MODE_PRIVATE).edit()
            .putBoolean("use_cloud", useCloudTts)
            .putString(
                "provider",
                when (sourceId) {
                    R.id.tts_cloned -> PROVIDER_CLONED
                    R.id.tts_aliyun -> PROVIDER_ALIYUN
                    R.id.tts_doubao -> PROVIDER_DOUBAO
                    else -> PROVIDER_SYSTEM
                },
            )
            .putString("server_address", serverAddress)
            .apply()
        // Cleared before the worker starts. The button stays enabled because it now acts as the
        // stop control.
        generationCancelled = false
        button.isEnabled = true
        button.setText(R.string.stop_generating_video)
        progressArea.visibility = View.VISIBLE
        progress.progress = 0
        val frameRate = if (findViewById<RadioButton>(R.id.frame_rate_30).isChecked) 30 else 15
        // Width comes from the quality buttons; if none matches, it is 720.
        val outputWidth = when {
            findViewById<RadioButton>(R.id.quality_320).isChecked -> 320
            findViewById<RadioButton>(R.id.quality_480).isChecked -> 480
            findViewById<RadioButton>(R.id.quality_1080).isChecked -> 1080
            else -> 720
        }
        // For board-only scenes, the height follows the first frame's aspect ratio, read with
        // inJustDecodeBounds so only the size is decoded. For example, width 480 with a 900×1000
        // frame gives 533.33, rounded to 533 and made even as 534. An unreadable size gives a
        // square output.
        val outputHeight = if (sceneData.boardOnly) {
            val formatFrame = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(selectedFramePaths.first(), formatFrame)
            if (formatFrame.outWidth > 0 && formatFrame.outHeight > 0) {
                Math.rint(outputWidth.toDouble() * formatFrame.outHeight / formatFrame.outWidth)
                    .toInt()
                    // 编码器要求分辨率为正偶数。
                    .coerceAtLeast(2).let { it + (it % 2) }
            } else {
                outputWidth
            }
        } else {
            // Otherwise fixed portrait heights are used, each close to a 16:9 ratio for its width.
            when (outputWidth) {
                320 -> 568
                480 -> 854
                1080 -> 1920
                else -> 1280
            }
        }
        val narrationModeId = findViewById<RadioGroup>(R.id.narration_mode_group).checkedRadioButtonId
        val includeSubtitles =
            findViewById<RadioGroup>(R.id.subtitle_mode_group).checkedRadioButtonId == R.id.subtitles_on
        // Null when music is off, so no music file reaches the composer.
        val userMusicUri = musicUri.takeIf {
            findViewById<RadioGroup>(R.id.music_mode_group).checkedRadioButtonId != R.id.music_none
        }
        val musicVolume = findViewById<SeekBar>(R.id.music_volume).progress / 100f
        val musicDucking = findViewById<CheckBox>(R.id.background_ducking).isChecked
        val musicStartIndex = musicStartSpinner.selectedItemPosition
        val speechRate = 0.5f + findViewById<SeekBar>(R.id.speech_speed).progress / 100f
        val moveSoundEnabled = findViewById<CheckBox>(R.id.enable_video_move_sound).isChecked
        getSharedPreferences(VIDEO_PREFS, MODE_PRIVATE).edit()
            .putBoolean(KEY_MOVE_SOUND_ENABLED, moveSoundEnabled)
            .apply()
        // Read here on the UI thread and handed to the worker as a plain value.
        val authToken = AuthSession.accessToken(this)
        // The cloned source uses the saved clone id. Other sources use the selected CloudVoice id,
        // which the system path never uses.
        val voiceId = if (sourceId == R.id.tts_cloned) {
            getSharedPreferences(TTS_PREFS, MODE_PRIVATE)
                .getString("cloned_voice_id", "")
                .orEmpty()
                .ifBlank { null }
        } else {
            selectedCloudVoice()?.id
        }
        // Cloud synthesis cannot run without a voice id, so the UI is put back to idle before
        // returning.
        if (useCloudTts && voiceId.isNullOrBlank()) {
            Toast.makeText(
                this,
                if (sourceId == R.id.tts_cloned) R.string.cloned_voice_not_ready else R.string.no_cloud_voices,
                Toast.LENGTH_LONG,
            ).show()
            button.isEnabled = true
            button.setText(R.string.start_generating_video)
            progressArea.visibility = View.GONE
            return
        }
        // Both names carry the current time so runs do not collide. The silent intermediate is
        // always deleted; the final file is deleted only on failure or stop.
        val videoFile = File(cacheDir, "棋局视频_${System.currentTimeMillis()}.mp4")
        val silentVideo = File(cacheDir, "silent_${System.currentTimeMillis()}.mp4")

        // The worker polls for a stop between stages, so a stop takes effect at the next check or
        // when a blocking call reacts to interruption or request cancellation.
        generationThread = Thread {
            // Assigned once synthesis returns, so the finally block deletes those clips.
            var tempFiles: List<File?> = emptyList()
            var backgroundMusic: File? = null
            try {
                checkGenerationActive()
                runOnUiThread { status.setText(R.string.generating_audio) }
                // One text per selected scene, blank where nothing is spoken, so narrationAudio
                // stays index-aligned with the frames.
                val narrationTexts = narrationTextsForRange(selectedRange, narrationModeId)
                val narrationAudio = if (!useCloudTts) {
                    synthesizeNarrations(narrationTexts, speechRate)
                } else {
                    synthesizeCloudNarrations(narrationTexts, speechRate, serverAddress, provider, authToken, voiceId)
                }
                tempFiles = narrationAudio

                checkGenerationActive()
                // With subtitles off, the encoder gets one empty string per frame.
                val narrationSubtitleTexts = if (includeSubtitles) {
                    narrationTexts
                } else {
                    List(selectedFramePaths.size) { "" }
                }
                // The frame count for each scene comes from its narration length. For example,
                // 2300 ms of narration at 2 seconds per move and 15 fps gives 2300 + 2000 + 420 =
                // 4720 ms, and (4720 × 15 + 999) / 1000 = 71 frames. An interlude with a 5000 ms
                // minimum and 3000 ms of PROVIDER_ALIYUN narration needs 3000 + 420 + 1500 = 4920
                // ms, so its 5000 ms minimum wins.
                val sceneFrames = IntArray(selectedFramePaths.size) { index ->
                    val audio = narrationAudio.getOrNull(index)
                    // A clip whose length cannot be read counts as 0 ms, the same as no narration.
                    val narrationMs = audio?.let(::audioDurationMs) ?: 0L
                    // 阿里云接口合成的旁白额外保留 1.5 秒。
                    val trailingNarrationMs = if (narrationMs > 0L && provider == PROVIDER_ALIYUN) 1_500L else 0L
                    val sourceIndex = selectedRange.first + index
                    val interludeMinimumMs = sceneData.interludeMinimumMs.getOrElse(sourceIndex) { 0 }
                    val durationMs = if (interludeMinimumMs > 0) {
                        // 插播图片至少保持最短停留时间；旁白更长时覆盖整段旁白，旁白后再留 420ms。
                        val interludeTailMs = if (narrationMs > 0L) 420L else 0L
                        maxOf(interludeMinimumMs.toLong(), narrationMs + interludeTailMs + trailingNarrationMs)
                    } else {
                        val tailMs = when {
                            narrationMs > 0L -> 420L
                            // Without narration, a scene with an enabled move sound gets 160 ms
                            // extra.
                            moveSoundEnabled && sceneData.moveSounds.getOrElse(sourceIndex) { false } -> 160L
                            else -> 0L
                        }
                        narrationMs + (secondsPerMove * 1_000L) + tailMs + trailingNarrationMs
                    }
                    // 按帧率把时长量化到整帧。
                    ((durationMs * frameRate + 999) / 1_000)
                        .toInt()
                        .coerceAtLeast(1)
                }
                // The encoder receives the stop check as a lambda. Its progress callback posts to
                // the UI and is ignored once a stop has been requested.
                StillVideoEncoder.encode(
                    selectedFramePaths,
                    silentVideo,
                    outputWidth,
                    outputHeight,
                    sceneFrames,
                    narrationSubtitleTexts,
                    sceneData.subtitleLeftRatio,
                    sceneData.subtitleTopRatio,
                    sceneData.subtitleRightRatio,
                    sceneData.subtitleBottomRatio,
                    frameRate,
                    { generationShouldStop() },
                ) { percent ->
                    runOnUiThread {
                        if (!generationCancelled) {
                            progress.progress = percent
                            status.text = getString(R.string.generating_progress, percent)
                        }
                    }
                }

                checkGenerationActive()
                runOnUiThread { status.setText(R.string.generating_audio) }
                // Read on the worker at this point, not copied earlier on the UI thread.
                val soundMode = getSharedPreferences(SOUND_PREFS, MODE_PRIVATE)
                    .getInt("mode", SOUND_DEFAULT)
                // With sounds off or muted, no file is passed. Custom mode falls back to the
                // bundled sound when the custom file is missing, and copyRawSound rewrites the
                // same cache file on each run.
                val moveSoundFile = if (!moveSoundEnabled || soundMode == SOUND_MUTED) {
                    null
                } else when (soundMode) {
                    SOUND_CUSTOM -> File(filesDir, CUSTOM_MOVE_SOUND)
                        .takeIf(File::exists) ?: copyRawSound(R.raw.move_shilang, "move_shilang.wav")
                    else -> copyRawSound(R.raw.move_shilang, "move_shilang.wav")
                }
                val captureSoundFile = if (!moveSoundEnabled || soundMode == SOUND_MUTED) {
                    null
                } else if (soundMode == SOUND_CUSTOM) {
                    File(filesDir, CUSTOM_CAPTURE_SOUND).takeIf(File::exists)
                        ?: copyRawSound(R.raw.capture_shilang, "capture_shilang.wav")
                } else {
                    copyRawSound(R.raw.capture_shilang, "capture_shilang.wav")
                }
                // Flags past the end of the source arrays count as false, so shorter arrays do not
                // throw.
                val selectedCaptures = BooleanArray(selectedSceneCount) { index ->
                    val sourceIndex = selectedRange.first + index
                    sourceIndex in sceneData.captures.indices && sceneData.captures[sourceIndex]
                }
                // The checkbox gates every move sound here, independently of the sound files
                // chosen above.
                val selectedMoveSounds = BooleanArray(selectedSceneCount) { index ->
                    val sourceIndex = selectedRange.first + index
                    moveSoundEnabled &&
                        sourceIndex in sceneData.moveSounds.indices && sceneData.moveSounds[sourceIndex]
                }

                // The music is copied into the cache first; an unreadable URI throws and lands in
                // the generic failure branch.
                backgroundMusic = userMusicUri?.let(::copyMusicToCache)
                // Receives the same sceneFrames as the encoder, plus the music start index chosen
                // in the spinner; the trailing lambda is the stop check.
                VideoAudioComposer.compose(
                    silentVideo,
                    narrationAudio,
                    sceneFrames,
                    videoFile,
                    moveSoundFile,
                    captureSoundFile,
                    selectedCaptures,
                    selectedMoveSounds,
                    backgroundMusic,
                    musicVolume,
                    musicStartIndex,
                    frameRate,
                    musicDucking,
                ) {
                    generationShouldStop()
                }

                // A stop requested during composition still ends as stopped, and the video file is
                // deleted.
                checkGenerationActive()
                generatedVideo = videoFile
                runOnUiThread {
                    status.setText(R.string.generation_complete)
                    showGeneratedPreview(videoFile)
                }
            } catch (error: CancellationException) {
                // 视频和中间音频只写入私有缓存目录；手动停止只需要删除本次临时文件。
                videoFile.delete()
                runOnUiThread { status.setText(R.string.generation_stopped) }
            } catch (error: Exception) {
                videoFile.delete()
                runOnUiThread {
                    status.text = if (generationCancelled) {
                        getString(R.string.generation_stopped)
                    } else {
                        getString(R.string.generation_failed, error.message)
                    }
                }
            } finally {
                // Runs after success, failure or stop: removes the intermediate files, clears
                // the thread and ends the keep-alive service. The button is re-enabled here, after
                // a stop had disabled it.
                activeCloudTtsClient = null
                backgroundMusic?.delete()
                silentVideo.delete()
                tempFiles.filterNotNull().forEach(File::delete)
                generationThread = null
                stopService(Intent(this, VideoGenerationKeepAliveService::class.java))
                runOnUiThread {
                    button.isEnabled = true
                    button.setText(R.string.start_generating_video)
                }
            }
        }
        // The service starts before the worker, with the scene file and title forwarded; the
        // worker's finally block stops it.
        startForegroundService(
            Intent(this, VideoGenerationKeepAliveService::class.java)
                .putExtra(EXTRA_SCENE_FILE, intent.getStringExtra(EXTRA_SCENE_FILE))
                .putExtra(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE)),
        )
        generationThread?.start()
    }

    /**
     * True after a stop request or when the current thread is interrupted; the encoder and
     * composer receive it as their stop check.
     */
    internal fun generationShouldStop(): Boolean = generationCancelled || Thread.currentThread().isInterrupted

    /**
     * Throws java.util.concurrent.CancellationException, which the worker's first catch turns into
     * the stopped status.
     */
    private fun checkGenerationActive() {
        if (generationShouldStop()) {
            throw CancellationException("视频生成已停止")
        }
    }

    /**
     * Runs on the UI thread. The button stays disabled until the worker's finally block re-enables
     * it, so a second tap cannot start a run while the old one winds down.
     */
    private fun stopVideoGeneration() {
        generationCancelled = true
        findViewById<Button>(R.id.start_generation).isEnabled = false
        findViewById<TextView>(R.id.generation_status).setText(R.string.stopping_generation)
        // 停止系统 TTS、取消正在进行的云端请求并中断生成线程。
        textToSpeech?.stop()
        activeCloudTtsClient?.cancelActiveRequest()
        generationThread?.interrupt()
    }

    /**
     * System-engine runs start directly. Cloud runs first require a login, then count the
     * characters of the trimmed selected narrations and fetch the account on a plain thread. If
     * the remaining characters are fewer, an info dialog blocks the run. Otherwise a confirmation
     * shows the count, the balance and what would be left; for example, 1200 of 5000 leaves 3800.
     * A failed account query shows a toast.
     */
    private fun confirmVideoGeneration() {
        if (findViewById<RadioGroup>(R.id.tts_source_group).checkedRadioButtonId != R.id.tts_system) {
            if (!isUserLoggedIn()) {
                showCloudVoiceLoginDialog()
                return
            }
            // Counts the text before pronunciation substitution; blank scenes add 0.
            val characterCount = selectedNarrationTexts().sumOf { text ->
                text.trim().length.toLong()
            }
            val button = findViewById<Button>(R.id.start_generation)
            button.isEnabled = false
            Thread {
                val accountResult = runCatching {
                    PaymentClient(effectiveServerAddress(), AuthSession.accessToken(this))
                        .account()
                }
                runOnUiThread {
                    button.isEnabled = true
                    accountResult.onSuccess { account ->
                        // 余额不足时直接阻止并提示。
                        if (account.remainingChars < characterCount) {
                            AlertDialog.Builder(this).setYueJiaTitle(R.string.cloud_generation_confirm_title)
                                .setMessage(
                                    getString(
                                        R.string.quota_not_enough_for_generation,
                                        characterCount,
                                        account.remainingChars,
                                    ),
                                )
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                            return@onSuccess
                        }
                        AlertDialog.Builder(this).setYueJiaTitle(R.string.cloud_generation_confirm_title)
                            .setMessage(
                                getString(
                                    R.string.cloud_generation_confirm_message,
                                    characterCount,
                                    account.remainingChars,
                                    account.remainingChars - characterCount,
                                ),
                            )
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.confirm_generation) { _, _ ->
                                startVideoGeneration()
                            }
                            .show()
                    }
                    accountResult.exceptionOrNull()?.let { error ->
                        Toast.makeText(
                            this,
                            getString(R.string.quota_check_failed, error.message),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }.start()
        } else {
            startVideoGeneration()
        }
    }

    private fun selectedNarrationTexts(): List<String> =
        narrationTextsForRange(selectedSceneRange(), findViewById<RadioGroup>(R.id.narration_mode_group).checkedRadioButtonId)

    /**
     * Returns one entry per index of the range, so the result lines up with the range's frames.
     * Interlude scenes always use their own narration, even with narration turned off. Other
     * scenes use the annotation or per-move text according to the mode, or "" for none, and
     * missing entries give "".
     */
    private fun narrationTextsForRange(range: IntRange, narrationModeId: Int): List<String> =
        range.map { sourceIndex ->
            if (sourceIndex in sceneData.interludeMinimumMs.indices && sceneData.interludeMinimumMs[sourceIndex] > 0) {
                // 插播图片使用自身的说明文字，不套用普通走棋的注解/每步讲解设置。
                sceneData.narrations.getOrElse(sourceIndex) { "" }
            } else {
                when (narrationModeId) {
                    R.id.narration_annotations -> sceneData.narrations.getOrElse(sourceIndex) { "" }
                    R.id.narration_all_moves -> sceneData.moveNarrations.getOrElse(sourceIndex) { "" }
                    else -> ""
                }
            }
        }

    private fun isUserLoggedIn(): Boolean = AuthSession.isLoggedIn(this)

    /**
     * The resume flag is set before login starts, so onResume can go on to confirmVideoGeneration
     * after a successful login. If WechatLogin.start returns false, the flag is cleared again.
     */
    private fun showCloudVoiceLoginDialog() {
        AlertDialog.Builder(this).setYueJiaTitle(R.string.login_required)
            .setMessage(R.string.cloud_voice_login_required)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.wechat_login) { _, _ ->
                AuthSession.requestResumeVideoGeneration(this)
                if (!WechatLogin.start(this)) {
                    AuthSession.cancelResumeVideoGeneration(this)
                }
            }
            .show()
    }

    /**
     * Runs on the worker. It waits up to 15 seconds for the engine, sets the rate and voice once,
     * then renders each non-blank text in order to narration_<index>.wav, returning null for blank
     * texts so indexes stay aligned. Each clip gets up to 60 seconds. A rejected request, a stale
     * file that cannot be deleted, or a result of 44 bytes or less (no more than a canonical WAV
     * header) counts as failure.
     */
    private fun synthesizeNarrations(texts: List<String>, speed: Float): List<File?> {
        if (!ttsReady.await(15, TimeUnit.SECONDS) || !systemTtsUsable) {
            throw IllegalStateException(getString(R.string.system_tts_generation_failed))
        }
        val engine = textToSpeech ?: throw IllegalStateException(getString(R.string.system_tts_generation_failed))
        engine.setSpeechRate(speed)
        selectedVoice()?.let { engine.voice = it }
        return texts.mapIndexed { index, text ->
            checkGenerationActive()
            if (text.isBlank()) {
                null
            } else {
                val pronunciationText = ttsPronunciationText(text)
                val file = File(cacheDir, "narration_$index.wav")
                if (file.exists() && !file.delete()) {
                    throw IllegalStateException(getString(R.string.system_tts_generation_failed))
                }
                val completed = CountDownLatch(1)
                val utteranceId = "video_narration_$index"
                // A fresh listener for each utterance counts down only for its own id.
                engine.setOnUtteranceProgressListener(VideoNarrationProgressListener(utteranceId, completed))
                val requestResult = engine.synthesizeToFile(pronunciationText, Bundle(), file, utteranceId)
                if (requestResult != TextToSpeech.SUCCESS) {
                    throw IllegalStateException(getString(R.string.system_tts_generation_failed))
                }
                if (!completed.await(60, TimeUnit.SECONDS) || !file.exists() || file.length() <= 44L) {
                    throw IllegalStateException(getString(R.string.system_tts_generation_failed))
                }
                checkGenerationActive()
                file
            }
        }
    }

    /**
     * Runs on the worker. The client is published in activeCloudTtsClient so a stop can cancel the
     * current request. Each non-blank text is synthesized to a raw file, converted or copied to
     * cloud_narration_<index>.wav, and checked to be larger than a 44-byte header; blank texts
     * give null. The status counts only non-blank texts, for example 3 of 7.
     */
    private fun synthesizeCloudNarrations(
        texts: List<String>,
        speed: Float,
        address: String,
        provider: String,
        authToken: String,
        voiceId: String?,
    ): List<File?> {
        val client = CloudTtsClient(address, authToken)
        activeCloudTtsClient = client
        val nonBlankCount = texts.count { it.isNotBlank() }
        var completed = 0
        return texts.mapIndexed { index, text ->
            checkGenerationActive()
            if (text.isBlank()) {
                null
            } else {
                val pronunciationText = ttsPronunciationText(text)
                // Incremented before the request, so the status names the clip being synthesized
                // now.
                completed += 1
                runOnUiThread {
                    findViewById<TextView>(R.id.generation_status).text =
                        getString(R.string.cloud_tts_progress, completed, nonBlankCount)
                }
                // 下载的音频统一整理为带 RIFF 头的 WAV，便于后续读取时长和合成。
                val raw = File(cacheDir, "cloud_narration_$index.audio")
                val target = File(cacheDir, "cloud_narration_$index.wav")
                // The model comes from the loaded cloud list and is null when voiceId is not in
                // cloudVoices.
                val matchingCloudVoice = cloudVoices.firstOrNull { it.id == voiceId }
                client.synthesize(
                    pronunciationText,
                    speed,
                    provider,
                    raw,
                    voiceId,
                    matchingCloudVoice?.model,
                )
                checkGenerationActive()
                // Only the first four bytes are read; a short or unreadable file counts as not
                // WAV.
                val rawIsWav = runCatching {
                    raw.inputStream().use { input ->
                        val header = ByteArray(4)
                        input.read(header) == 4 && String(header, Charsets.US_ASCII) == "RIFF"
                    }
                }.getOrDefault(false)
                if (provider == PROVIDER_ALIYUN && rawIsWav) {
                    // 阿里云接口已返回 WAV 时直接复制，不再二次转换。
                    raw.copyTo(target, overwrite = true)
                    raw.delete()
                } else {
                    // Every other provider or format goes through the converter; the raw file is
                    // removed in both branches.
                    VideoAudioComposer.convertAudioToWav(raw, target)
                    raw.delete()
                }
                checkGenerationActive()
                target.takeIf { it.exists() && it.length() > 44L }
                    ?: throw IllegalStateException(
                        "第 ${index + 1} 段语音转换失败",
                    )
            }
        }
    }

    // 把象棋术语中 TTS 容易读错的字替换为发音正确的同音字，例如“着法”读作“招法”。
    private fun ttsPronunciationText(text: String): String =
        text.replace(Regex("[着著]\\s*法"), "招法")
            .replace(Regex("[着著]\\s*数"), "招数")
            .replace(Regex("[着著]\\s*數"), "招数")
            .replace(Regex("([无無变變好妙佳高巧强強正坏壞败敗劣错錯漏软軟缓緩疑昏闲閒停等续續应應杀殺攻守冷奇俗新首末先后後])\\s*[着著]"), "$1招")
            .replace(Regex("第\\s*([零〇一二三四五六七八九十百千万萬两兩几幾0-9]+)\\s*[着著]"), "第$1招")
            .replace(Regex("((?:每|这|這|那|此|上|下|前|后|後)?\\s*[零〇一二三四五六七八九十百千万萬两兩几幾0-9]+|每|这|這|那|此)\\s*[着著]")) { match ->
                match.groupValues[1].replace(Regex("\\s+"), "") + "招"
            }
            .replace(Regex("[着著]\\s*[着著]"), "招招")
            .replace(Regex("重\\s*[炮砲]"), "虫炮")
            .replace(Regex("叫\\s*[将將]"), "叫江")
            .replace(Regex("将\\s*军"), "江军")
            .replace(Regex("將\\s*軍"), "江军")
            .replace("将", "匠")
            .replace("將", "匠")
            .replace("车", "驹")
            .replace("車", "驹")
            .replace("相", "象")

    /**
     * Walks the RIFF chunk list after the 12-byte header. The fmt chunk's byte rate sits 16 bytes
     * past its start, after the 8-byte chunk header, format, channels and sample rate. The scan
     * stops at the data chunk, whose size is clamped to the bytes present, and chunks are padded
     * to even length. Duration is dataSize × 1000 / byteRate; for example, 64000 bytes at 32000
     * bytes per second gives 2000 ms. Any parse problem or missing field gives 0.
     */
    private fun audioDurationMs(file: File): Long = runCatching {
        val bytes = file.readBytes()
        require(bytes.size >= 44 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF")
        var offset = 12
        var byteRate = 0
        var dataSize = 0
        while (offset + 8 <= bytes.size) {
            val chunkSize = ByteBuffer.wrap(bytes, offset + 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int
            when (String(bytes, offset, 4, Charsets.US_ASCII)) {
                "fmt " -> if (chunkSize >= 12 && offset + 20 <= bytes.size) {
                    byteRate = ByteBuffer.wrap(bytes, offset + 16, 4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .int
                }
                "data" -> {
                    dataSize = chunkSize.coerceAtMost(bytes.size - offset - 8)
                    break
                }
            }
            offset += 8 + chunkSize + (chunkSize and 1)
        }
        if (byteRate > 0 && dataSize > 0) dataSize * 1_000L / byteRate else 0L
    }.getOrDefault(0L)

    /**
     * Overwrites the fixed-name cache file with the raw resource and returns it.
     */
    private fun copyRawSound(resourceId: Int, name: String): File {
        val destination = File(cacheDir, name)
        resources.openRawResource(resourceId).use { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        }
        return destination
    }

    /**
     * A null stream from the resolver throws. The timestamped name keeps runs apart, and the
     * worker deletes the copy in its finally block.
     */
    private fun copyMusicToCache(uri: Uri): File {
        val destination = File(cacheDir, "background_music_${System.currentTimeMillis()}.audio")
        contentResolver.openInputStream(uri)?.use { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("无法读取背景音乐")
        return destination
    }

    /**
     * Passes the absolute path and the incoming title, or "" when there is no title.
     */
    private fun showGeneratedPreview(file: File) {
        startActivity(
            Intent(this, VideoPreviewActivity::class.java)
                .putExtra(VideoPreviewActivity.EXTRA_VIDEO_PATH, file.absolutePath)
                .putExtra(VideoPreviewActivity.EXTRA_VIDEO_TITLE, intent.getStringExtra(EXTRA_TITLE) ?: ""),
        )
    }

    /**
     * Cancelled picks and other request codes go to the superclass. The persistable grant is
     * attempted inside runCatching because a provider may not offer one. The display name falls
     * back to the URI's last path segment and then to a generic label.
     */
    @Deprecated("System document picker result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK_MUSIC || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        data?.data?.let { uri ->
            runCatching {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            stopMusicPreview()
            localMusicUri = uri
            musicUri = uri
            localMusicName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment
                ?: getString(R.string.local_music)
            findViewById<TextView>(R.id.music_file_name).text = localMusicName
            // Checking local fires the mode listener, which stops any preview and reapplies
            // localMusicUri; the settings are then saved at once.
            findViewById<RadioGroup>(R.id.music_mode_group).check(R.id.music_local)
            previewMusicButton.isEnabled = true
            previewMusicButton.alpha = 1f
            saveGenerationSettings()
        }
    }

    /**
     * An existing player is paused or resumed. Otherwise a new one is created from musicUri at the
     * current volume and released when it finishes. A null from MediaPlayer.create becomes an
     * exception, so the catch resets the state and shows the message.
     */
    private fun toggleMusicPreview() {
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                previewMusicButton.setText(R.string.preview_music)
            } else {
                player.start()
                previewMusicButton.setText(R.string.pause_preview)
            }
            return
        }
        val uri = musicUri ?: return
        try {
            mediaPlayer = MediaPlayer.create(this, uri)?.apply {
                val volume = findViewById<SeekBar>(R.id.music_volume).progress / 100f
                setVolume(volume, volume)
                setOnCompletionListener { stopMusicPreview() }
                start()
            } ?: throw IllegalStateException("无法打开音频")
            previewMusicButton.setText(R.string.pause_preview)
        } catch (error: Exception) {
            stopMusicPreview()
            Toast.makeText(
                this,
                getString(R.string.music_preview_failed, error.message),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * stop is wrapped because it throws in some player states, for example after a failed
     * preparation; release and nulling always follow. The isInitialized guard lets this run before
     * the button is bound.
     */
    private fun stopMusicPreview() {
        mediaPlayer?.let { player ->
            runCatching { player.stop() }
        }
        mediaPlayer?.release()
        mediaPlayer = null
        if (::previewMusicButton.isInitialized) {
            previewMusicButton.setText(R.string.preview_music)
        }
    }

    /**
     * Stops previews and speech when the screen is hidden; the generation worker keeps running.
     */
    override fun onStop() {
        stopMusicPreview()
        voicePreviewPlayer?.release()
        voicePreviewPlayer = null
        textToSpeech?.stop()
        super.onStop()
    }

    /**
     * Cancels a running worker the same way a stop does, without touching views, then shuts down
     * the engine.
     */
    override fun onDestroy() {
        if (generationThread?.isAlive == true) {
            generationCancelled = true
            activeCloudTtsClient?.cancelActiveRequest()
            generationThread?.interrupt()
        }
        textToSpeech?.shutdown()
        super.onDestroy()
    }

    /**
     * None hides the options and disables preview. Built-in selects the spinner's current track.
     * Local restores the remembered file and enables preview only when a file exists.
     */
    private fun applyMusicMode(checkedId: Int) {
        findViewById<View>(R.id.music_options).visibility =
            if (checkedId == R.id.music_none) View.GONE else View.VISIBLE
        builtinMusicSpinner.visibility = if (checkedId == R.id.music_builtin) View.VISIBLE else View.GONE
        if (checkedId == R.id.music_builtin) {
            selectBuiltInMusic(builtinMusicSpinner.selectedItemPosition)
        } else if (checkedId == R.id.music_local) {
            stopMusicPreview()
            musicUri = localMusicUri
            findViewById<TextView>(R.id.music_file_name).text =
                localMusicName.ifBlank { getString(R.string.no_music_selected) }
            previewMusicButton.isEnabled = localMusicUri != null
            previewMusicButton.alpha = if (localMusicUri != null) 1f else 0.5f
        } else {
            stopMusicPreview()
            previewMusicButton.isEnabled = false
            previewMusicButton.alpha = 0.5f
        }
    }

    /**
     * Builds an android.resource URI from the clamped resource id, shows the matching name and
     * marks the built-in mode.
     */
    internal fun selectBuiltInMusic(position: Int) {
        stopMusicPreview()
        val safePosition = position.coerceIn(0, BUILTIN_MUSIC_RESOURCES.lastIndex)
        musicUri = Uri.parse(
            "android.resource://$packageName/${BUILTIN_MUSIC_RESOURCES[safePosition]}",
        )
        findViewById<TextView>(R.id.music_file_name).text =
            resources.getStringArray(R.array.builtin_music_names)[safePosition]
        findViewById<RadioGroup>(R.id.music_mode_group).check(R.id.music_builtin)
        previewMusicButton.isEnabled = true
        previewMusicButton.alpha = 1f
    }

    /**
     * Sums the interlude minimums rounded up to whole seconds, adds secondsPerMove for every other
     * counted step, and adds a fixed 4 seconds; narration time is not included. For example, 13
     * scenes with two 3500 ms interludes at 2 seconds per move give 4 + 4 + (12 − 2) × 2 + 4 = 32
     * seconds.
     */
    private fun updateEstimatedDuration() {
        val selectedRange = selectedSceneRange()
        val includedImageSeconds = selectedRange.sumOf {
            val minimum = sceneData.interludeMinimumMs.getOrElse(it) { 0 }
            (minimum + 999) / 1_000
        }
        val includedInterludeCount = selectedRange.count {
            sceneData.interludeMinimumMs.getOrElse(it) { 0 } > 0
        }
        val includedMoveCount = (moveCount - includedInterludeCount).coerceAtLeast(0)
        val estimatedSeconds = includedImageSeconds + includedMoveCount * secondsPerMove + 4
        durationText.text = getString(R.string.estimated_duration_format, estimatedSeconds)
    }

}

/**
 * Releases the latch for the one utterance it was created with, on completion or on either error
 * callback, so the waiting worker wakes. synthesizeNarrations then judges success from the file
 * itself.
 */
private class VideoNarrationProgressListener(
    private val utteranceId: String,
    private val completed: CountDownLatch,
) : UtteranceProgressListener() {
    override fun onStart(requestedUtteranceId: String?) = Unit

    override fun onDone(requestedUtteranceId: String?) {
        if (requestedUtteranceId == utteranceId) {
            completed.countDown()
        }
    }

    @Deprecated("System still calls this callback on some Android versions")
    override fun onError(requestedUtteranceId: String?) {
        if (requestedUtteranceId == utteranceId) {
            completed.countDown()
        }
    }

    override fun onError(requestedUtteranceId: String?, errorCode: Int) {
        if (requestedUtteranceId == utteranceId) {
            completed.countDown()
        }
    }
}

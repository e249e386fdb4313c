/*
 * Binds two segmented switches to the private preferences file "mine_personalization" and saves
 * each change right away, with no save step. Stored values are read first; when a key was never
 * written, long-term memory defaults to on and speaker distinction defaults to off. The switches
 * get their state before their change callbacks are set, so writes begin only after the views show
 * the stored values.
 */
package com.zenvifen.app

import android.content.Context
import android.os.Bundle
import android.widget.ImageButton

import androidx.core.view.WindowInsetsControllerCompat

import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.widget.PersonalizationSegmentView

/**
 * 个性化设置：
 * - **记忆**：长期记忆开关。
 * - **分辨说话人**：分辨说话人开关。
 */
class MinePersonalizationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_personalization)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        val segmentMemory = findViewById<PersonalizationSegmentView>(R.id.segment_memory)
        val segmentSpeaker = findViewById<PersonalizationSegmentView>(R.id.segment_speaker)
        val prefs = getSharedPreferences("mine_personalization", Context.MODE_PRIVATE)
        // When nothing has been stored yet, memory counts as enabled.
        val longTermMemory =
            if (prefs.contains(KEY_LONG_TERM_MEMORY)) {
                prefs.getBoolean(KEY_LONG_TERM_MEMORY, true)
            } else {
                true
            }
        val distinguishSpeakerSegments =
            if (prefs.contains(KEY_DISTINGUISH_SPEAKER)) {
                prefs.getBoolean(KEY_DISTINGUISH_SPEAKER, false)
            } else {
                false
            }
        segmentMemory.applyOn(longTermMemory)
        segmentSpeaker.applyOn(distinguishSpeakerSegments)
        // apply() commits in memory and writes to disk in the background, so each toggle persists
        // without blocking the UI.
        segmentMemory.onChanged = { isOn ->
            prefs.edit().putBoolean(KEY_LONG_TERM_MEMORY, isOn).apply()
        }
        segmentSpeaker.onChanged = { isOn ->
            prefs.edit().putBoolean(KEY_DISTINGUISH_SPEAKER, isOn).apply()
        }
    }

    companion object {
        /**
         * Renaming either key orphans the saved values, and existing users fall back to the
         * defaults above.
         */
        private const val KEY_LONG_TERM_MEMORY = "mine.personalization.longTermMemory"
        private const val KEY_DISTINGUISH_SPEAKER = "mine.personalization.distinguishSpeaker"
    }
}

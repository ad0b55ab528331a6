/*
 * Plays a local audio file once, releasing the player when playback completes.
 */
package com.example.chatapp.util

import android.media.MediaPlayer

class VoicePlayer {
    fun play(path: String) = MediaPlayer().run {
        setDataSource(path)
        setOnCompletionListener { it.release() }
        prepare()
        start()
    }
}

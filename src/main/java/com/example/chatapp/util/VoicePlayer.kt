package com.example.chatapp.util

import android.media.MediaPlayer

class VoicePlayer {
    /** Plays a local file or a URL, and frees the player when it ends. */
    fun play(path: String) {
        MediaPlayer().apply {
            setDataSource(path)
            setOnCompletionListener { it.release() }
            prepare()
            start()
        }
    }
}

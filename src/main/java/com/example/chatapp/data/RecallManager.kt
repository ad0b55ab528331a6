/*
 * Keeps, under each message id, the content the local store holds for that message at recall time,
 * in private shared preferences, and reads it back for re-editing.
 */
package com.example.chatapp.data

import android.content.Context
import com.example.chatapp.data.local.LocalMessageRepository

/** Keeps the text of each message recalled here, for re-editing. */
class RecallManager private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("recalled", Context.MODE_PRIVATE)

    fun handleRecall(messageId: String) = prefs.edit().putString(messageId, LocalMessageRepository(context).use { it.getContent(messageId) }).apply()

    fun getRecalledContent(messageId: String): String? = prefs.getString(messageId, null)

    companion object {
        // Each call builds a new instance over the application context, and all of them share one
        // preferences file.
        fun getInstance(context: Context) = RecallManager(context.applicationContext)
    }
}

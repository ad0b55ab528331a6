/*
 * Parses send times in the Message format, or gives null on failure.
 */
package com.example.chatapp.ui.util

import java.text.SimpleDateFormat
import java.util.Locale

object TimeFormat {
    fun parseTime(text: String) = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text) }.getOrNull()
}

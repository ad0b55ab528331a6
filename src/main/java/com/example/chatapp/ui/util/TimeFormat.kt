package com.example.chatapp.ui.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormat {
    /** Parses "yyyy-MM-dd HH:mm:ss"; null when the text does not parse. */
    fun parseTime(text: String): Date? = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text)
    } catch (e: ParseException) {
        null
    }
}

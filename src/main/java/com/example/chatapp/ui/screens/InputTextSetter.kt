/*
 * Callback that overwrites the bound input text state with the given content.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState

internal class InputTextSetter(
    private val inputText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(content: String) {
        inputText.value = content
    }
}

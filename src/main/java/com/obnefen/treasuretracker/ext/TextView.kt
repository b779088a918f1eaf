/*
 * Holds the top-level job and main-thread scope used by these extensions, and types a string into
 * a TextView one character every 30 ms.
 */
package com.obnefen.treasuretracker.ext

import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

var job: Job? = null
val scope: CoroutineScope = MainScope()

fun TextView.autoWrite(str: String, delay: Long = 0) {
    job = scope.launch {
        delay(delay)
        // Resumes from the current text length, so text that already matches the start of str is
        // not typed again.
        while (str.length > text.length) {
            val ch = str[text.length]
            text = "$text$ch"
            delay(30)
        }
    }
}

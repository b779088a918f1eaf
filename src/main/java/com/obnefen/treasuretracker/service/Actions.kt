/*
 * Commands sent to EndlessService as the intent's action string.
 */
package com.obnefen.treasuretracker.service

enum class Actions {
    START, STOP
}

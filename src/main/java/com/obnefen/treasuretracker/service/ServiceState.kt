/*
 * Whether the tracking service is running, as saved in preferences.
 */
package com.obnefen.treasuretracker.service

enum class ServiceState {
    STARTED,
    STOPPED,
}

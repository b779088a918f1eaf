/*
 * Declares an empty class, so only its type carries any meaning.
 */
package com.obnefen.treasuretracker.data.events

class UpdateUserEvent

/*
 * Hands the caller's join handler just the id string of a chosen room.
 */
@file:JvmName("ScreensKt")

package com.example.domino.ui

import com.example.domino.net.RoomInfo

// Passes a room's id to the join callback.
private fun roomsScreenJoinRoom(onJoin: (String) -> Unit, r: RoomInfo) {
    onJoin(r.id)
}

/*
 * Says whether a round is in play, has ended, or the game has ended.
 */
package com.example.domino.game

enum class Status { PLAYING, ROUND_OVER, GAME_OVER }

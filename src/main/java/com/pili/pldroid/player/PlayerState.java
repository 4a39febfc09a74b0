/*
 * The states the player reports through getPlayerState, from creation to release.
 */
package com.pili.pldroid.player;

public enum PlayerState {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PLAYING_CACHE,
    BUFFERING,
    PAUSED,
    RECONNECTING,
    COMPLETED,
    ERROR,
    DESTROYED
}

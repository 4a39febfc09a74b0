/*
 * Receives the player's error code and any extra data about it.
 */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    void onError(int errorCode, Object extraData);
}

/*
 * Called when playback reaches the end; a looping player does not call it.
 */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}

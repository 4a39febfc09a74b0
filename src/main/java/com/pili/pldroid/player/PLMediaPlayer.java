package com.pili.pldroid.player;

/**
 * The player's public name. MediaPlayer tags its wake lock with this class's name.
 */
public class PLMediaPlayer {
}

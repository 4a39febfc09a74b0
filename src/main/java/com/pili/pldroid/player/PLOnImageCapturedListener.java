/*
 * Receives the bytes of a frame captured through captureImage.
 */
package com.pili.pldroid.player;

public interface PLOnImageCapturedListener {
    void onImageCaptured(byte[] data);
}

/*
 * Chooses between streaming an uncached remote episode and downloading it before playback.
 */
package com.pelvemex.JWPOD;

/**
 * How a remote episode that is not cached yet is played. The names are the values stored under
 * the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}

/*
 * The ways the player can get its audio; only streaming is listed.
 */
package com.brisalix.jlab.com;

/**
 * How the player gets its audio.
 */
enum PlayerType {
    STREAM
}

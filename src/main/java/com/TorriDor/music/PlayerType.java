/*
 * Enum with one constant, STREAM, the only player type available.
 */
package com.TorriDor.music;

public enum PlayerType {
    STREAM
}

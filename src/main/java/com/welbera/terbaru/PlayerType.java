/*
 * Enum with exactly one constant, STREAM, so any switch over it has one case.
 */
package com.welbera.terbaru;

public enum PlayerType {
    STREAM
}

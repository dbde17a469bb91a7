/*
 * Single-method callback through which the library hands script text to the game to run.
 */
package com.seldalia.cocossdk.interfaces;

/**
 * The engine's script bridge, handed in by the host: runs a line of script in the game.
 */
public interface JavascriptJavaBridge {
    void evalString(String js);
}

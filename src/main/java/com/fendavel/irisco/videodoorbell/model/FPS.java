/*
 * Lists the frame-rate choices, each carrying an integer code; getFps returns that code, so
 * FIVE_FPS gives 2, not 5.
 */
package com.fendavel.irisco.videodoorbell.model;

public enum FPS {
    ONE_FPS(0),
    FIVE_FPS(2),
    TEN_FPS(3),
    FIFTEEN_FPS(5),
    THIRTY_FPS(7);

    private int fps;

    FPS(int fps) {
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }
}

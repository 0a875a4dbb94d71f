/*
 * Single-method callback; RiscoDahuaCamera.login keeps the one it is given.
 */
package com.fendavel.irisco.utils;

public interface RiscoCameraListener {

    void playCallback();
}

/*
 * Six detection-sensitivity levels, each holding an integer code from 0 for DISABLE up to 5 for
 * MAX, which getSensitivity returns.
 */
package com.fendavel.irisco.videodoorbell.model;

public enum Sensitivity {
    DISABLE(0),

    MIN(1),

    LOW(2),

    MEDIUM(3),

    HIGH(4),

    MAX(5);

    private int sensitivity;

    Sensitivity(int sensitivity){
        this.sensitivity = sensitivity;
    }

    /**
     * Checks the stored code against 0 through 5 and returns the match, so each constant gives
     * back its constructor value; LOW, for example, yields 2.
     */
    public int getSensitivity(){
        int sensetivity = 0;

        if (this.sensitivity == 0){
            sensetivity = 0;
        }else if (this.sensitivity == 1){
            sensetivity = 1;
        }else if (this.sensitivity == 2){
            sensetivity = 2;
        }else if (this.sensitivity == 3){
            sensetivity = 3;
        }else if (this.sensitivity == 4){
            sensetivity = 4;
        }else if (this.sensitivity == 5){
            sensetivity = 5;
        }

        return sensetivity;
    }
}

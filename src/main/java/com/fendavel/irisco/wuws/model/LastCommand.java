package com.fendavel.irisco.wuws.model;

public class LastCommand {


    public static final int False = 0;
    public static final int True = 1;
    public static final int NotSet = 2;

}

/*
 * Device-type codes for DevCollection; only PARTITION, value 21, is defined.
 */
package com.fendavel.irisco.wuws.model;

public class DevType {

    public static final int PARTITION = 21;
}

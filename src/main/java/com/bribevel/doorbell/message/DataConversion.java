package com.bribevel.doorbell.message;

/** The message layer's name for the byte helpers of {@link com.bribevel.doorbell.network.DataConversion}. */
public class DataConversion extends com.bribevel.doorbell.network.DataConversion {
}

package com.bribevel.doorbell;

import com.norvevia.c2c.C2CListener;

/**
 * P2P listener.
 *
 */
public class P2PListener extends C2CListener {

}

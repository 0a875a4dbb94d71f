package com.fendavel.irisco.chimesetup;

/**
 * Empty interface with no methods; implementing it adds only the type.
 */
public interface DoorbelScanWiFiCompletion {
}

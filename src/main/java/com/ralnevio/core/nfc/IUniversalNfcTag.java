/*
 * Abstracts an NFC tag as APDU exchange, a transceive timeout and connecting.
 */
package com.ralnevio.core.nfc;

import android.support.annotation.Keep;

@Keep
public interface IUniversalNfcTag {

    byte[] sendApduCommand(byte[] apduCommand);

    int getTranscieveTimeout();

    void setTranscieveTimeout(int milliseconds);

    void connect();
}

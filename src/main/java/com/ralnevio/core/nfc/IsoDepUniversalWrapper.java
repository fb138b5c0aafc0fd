/*
 * Adapts Android's IsoDep to IUniversalNfcTag by delegating each call to the wrapped tag. Failures
 * in transceive and connect are printed and swallowed, so sendApduCommand returns null on an I/O
 * error.
 */
package com.ralnevio.core.nfc;

import android.nfc.tech.IsoDep;
import android.support.annotation.Keep;

import java.io.IOException;

@Keep
public class IsoDepUniversalWrapper implements IUniversalNfcTag{

    private IsoDep tag;

    public IsoDepUniversalWrapper(IsoDep tag){
        this.tag = tag;
    }

    @Override
    public byte[] sendApduCommand(byte[] apduCommand) {
        byte[] result = null;
        try{
            result = tag.transceive(apduCommand);
        }catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The timeout methods catch nothing, so IsoDep's exceptions reach the caller.
     */
    @Override
    public int getTranscieveTimeout() {
        return tag.getTimeout();
    }

    @Override
    public void setTranscieveTimeout(int milliseconds) {
        tag.setTimeout(milliseconds);
    }

    @Override
    public void connect() {
        // Connects only when the tag is not connected yet.
        if (!tag.isConnected()){
            try {
                tag.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

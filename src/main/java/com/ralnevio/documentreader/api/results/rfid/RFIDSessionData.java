package com.ralnevio.documentreader.api.results.rfid;

/**
 * Results of an RFID chip communication session.
 */
public class RFIDSessionData {
}

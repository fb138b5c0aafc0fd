package com.ralnevio.documentreader.api;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.ralnevio.documentreader.api.enums.DocReaderAction;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

/**
 * The chip-reading screen started by startRFIDReader. It asks the user to hold the document to
 * the phone, receives the tag through NFC foreground dispatch, reads it with readRFID and reports
 * through notifyClient. It closes when the reading ends, on the stopRFIDReader broadcast and on
 * back (cancel).
 */
public class RfidActivity extends AppCompatActivity {

    private static final String DEBUG = "RfidActivity";
    static final String FINISH = "rfidActivityFinish";

    private NfcAdapter mNfcAdapter;
    private TextView mStatusTv;
    private boolean mReading;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FINISH.equals(intent.getAction())) {
                finish();
            }
        }
    };

    private DocumentReader.DocumentReaderCompletion mCompletion = new DocumentReader.DocumentReaderCompletion() {
        @Override
        public void onCompleted(int action, DocumentReaderResults results, String error) {
            Log.d(DEBUG, "Chip reading: action " + action + ", error: " + error);
            DocumentReader.Instance().notifyClient(action, error);
            // 0 and 5 report progress; any other action ends the reading.
            if (action != DocReaderAction.PROCESS && action != DocReaderAction.NOTIFICATION) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_activity_rfid);
        mStatusTv = (TextView) findViewById(R.id.rfidStatusTv);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        registerReceiver(broadcastReceiver, new IntentFilter(FINISH));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            Intent intent = new Intent(this, RfidActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NFC adds the tag to this intent, so it must stay mutable from API 31 on.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
            String[][] techLists = new String[][]{{IsoDep.class.getName()}};
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        IsoDep isoDep = tag != null ? IsoDep.get(tag) : null;
        // Only ISO-DEP tags carry a travel document's chip; a second tap during a reading is
        // ignored.
        if (isoDep == null || mReading) {
            return;
        }
        mReading = true;
        mStatusTv.setText(R.string.strReadingChip);
        DocumentReader.Instance().readRFID(isoDep, mCompletion);
    }

    /**
     * Notifies the client about cancellation.
     */
    @Override
    public void onBackPressed() {
        DocumentReader.Instance().notifyClient(DocReaderAction.CANCEL, null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }
}

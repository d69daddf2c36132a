package com.zalletia.utils;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.zalletia.hisenseshare.HisenseClientActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text records of a tag: the MIME text/plain record WriteNFCTextActivity writes and NFC
 * Forum Text records. Other records, such as the application record, are left out.
 */
public class NdefMessageParser {

    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<ParsedNdefRecord>();
        for (NdefRecord record : message.getRecords()) {
            final String text;
            if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA && "text/plain".equals(record.toMimeType())) {
                text = new String(record.getPayload(), StandardCharsets.UTF_8);
            } else {
                text = HisenseClientActivity.parseTextRecord(record);
            }
            if (text != null) {
                records.add(new ParsedNdefRecord() {
                    @Override
                    public String getViewText() {
                        return text;
                    }
                });
            }
        }
        return records;
    }
}

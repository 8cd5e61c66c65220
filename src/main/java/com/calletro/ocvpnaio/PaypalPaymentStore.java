/*
 * Stores pending PayPal payment records as one JSON file per payment ID under ocvpnaio/paypal on
 * external storage. saveRecord writes or overwrites a file, and deleteRecord removes it.
 * loadRecords scans the folder, deletes records whose tracked span exceeds seven days, and returns
 * those last touched at least ten minutes ago. Each returned record has lastDate set to now and is
 * saved again, so it comes back at most once per ten-minute window.
 */
package com.calletro.ocvpnaio;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PaypalPaymentStore {
    public static void deleteRecord(String paymentId) {
        // deleteQuietly ignores a missing file, so an unknown ID does nothing.
        FileUtils.deleteQuietly(recordFile(paymentId));
    }

    public static void saveRecord(PaymentRecord record) {
        final JSONObject json;
        try {
            json = new JSONObject();
            json.put("paymentId", record.paymentId);
            json.put("userName", record.userName);
            json.put("payload", record.payload);
            json.put("currency", record.currency);
            json.put("initDate", record.initDate);
            json.put("lastDate", record.lastDate);
            // The file name is the payment ID itself, so saving an existing ID replaces the
            // earlier file.
            FileUtils.writeStringToFile(recordFile(record.paymentId), json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<PaymentRecord> loadRecords() {
        final List<PaymentRecord> records = new ArrayList<>();
        try {
            final File pDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/paypal/");
            // A missing folder yields an empty list, never null.
            if (!pDir.exists() || !pDir.isDirectory()) return records;
            final File[] files = pDir.listFiles();
            if (files == null || files.length == 0) return records;
            final List<File> oldFiles = new ArrayList<>();
            for (File file : files) {
                // A file that fails to parse or lacks a key throws and ends the scan. Records
                // gathered before it are still returned, and no old file is deleted in that pass.
                final JSONObject json = new JSONObject(FileUtils.readFileToString(file));
                final PaymentRecord record = new PaymentRecord();
                record.currency = json.getString("currency");
                record.paymentId = json.getString("paymentId");
                record.userName = json.getString("userName");
                record.payload = json.getString("payload");
                record.initDate = json.getLong("initDate");
                record.lastDate = json.getLong("lastDate");
                // The limit is 7*24*60*60 = 604,800, times 1000L = 604,800,000 ms, computed as a
                // long. For example, initDate 0 and lastDate 604,800,001 mark the file for
                // deletion, and that record is not returned.
                if (record.lastDate - record.initDate > 7 * 24 * 60 * 60 * 1000L) {
                    oldFiles.add(file);
                } else if (record.lastDate + 10 * 60 * 1000L <= System.currentTimeMillis()) { //has waited at least 10min
                    records.add(record);
                    record.lastDate = System.currentTimeMillis();
                    // The rewrite moves lastDate forward, so each return brings the record closer
                    // to the seven-day cutoff above.
                    saveRecord(record);
                }
            }
            for (File oldFile : oldFiles) {
                FileUtils.deleteQuietly(oldFile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    private static File recordFile(String paymentId) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/ocvpnaio/paypal/" + paymentId);
    }

    public static class PaymentRecord {
        String paymentId;
        String userName;
        String payload;
        String currency;
        long initDate;
        long lastDate;
    }
}

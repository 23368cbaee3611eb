/*
 * Shared by the stand-ins for the reader SDKs (ATID, TSL, Zebra; not served): what is in a
 * stand-in reader's field, read from the plain text file named by the system property
 * reader.tags.file.
 */
package stubs.reader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tags and barcodes in the reader's field. One entry a line:
 * <pre>
 * tag E2003412DC03011922185412 -48   (EPC in hex, whole 16-bit words; RSSI in dBm, -55 if left out)
 * barcode 9780201379624              (the rest of the line)
 * </pre>
 * Blank lines and lines starting with # are skipped. The file is read afresh for every read; no
 * property, or no file, means nothing is in the field.
 */
public final class TagsFile {

    public static final String PROPERTY = "reader.tags.file";
    private static final int DEFAULT_RSSI = -55;
    private static final String TAG = "TagsFile";

    public final List<String> epcs = new ArrayList<String>();
    public final List<Integer> rssis = new ArrayList<Integer>();
    public final List<String> barcodes = new ArrayList<String>();

    public static TagsFile read() {
        TagsFile field = new TagsFile();
        String path = System.getProperty(PROPERTY);
        if (path == null || path.length() == 0) {
            return field;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                field.parse(line.trim());
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + path + ": " + e.getMessage());
        }
        return field;
    }

    private void parse(String line) {
        if (line.length() == 0 || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        if (parts[0].equals("barcode") && rest.length() > 0) {
            barcodes.add(rest);
            return;
        }
        if (parts[0].equals("tag")) {
            String[] tag = rest.split("\\s+");
            String epc = tag[0].toUpperCase(Locale.US);
            if (epc.matches("([0-9A-F]{4})+") && (tag.length == 1 || tag[1].matches("-?\\d+"))) {
                epcs.add(epc);
                rssis.add(tag.length > 1 ? Integer.parseInt(tag[1]) : DEFAULT_RSSI);
                return;
            }
        }
        Log.w(TAG, "Line skipped: " + line);
    }
}

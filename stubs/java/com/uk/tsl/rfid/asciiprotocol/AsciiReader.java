/*
 * Part of the stand-in for the TSL ASCII protocol SDK (not served): the handheld reader at the far
 * end of the Bluetooth link, answering command lines with response lines.
 */
package com.uk.tsl.rfid.asciiprotocol;

import stubs.reader.TagsFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in reader. A command line is a command name followed by parameters "-name" or
 * "-name value" (e.g. ".iv-x -r on -o 29"). The response starts with "CS: <command line>" and ends
 * with "OK:" or "ER: <code>" (001 unknown command, 002 bad parameter value, 005 no barcode read).
 *
 * Commands: .iv inventory ("EP:" EPC, "PC:" with -e on, "CR:" with -c on, "RI:" with -r on, for
 * each transponder that answers), .rd read (the same with "RD:", the EPC memory read), .bc barcode
 * scan ("BC:"; the barcodes of the field in turn), .bl battery ("BP:"), .fd factory defaults,
 * .vr version, .dt date and time.
 *
 * The reader keeps the parameters given to .iv and .rd for later commands of the same name (the
 * trigger runs .iv with them): -x resets them first, -n keeps them without running the command and
 * -p reports them on a "PR:" line. Selects and queries work as in Gen2, with every transponder
 * starting each command with SL deasserted and all session flags at A.
 */
final class AsciiReader {

    static final int MINIMUM_POWER = 10;
    static final int MAXIMUM_POWER = 29;
    private static final int BATTERY_PERCENT = 80;
    private static final String FIRMWARE_VERSION = "1.0.0";
    /** Gen2 select actions 0-7: the effect on matching and on other transponders (Assert, Deassert, negate X, Nothing). */
    private static final String[] SELECT_ACTIONS = {"AD", "AN", "ND", "XN", "DA", "DN", "NA", "NX"};

    private final Map<String, Map<String, String>> mKeptParameters = new HashMap<String, Map<String, String>>();
    private int mNextBarcode;

    synchronized List<String> execute(String commandLine) {
        List<String> response = new ArrayList<String>();
        response.add("CS: " + commandLine);
        String[] tokens = commandLine.split("-");
        String name = tokens[0].trim();
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i].trim();
            int space = token.indexOf(' ');
            if (token.length() > 0) {
                parameters.put(space < 0 ? token : token.substring(0, space), space < 0 ? "" : token.substring(space + 1).trim());
            }
        }
        if (name.equals(".iv") || name.equals(".rd")) {
            transponders(name, parameters, response);
        } else if (name.equals(".bc")) {
            barcode(response);
        } else if (name.equals(".bl")) {
            response.add("BP: " + BATTERY_PERCENT + "%");
            response.add("OK:");
        } else if (name.equals(".fd")) {
            mKeptParameters.clear();
            response.add("OK:");
        } else if (name.equals(".vr")) {
            response.add("FW: " + FIRMWARE_VERSION);
            response.add("OK:");
        } else if (name.equals(".dt")) {
            Date now = new Date();
            response.add("DT: " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
            response.add("TM: " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(now));
            response.add("OK:");
        } else {
            response.add("ER: 001");
        }
        return response;
    }

    private void transponders(String name, Map<String, String> parameters, List<String> response) {
        String power = parameters.get("o");
        if (power != null && !(power.matches("\\d+") && Integer.parseInt(power) >= MINIMUM_POWER
                && Integer.parseInt(power) <= MAXIMUM_POWER)) {
            response.add("ME: Output power must be " + MINIMUM_POWER + " to " + MAXIMUM_POWER + " dBm");
            response.add("ER: 002");
            return;
        }
        Map<String, String> kept = mKeptParameters.get(name);
        if (kept == null) {
            kept = new LinkedHashMap<String, String>();
            mKeptParameters.put(name, kept);
        }
        if (parameters.containsKey("x")) {
            kept.clear();
        }
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            String key = parameter.getKey();
            if (!key.equals("n") && !key.equals("p") && !key.equals("x")) {
                kept.put(key, parameter.getValue());
            }
        }
        if (parameters.containsKey("p")) {
            StringBuilder sb = new StringBuilder("PR:");
            for (Map.Entry<String, String> parameter : kept.entrySet()) {
                sb.append(" -").append(parameter.getKey()).append(' ').append(parameter.getValue());
            }
            response.add(sb.toString());
        }
        if (!parameters.containsKey("n")) {
            TagsFile field = TagsFile.read();
            for (int i = 0; i < field.epcs.size(); i++) {
                String epc = field.epcs.get(i);
                String pc = String.format(Locale.US, "%04X", (epc.length() / 4) << 11);
                String crc = String.format(Locale.US, "%04X", crc16(pc + epc));
                if (!answers(crc + pc + epc, kept)) {
                    continue;
                }
                response.add("EP: " + epc);
                if (name.equals(".iv") && "on".equals(kept.get("e"))) {
                    response.add("PC: " + pc);
                }
                if (name.equals(".iv") && "on".equals(kept.get("c"))) {
                    response.add("CR: " + crc);
                }
                if ("on".equals(kept.get("r"))) {
                    response.add("RI: " + field.rssis.get(i));
                }
                if (name.equals(".rd")) {
                    response.add("RD: " + epc);
                }
            }
        }
        response.add("OK:");
    }

    /** Whether a transponder with this EPC memory (CRC, PC, EPC as hex) answers the select and query. */
    private static boolean answers(String memory, Map<String, String> p) {
        boolean selected = false;
        char[] inventoried = {'A', 'A', 'A', 'A'};
        String data = p.get("sd");
        if (data != null && data.length() > 0 && !"on".equals(p.get("io"))) {
            boolean match = matches(memory, number(p.get("so"), 32), number(p.get("sl"), data.length() * 4), data);
            char effect = SELECT_ACTIONS[number(p.get("sa"), 0) & 7].charAt(match ? 0 : 1);
            String target = p.get("st");
            if (target == null || !target.matches("s[0-3]")) {
                selected = effect == 'A' || (effect == 'N' && selected) || (effect == 'X' && !selected);
            } else {
                int session = target.charAt(1) - '0';
                char flag = inventoried[session];
                inventoried[session] = effect == 'A' ? 'A' : effect == 'D' ? 'B' : effect == 'X' ? (flag == 'A' ? 'B' : 'A') : flag;
            }
        }
        if ("sl".equals(p.get("ql")) && !selected) {
            return false;
        }
        String session = p.get("qs");
        int s = session != null && session.matches("s[0-3]") ? session.charAt(1) - '0' : 0;
        return inventoried[s] == ("b".equals(p.get("qt")) ? 'B' : 'A');
    }

    /** Whether length bits of memory from bit offset equal the first length bits of mask. */
    private static boolean matches(String memory, int offset, int length, String mask) {
        if (offset + length > memory.length() * 4 || length > mask.length() * 4) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (bit(memory, offset + i) != bit(mask, i)) {
                return false;
            }
        }
        return true;
    }

    private static int bit(String hex, int index) {
        return (Character.digit(hex.charAt(index / 4), 16) >> (3 - index % 4)) & 1;
    }

    private static int number(String value, int defaultValue) {
        return value != null && value.matches("\\d+") ? Integer.parseInt(value) : defaultValue;
    }

    /** The Gen2 CRC-16 of the PC word and EPC. */
    private static int crc16(String hex) {
        int crc = 0xFFFF;
        for (int i = 0; i < hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc ^ 0xFFFF;
    }

    private void barcode(List<String> response) {
        List<String> barcodes = TagsFile.read().barcodes;
        if (barcodes.isEmpty()) {
            response.add("ME: No barcode read");
            response.add("ER: 005");
            return;
        }
        mNextBarcode = mNextBarcode % barcodes.size();
        response.add("BC: " + barcodes.get(mNextBarcode++));
        response.add("OK:");
    }
}

/*
 * Keeps game settings in the device record store named "collaps", one record per setting, with the
 * setting's key as the record's first byte and the value as the remaining bytes. The private get
 * and set overloads do all the record work, and the public getters and setters only map each
 * setting to its key and type. Every getter takes a default, which it returns when the record is
 * absent or the store cannot be read.
 */
package ru.zennovia.rs;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Seting {
    /**
     * Null when opening fails in the constructor, and again after free. get and set then throw
     * inside their try blocks, so reads return defaults and writes are dropped.
     */
    RecordStore rs;

    /**
     * Keys stored as the first byte of each record. Each must stay distinct, because a record is
     * found only by this byte.
     */
    private static final byte RECORD_SOUND = 1;
    private static final byte RECORD_SNOW = 2;
    private static final byte RECORD_AVAILABLE_LEVEL = 3;
    private static final byte RECORD_USERNAME_LEN = 4;
    private static final byte RECORD_USERNAME = 5;
    private static final byte RECORD_USERTOP = 6;
    private static final byte RECORD_LANG = 7;

    public Seting() {
        try {
            // Passing true creates the store the first time it is opened.
            rs = RecordStore.openRecordStore("collaps", true);
        } catch (RecordStoreException ex) {
        }

    }

    // Selects records whose first byte is the setting key
    private class FirstByteFilter implements RecordFilter {
        private byte criteria;

        public FirstByteFilter(byte criteria) {
            this.criteria = criteria;
        }

        /**
         * set always writes the key byte, so each record it made has at least one byte to compare.
         */
        public boolean matches(byte[] candidate) {
            return candidate[0] == criteria;
        }
    }

    /**
     * Returns the stored value without its key byte, or def when no record matches. Only the first
     * record the enumeration yields is read. For example, record {3, 5} read with key 3 gives {5}.
     */
    private byte[] get(byte criteria, byte[] def) {
        byte[] bout = def;
        try {
            RecordEnumeration re = rs.enumerateRecords(new FirstByteFilter(criteria), null, false);
            if (re.numRecords() > 0) {
                byte[] data = re.nextRecord();

                bout = new byte[data.length - 1];
                System.arraycopy(data, 1, bout, 0, bout.length);
            }
            re.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bout;
    }

    /**
     * Single-byte values are the first byte of the stored value.
     */
    private byte get(byte criteria, byte def) {
        byte[] btmp = new byte[1];
        btmp[0] = def;
        btmp = get(criteria, btmp);
        return btmp[0];
    }

    // Booleans are stored as 0 for true, 1 for false
    private boolean get(byte criteria, boolean def) {
        byte btmp = (byte) ((def ? 0 : 1));
        btmp = get(criteria, btmp);
        return btmp == 0;
    }

    /**
     * Puts the key byte in front of value, then overwrites the first matching record or adds a new
     * one, so each key normally keeps a single record. For example, key 7 with value {2} writes
     * {7, 2}.
     */
    private void set(byte criteria, byte[] value) {
        try {
            RecordEnumeration re = rs.enumerateRecords(new FirstByteFilter(criteria), null, false);
            byte[] data = new byte[value.length + 1];
            data[0] = criteria;
            System.arraycopy(value, 0, data, 1, value.length);
            if (re.numRecords() > 0) {
                int id = re.nextRecordId();
                rs.setRecord(id, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            re.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void set(byte criteria, byte value) {
        byte[] btmp = new byte[1];
        btmp[0] = value;
        set(criteria, btmp);
        btmp = null;
    }

    private void set(byte criteria, boolean value) {
        set(criteria, (byte) ((value ? 0 : 1)));
    }

    public boolean getSound(boolean def) {
        return get(RECORD_SOUND, def);
    }

    public boolean getSnow(boolean def) {
        return get(RECORD_SNOW, def);
    }

    public byte getAvailableLevel(byte def) {
        return get(RECORD_AVAILABLE_LEVEL, def);
    }

    public byte getLanguage(byte def) {
        return get(RECORD_LANG, def);
    }

    /**
     * The length has its own record. With no length record, or a stored length of 0, def is
     * returned unchanged. Otherwise def is replaced by up to count chars taken from the name
     * record, each byte read as unsigned.
     */
    public String getUserName(String def) {
        byte count = get(RECORD_USERNAME_LEN, (byte) 0);
        if (count > 0) {
            def = "";
            byte[] b = get(RECORD_USERNAME, new byte[]{(byte) 0xff});
            for (int i = 0; i < count && i < b.length; i++) {
                def += (char) (b[i] & 0xff);
            }
        }
        return def;
    }

    public byte[] getTopUser(byte[] def) {
        // A first byte of 0xff means no top user, which is what setTopUser(null) writes. Such a
        // value comes back as null, whether it was stored or came from the default.
        byte[] bOut = get(RECORD_USERTOP, def == null ? new byte[]{(byte) 0xff} : def);
        return bOut[0] == (byte) 0xff ? null : bOut;
    }

    public void setSound(boolean value) {
        set(RECORD_SOUND, value);
    }

    public void setSnow(boolean value) {
        set(RECORD_SNOW, value);
    }

    public void setLanguage(byte value) {
        set(RECORD_LANG, value);
    }

    public void setAvailableLevel(byte value) {
        set(RECORD_AVAILABLE_LEVEL, value);
    }

    /**
     * Each char keeps only its low 8 bits, so only names made of chars up to 0xFF read back
     * unchanged. The length is stored in its own record, before the bytes.
     */
    public void setUserName(String value) {
        set(RECORD_USERNAME_LEN, (byte) value.length());
        byte[] b = new byte[value.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) value.charAt(i);
        }
        set(RECORD_USERNAME, b);
    }

    public void setTopUser(byte[] def) {
        if (def == null) {
            set(RECORD_USERTOP, new byte[]{(byte) 0xff});
        } else {
            set(RECORD_USERTOP, def);
        }
    }

    /**
     * Both exceptions are ignored, and rs is cleared either way, so later reads fall back to
     * defaults.
     */
    public void free() {
        try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {

        } catch (RecordStoreException ex) {
        }
        rs = null;
    }
}

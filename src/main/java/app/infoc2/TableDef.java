/*
 * Parses one schema line into a table name, a short id and an ordered list of FieldDef. It then
 * serializes a map of values against that schema into a ByteBuffer. The layout is the id as a
 * short, then a block of flag bytes packing every "bit" field, then each other field in
 * declaration order. Each field is written either from a matching Java type or from its string
 * form. The buffer may be replaced when it grows, so callers must continue with the buffer encode
 * returns.
 */
package app.infoc2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import kotlin.text.StringsKt;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/** A table definition line: "name:id" followed by "field:type" pairs, separated by spaces. */
public final class TableDef {
    public final ArrayList fields;
    public String name;
    public short id;

    public TableDef(String line) {
        Intrinsics.checkNotNullParameter(line, "line");
        this.fields = new ArrayList();
        int i = 0;
        // The split is on single spaces, so two spaces in a row produce an empty part whose split
        // has one element, and reading [1] throws. For example, "login:12 uid:int64 ok:bit" gives
        // name "login", id 12 and two fields.
        for (String part : StringsKt.split(line, new String[]{" "}, false, 0).toArray(new String[0])) {
            String[] parsedList = StringsKt.split(part, new String[]{":"}, false, 0).toArray(new String[0]);
            if (i == 0) {
                this.name = parsedList[0];
                // The id must fit a short (-32768 to 32767), or NumberFormatException ends the
                // constructor. Extra ":" segments are ignored, so "uid:int:x" is a field of type
                // "int".
                this.id = Short.parseShort(parsedList[1]);
            } else {
                String fieldName = parsedList[0];
                String fieldType = parsedList[1];
                FieldDef fieldDef = new FieldDef();
                fieldDef.name = fieldName;
                fieldDef.type = fieldType;
                this.fields.add(fieldDef);
            }
            i++;
        }
    }

    /**
     * Writes the table id, the flag bytes for "bit" fields and then every field value from
     * dataDict in declaration order. Throws when a field is missing or a value is null.
     */
    public final ByteBuffer encode(ByteBuffer buf, Map dataDict) {
        Intrinsics.checkNotNullParameter(buf, "buffer");
        Intrinsics.checkNotNullParameter(dataDict, "dataDict");
        ArrayList arrayList = this.fields;
        int size = arrayList.size();
        // The id is always written first as a short. position marks the first flag byte; the flag
        // bytes are overwritten with the collected bits at the end.
        ByteBuffer out = buf.putShort(this.id);
        // The absolute offset of the first flag byte, saved before any growth.
        int position = out.position();
        Iterator it = arrayList.iterator();
        int bitFields = 0;
        while (it.hasNext()) {
            Object next = it.next();
            if (((FieldDef) next).type.equals("bit")) {
                bitFields++;
            }
        }
        // one flag byte per started group of eight bit fields
        int bitBytes = (bitFields + 7) / 8;
        // Zero placeholders hold the flag block's space, so the data fields land after it.
        for (int i = 0; i < bitBytes; i++) {
            out.put((byte) 0);
        }
        Iterator it2 = arrayList.iterator();
        int bitIndex = 0;
        long bits = 0;
        int filled = 0;
        while (it2.hasNext()) {
            Object next2 = it2.next();
            FieldDef fieldDef = (FieldDef) next2;
            String type = fieldDef.type;
            String fieldName = fieldDef.name;
            // A missing key throws at once. Bytes already written to the buffer stay there.
            if (!dataDict.containsKey(fieldName)) {
                StringBuilder message = new StringBuilder("Missing field['");
                message.append(fieldName);
                message.append("'] of table['");
                throw new RuntimeException(message.append(this.name).append("']").toString());
            }
            Object obj = dataDict.get(fieldName);
            // A null value writes nothing and is not counted in filled, so the check at the end
            // throws.
            if (obj == null) {
                continue;
            }
            if (type.equals("int") && (obj instanceof Integer)) {
                int intValue = ((Number) obj).intValue();
                out = FieldDef.ensureCapacity(out, 32);
                out.putInt(intValue);
            } else if (type.equals("int64") && (obj instanceof Long)) {
                long longValue = ((Number) obj).longValue();
                out = FieldDef.ensureCapacity(out, 64);
                out.putLong(longValue);
            } else if (type.equals("byte") && (obj instanceof Byte)) {
                byte byteValue = ((Number) obj).byteValue();
                out = FieldDef.ensureCapacity(out, 8);
                out.put(byteValue);
            } else if (type.equals("byte") && (obj instanceof Integer)) {
                byte intValue2 = (byte) ((Number) obj).intValue();
                out = FieldDef.ensureCapacity(out, 8);
                out.put(intValue2);
            } else if (type.equals("short") && (obj instanceof Short)) {
                short shortValue = ((Number) obj).shortValue();
                out = FieldDef.ensureCapacity(out, 16);
                out.putShort(shortValue);
            } else if (type.equals("short") && (obj instanceof Integer)) {
                // The int keeps its low 16 bits, so 70000 is written as 4464.
                short intValue3 = (short) ((Number) obj).intValue();
                out = FieldDef.ensureCapacity(out, 16);
                out.putShort(intValue3);
            } else if (type.equals("binary") && (obj instanceof byte[])) {
                byte[] rawBytes = (byte[]) obj;
                out = FieldDef.ensureCapacity(out, rawBytes.length);
                out.put(rawBytes);
            } else {
                String str;
                if (obj instanceof String) {
                    str = (String) obj;
                } else {
                    str = obj.toString();
                }
                if (type.equals("int")) {
                    if (TextUtils.isEmpty(str)) {
                        str = "0";
                    }
                    int parseInt;
                    try {
                        parseInt = Integer.parseInt(str, 10);
                    } catch (Exception e) {
                        try {
                            long parseLong = Long.parseLong(str, 10);
                            // Values above the int range clamp to Integer.MAX_VALUE. Values below
                            // it wrap through the cast: -3000000000 becomes 1294967296.
                            // Non-numeric text gives 0.
                            parseInt = parseLong >= 2147483647L ? Integer.MAX_VALUE : (int) parseLong;
                        } catch (Exception e2) {
                            parseInt = 0;
                        }
                    }
                    out = FieldDef.ensureCapacity(out, 32);
                    out.putInt(parseInt);
                } else if (type.equals("int64")) {
                    if (TextUtils.isEmpty(str)) {
                        str = "0";
                    }
                    // There is no fallback here, so text like "abc" throws NumberFormatException
                    // out of encode.
                    long parseLong2 = Long.parseLong(str);
                    out = FieldDef.ensureCapacity(out, 64);
                    out.putLong(parseLong2);
                } else if (type.equals("byte")) {
                    if (TextUtils.isEmpty(str)) {
                        str = "0";
                    }
                    // There is no catch here either. "300" becomes 44, and non-numeric text
                    // throws.
                    byte parsedByte = (byte) Integer.parseInt(str, 10);
                    out = FieldDef.ensureCapacity(out, 8);
                    out.put(parsedByte);
                } else if (!type.equals("bit")) {
                    if (type.equals("short")) {
                        if (TextUtils.isEmpty(str)) {
                            str = "0";
                        }
                        // A failed parse keeps this value, so "40000" is written as 32767.
                        short s = 32767;
                        try {
                            s = Short.parseShort(str, 10);
                        } catch (Exception e) {
                            // unparsable values keep Short.MAX_VALUE
                        }
                        out = FieldDef.ensureCapacity(out, 16);
                        out.putShort(s);
                    } else if (type.equals("string")) {
                        if (TextUtils.isEmpty(str)) {
                            out = FieldDef.ensureCapacity(out, 16);
                            // An empty string is written as a zero length with no bytes after it.
                            out.putShort((short) 0);
                        } else {
                            byte[] bytes = str.getBytes(Charsets.UTF_8);
                            // every byte is XOR-masked with 0x88
                            int length = bytes.length;
                            for (int i5 = 0; i5 < length; i5++) {
                                bytes[i5] = (byte) ((-120) ^ bytes[i5]);
                            }
                            // The prefix counts UTF-8 bytes, not characters, so "é" gives length
                            // 2.
                            short byteCount = (short) bytes.length;
                            // Each step calls ensureCapacity because either step may need a new
                            // buffer.
                            ByteBuffer withLength = FieldDef.ensureCapacity(out, 16);
                            withLength.putShort(byteCount);
                            out = FieldDef.ensureCapacity(withLength, bytes.length);
                            out.put(bytes);
                        }
                    } else if (type.equals("binary")) {
                        if (TextUtils.isEmpty(str)) {
                            out = FieldDef.ensureCapacity(out, 16);
                            out.putShort((short) 0);
                        } else {
                            byte[] hexBytes = str.getBytes(Charsets.UTF_8);
                            // the string holds two hex digits per byte
                            int count = hexBytes.length / 2;
                            byte[] decoded = new byte[count];
                            for (int i6 = 0; i6 < count; i6++) {
                                byte high = hexBytes[i6 * 2];
                                byte low = hexBytes[(i6 * 2) + 1];
                                String hex = String.format(Locale.US, "%c%c", high, low);
                                try {
                                    decoded[i6] = (byte) Integer.parseInt(hex, 16);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            ByteBuffer withLength2 = FieldDef.ensureCapacity(out, 16);
                            withLength2.putShort((short) count);
                            out = FieldDef.ensureCapacity(withLength2, count);
                            out.put(decoded);
                        }
                    }
                }
            }
            if (type.equals("bit")) {
                // Only the String "1" sets a bit, so Integer 1 or "true" leaves it clear. The
                // first bit field in declaration order becomes the lowest bit of the first flag
                // byte.
                if (obj.equals("1")) {
                    bits += 1L << bitIndex;
                }
                bitIndex++;
            }
            // Counts every non-null field, bit fields and unrecognised types included.
            filled++;
        }
        if (bitIndex > 0) {
            // The absolute index stays valid after ensureCapacity copies, because those copies
            // start at offset 0. out's position is not moved. The ninth bit field starts the
            // second flag byte.
            for (int i = 0; i < bitBytes; i++) {
                // With bit fields one, three and nine set, bits is 261, giving byte 0x05 at
                // position and 0x01 at position + 1.
                out.put(position + i, (byte) (bits >>> (8 * i)));
            }
        }
        // Missing keys have already thrown, so this fires only when some value was null.
        if (filled < size) {
            throw new RuntimeException("don't fill all fields of table['" + this.name + "']");
        }
        // This may be a different buffer from buf if the buffer grew.
        return out;
    }
}

/*
 * Converts an array of values into a byte stream in which each value is one type byte followed by
 * a length-prefixed payload. decodeRecords reads such a stream back into a Vector in the same
 * order. Type codes are 1 for String, 2 for byte arrays and null, 3 for Integer, 4 for Boolean and
 * 5 for Byte.
 */
package unnamed;

import java.util.Vector;

public class RecordCodec {
  public static Vector decodeRecords(byte[] data) {
    Vector records = new Vector();
    int pos = 0;
    while (pos < data.length) {
      // Type codes without a case still have their payload consumed, so decoding continues with
      // the next record.
      byte typeCode = data[pos++];
      int[] index = new int[1];
      byte[] payload = AccountStore.readBytes(data, pos, index);
      pos = index[0];
      switch (typeCode) {
        case 1:
          records.addElement(StringUtils.decodeString(payload));
          break;
        case 2:
          // An empty payload becomes null, so an empty byte array does not come back as an empty
          // array.
          if (payload.length == 0)
            payload = null; 
          records.addElement(payload);
          break;
        case 3:
          records.addElement(new Integer(StringUtils.readInt(payload, 0)));
          break;
        case 4:
          // False is written as an empty payload. Any first byte other than 1 also reads as false.
          if (payload.length == 0) {
            records.addElement(new Boolean(false));
            break;
          } 
          records.addElement(new Boolean((payload[0] == 1) ? true : false));
          break;
        case 5:
          records.addElement(new Byte(payload[0]));
          break;
      } 
    } 
    return records;
  }

  public static byte[] encodeRecords(Object[] records) {
    byte[][] encoded = new byte[records.length][];
    byte[][] types = new byte[records.length][1];
    for (int i = 0; i < records.length; i++) {
      // Null and byte arrays share type 2. Any other object type keeps type code 0 and a null
      // payload, and decodeRecords has no case for code 0.
      if (records[i] != null && !(records[i] instanceof byte[])) {
        if (records[i] instanceof String) {
          encoded[i] = StringUtils.encodeString((String)records[i]);
          types[i][0] = 1;
        } else if (records[i] instanceof Integer) {
          encoded[i] = StringUtils.intToBytes(((Integer)records[i]).intValue());
          types[i][0] = 3;
        } else if (records[i] instanceof Boolean) {
          if (((Boolean)records[i]).booleanValue()) {
            encoded[i] = new byte[] { 1 };
          } else {
            encoded[i] = new byte[0];
          } 
          types[i][0] = 4;
        } else if (records[i] instanceof Byte) {
          encoded[i] = new byte[] { ((Byte)records[i]).byteValue() };
          types[i][0] = 5;
        } 
      } else {
        encoded[i] = (byte[])records[i];
        types[i][0] = 2;
      } 
    } 
    // Needs one type byte plus the payload and its 4-byte length for each record, so a single
    // Boolean true takes 1 + 4 + 1 = 6 bytes.
    byte[] out = new byte[totalLength(encoded) + 1 * types.length];
    int offset = 0;
    for (int i = 0; i < records.length; i++) {
      out[offset] = types[i][0];
      offset++;
      offset = AccountStore.writeLengthPrefixed(encoded[i], out, offset);
    } 
    return out;
  }

  // each record carries a 4-byte length prefix
  private static int totalLength(byte[][] arrays) {
    if (arrays == null)
      return 0; 
    int sum = 0;
    for (int i = 0; i < arrays.length; i++)
      sum += lengthOf(arrays[i]) + 4; 
    return sum;
  }

  private static int lengthOf(byte[] data) {
    if (data == null)
      return 0; 
    return data.length;
  }
}

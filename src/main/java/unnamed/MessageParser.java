/*
 * Decodes binary protocol messages and routes their contents to SyncManager. parse checks a fixed
 * 18-byte header and switches on its code byte to one private parser per message kind. Each parser
 * walks the body as tag bytes followed by values, returns silently at the first unexpected tag,
 * and passes the decoded values, with the header's type and sequence number, to a SyncManager
 * handler. Some parsers advance a plain int offset by hand; others share a one-element int array
 * as a cursor with the StringUtils readers. Tagged strings of the form name<a:b:...> go through
 * splitTaggedString.
 */
package unnamed;

import java.util.Vector;

/**
 * Holds only static methods and no fields, so every parse call works on the array it is given plus
 * SyncManager's shared maps and fields.
 */
public class MessageParser
{
	

	/**
	 * Header layout, traced through the offsets: bytes 0-3 are skipped, 4-7 hold the marker, 8 is
	 * msgType, 9 is code, 10-13 are skipped and 14-17 hold seq. The body therefore always starts
	 * at offset 18, which is the value every parser below receives.
	 */
	public static void parse(byte[] msg)
	  {
	    int offset = 0;
	    byte[] markerBytes = new byte[4];
	    // skip the 4-byte prefix, then check the 4-byte protocol marker
	    offset = 0 + 4;
	    // A message shorter than 8 bytes makes this copy throw, and parse has no catch of its own,
	    // so the exception reaches the caller.
	    System.arraycopy(msg, offset, markerBytes, 0, markerBytes.length);
	    offset += markerBytes.length;
	    // Decoded with the platform default charset before the comparison.
	    String marker = new String(markerBytes);
	    // The comparison is case-sensitive over all four bytes. On a mismatch the message is
	    // dropped before any handler runs.
	    if (!marker.regionMatches(false, 0, "eq63", 0, marker.length()))
	    {
	      markerBytes = null;
	      msg = null;
	      return;
	    }
	    byte msgType = StringUtils.readByte(msg, offset);
	    offset++;
	    byte code = StringUtils.readByte(msg, offset);
	    offset++;
	    // Four bytes between the code and the sequence number are stepped over without being read.
	    offset += 4;
	    int seq = StringUtils.readInt(msg, offset);
	    offset += 4;
	    // Any code not listed here matches no case, and the message is ignored.
	    switch (code)
	    {
	    case 3: 
	      parseSessionKey(msgType, seq, offset, msg);
	      break;
	    case 5: 
	      parseAccountSetup(msgType, seq, offset, msg);
	      break;
	    case 8: 
	      parseContactSync(msgType, seq, offset, msg);
	      break;
	    case 16: 
	      parseNotification(msgType, seq, offset, msg);
	      break;
	    case 22: 
	      parseProfileUpdate(msgType, seq, offset, msg);
	      break;
	    case 23: 
	      parseChatInvite(msgType, seq, offset, msg);
	      break;
	    case 42: 
	      parseSingleMessage(msgType, seq, offset, msg);
	      break;
	    case 43: 
	      parseMessageList(msgType, seq, offset, msg, false);
	      break;
	    case 26: 
	      parseEntryPayload(msgType, seq, offset, msg);
	      break;
	    case 27: 
	      // Code 27 is not decoded here. The whole array goes on with a start two bytes before the
	      // body, which is 16 for the fixed header.
	      SyncManager.sendRawPacket(msgType, seq, offset - 2, msg);
	      break;
	    case 51: 
	      parseContactInfo(msgType, seq, offset, msg);
	      break;
	    case 24: 
	      // Codes 24 and 25 share one parser. The flag chooses between the join handler (24) and
	      // the leave handler (25).
	      parseChatMembers(msgType, seq, offset, msg, true);
	      break;
	    case 25: 
	      parseChatMembers(msgType, seq, offset, msg, false);
	      break;
	    case 58: 
	      parseAttributes(msgType, seq, offset, msg);
	      break;
	    case 34: 
	      parseBeamReset(msgType, seq, offset, msg, false);
	      break;
	    case 33: 
	      parseChatRefresh(msgType, seq, offset, msg, false);
	      break;
	    case 54: 
	      parseTelCall(msgType, seq, offset, msg);
	    }
	    markerBytes = null;
	    msg = null;
	  }

	/**
	 * Wraps the body offset in a one-element array so parsePairs can advance it as a shared
	 * cursor.
	 */
	private static void parseAttributes(byte msgType, int seq, int i, byte[] msg)
	{
		parsePairs(new int[] { i }, msg);
	}
	
	/**
	 * Expects tag 65, a short status code and a more-data byte where only 1 means true. Then come
	 * repeated entries of tag 7, name, tag 14 and value. The loop ends at the end of the array or
	 * at the first tag that is not 7, and the collected batch is queued. A tag other than 14 after
	 * a name returns at once without queueing anything.
	 */
	private static void parsePairs(int[] pos, byte[] msg)
	  {
	    if (StringUtils.readByte(msg, pos) != 65) {
	      return;
	    }
	    short statusCode = StringUtils.readShort(msg, pos);
	    boolean hasMore = StringUtils.readByte(msg, pos) == 1;
	    int i = 0;
	    Vector pairs = null;
	    while (pos[0] < msg.length)
	    {
	      i++;
	      if (StringUtils.readByte(msg, pos) != 7) {
	        break;
	      }
	      String name = StringUtils.readString(msg, pos, false);
	      if (StringUtils.readByte(msg, pos) != 14) {
	        return;
	      }
	      String value = StringUtils.readString(msg, pos, false);
	      // Pairs with a null name or value are skipped, but the loop goes on.
	      if ((value == null) || (name == null)) {
	        continue;
	      }
	      if (pairs == null) {
	        pairs = new Vector();
	      }
	      pairs.addElement(new String[] { name, value });
	      name = null;
	      value = null;
	    }
	    // pairs is still null when no complete pair was read, and it is passed on as null.
	    SyncManager.queueBatch(pairs, statusCode, hasMore);
	  }
	
	/**
	 * Layout: subtype byte, text length byte, text, then an optional tag 52 with its own length
	 * byte and extra string. Lengths are signed bytes, so a length byte of 0x80 reads as -128 and
	 * is rejected by the <= 0 checks the same way 0 is.
	 */
	private static void parseNotification(byte msgType, int seq, int i, byte[] msg)
	  {
	    byte subtype = StringUtils.readByte(msg, i);
	    i++;
	    byte textLen = StringUtils.readByte(msg, i);
	    i++;
	    if (textLen <= 0) {
	      return;
	    }
	    String text = StringUtils.readStringAt(msg, i, textLen, true);
	    i += textLen;
	    String extra = null;
	    // If the text ends the message, or the following tag is not 52, extra stays null and the
	    // notification is still handled.
	    if (i < msg.length)
	    {
	      byte tag = StringUtils.readByte(msg, i);
	      i++;
	      if (tag == 52)
	      {
	        byte extraLen = StringUtils.readByte(msg, i);
	        i++;
	        // Unlike an absent extra section, a tag 52 with a non-positive length drops the whole
	        // notification.
	        if (extraLen <= 0) {
	          return;
	        }
	        extra = StringUtils.readStringAt(msg, i, extraLen, false);
	      }
	    }
	    SyncManager.handleNotification(msgType, seq, subtype, text, extra);
	    text = null;
	    extra = null;
	    msg = null;
	  }
	
	/**
	 * Layout: tag 14, a length-prefixed string, then tag 7 with a length-prefixed number and an
	 * optional pairs block. Only when tag 7 is present does anything reach SyncManager.
	 */
	private static void parseTelCall(byte msgType, int seq, int i, byte[] msg)
	  {
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 != 14) {
	      return;
	    }
	    byte b2 = StringUtils.readByte(msg, i);
	    i++;
	    if (b2 <= 0) {
	      return;
	    }
	    String str1 = StringUtils.readStringAt(msg, i, b2, false);
	    i += b2;
	    String number = "";
	    byte tag = StringUtils.readByte(msg, i);
	    i++;
	    if (tag == 7)
	    {
	      byte numberLen = StringUtils.readByte(msg, i);
	      i++;
	      // A negative length byte leaves number as the empty string and does not advance the
	      // offset.
	      if (numberLen >= 0)
	      {
	        number = StringUtils.readStringAt(msg, i, numberLen, false);
	        i += numberLen;
	      }
	      // Cleared before the optional pairs are queued and before the call is sent.
	      SyncManager.callScreenOn = false;
	      // The pairs parser gets a fresh cursor at the current offset. Its final position is not
	      // read back because nothing follows it.
	      if ((i < msg.length) && (StringUtils.readByte(msg, i) == 65)) {
	        parsePairs(new int[] { i }, msg);
	      }
	      SyncManager.sendTelCall(number);
	      number = null;
	    }
	  }
	
	/**
	 * Layout: tag 6 with a length-prefixed version, then tag 13, a server count byte, a grid flag
	 * byte (any positive value sets gridUpdate), an index byte and a 4-byte server time. After
	 * that come a length-prefixed service string, an optional tag 4 with a check byte, and an
	 * optional tag 63 with a sync byte.
	 */
	private static void parseAccountSetup(byte msgType, int seq, int i, byte[] msg)
	  {
	    boolean gridUpdate = false;
	    String service = null;
	    String version = "";
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 != 6) {
	      return;
	    }
	    byte versionLen = StringUtils.readByte(msg, i);
	    i++;
	    version = StringUtils.readStringAt(msg, i, versionLen, false);
	    i += versionLen;
	    b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 != 13) {
	      return;
	    }
	    byte newServerCount = StringUtils.readByte(msg, i);
	    i++;
	    byte gridFlag = StringUtils.readByte(msg, i);
	    i++;
	    if (gridFlag > 0) {
	      gridUpdate = true;
	    }
	    byte newIndex = StringUtils.readByte(msg, i);
	    i++;
	    // For example, a local clock of 1,000,010 seconds and a serverTime of 1,000,000 store an
	    // offset of +10.
	    int serverTime = StringUtils.readInt(msg, i);
	    i += 4;
	    // difference between local clock and server time, in seconds
	    SyncManager.serverTimeOffset = ((int)(System.currentTimeMillis() / 1000L) - serverTime);
	    byte b6 = StringUtils.readByte(msg, i);
	    i++;
	    if (b6 > 0)
	    {
	      service = StringUtils.readStringAt(msg, i, b6, true);
	      i += b6;
	    }
	    // This byte is consumed whether or not it is 4, so the tag 63 check always reads the byte
	    // after it.
	    b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 == 4)
	    {
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      // After tag 4, any check byte other than 8 replaces a service read earlier with the
	      // empty string.
	      if (b1 != 8) {
	        service = "";
	      }
	    }
	    boolean syncEnabled = false;
	    boolean quiet = false;
	    b1 = StringUtils.readByte(msg, i);
	    i++;
	    // The sync byte maps as follows: 0 or negative disables sync, 1 enables it, and 2 enables
	    // it and sets quiet. Values above 2 enable sync without quiet. The offset is not advanced
	    // because nothing after this byte is read.
	    if (b1 == 63)
	    {
	      b6 = StringUtils.readByte(msg, i);
	      syncEnabled = b6 >= 1;
	      if (b6 == 2) {
	        quiet = true;
	      }
	    }
	    SyncManager.handleAccountSetup(msgType, seq, newServerCount, gridUpdate, newIndex, service, version, syncEnabled, quiet);
	    msg = null;
	    service = null;
	    version = null;
	  }
	
	/**
	 * Layout: tag 16, a length-prefixed key, then a length-prefixed value. The value is read with
	 * the true flag and the key with false, as in the other parsers that pass these flags.
	 */
	private static void parseProfileUpdate(byte msgType, int seq, int i, byte[] msg)
	{
		byte b1 = StringUtils.readByte(msg, i);
		i++;
		if (b1 != 16) {
			return;
		}
		byte keyLen = StringUtils.readByte(msg, i);
		i++;
		String key = StringUtils.readStringAt(msg, i, keyLen, false);
		i += keyLen;
		byte valueLen = StringUtils.readByte(msg, i);
		i++;
		String value = StringUtils.readStringAt(msg, i, valueLen, true);
		SyncManager.handleProfileUpdate(msgType, seq, key, value);
		msg = null;
		key = null;
		value = null;
	}
	
	/**
	 * A flag byte of 1 must be followed by exactly 32 key bytes. A flag of 0 means no key, and any
	 * other flag drops the message.
	 */
	private static void parseSessionKey(byte msgType, int seq, int i, byte[] msg)
	  {
	    boolean hasKey = true;
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 == 0) {
	      hasKey = false;
	    } else if (b1 != 1) {
	      return;
	    }
	    byte[] keyData = new byte[32];
	    if (hasKey)
	    {
	      // Fewer than 32 bytes after the flag drops the message rather than passing a partial
	      // key.
	      if (msg.length - i < keyData.length) {
	        return;
	      }
	      int m = 0;
	      while (m < 32)
	      {
	        keyData[m] = msg[i];
	        i++;
	        m++;
	      }
	    }
	    // keyData is passed even when no key was read. The inverted flag tells the handler that
	    // case apart.
	    SyncManager.handleSessionKey(msgType, seq, keyData, !hasKey, "");
	    keyData = null;
	    msg = null;
	  }
	
	/**
	 * Reads a tag 21 owner string and splits it; fields[2] must be present. A second tag (12) then
	 * introduces a block header byte, a mode byte and count entries. Entry layout depends on the
	 * mode, and the finishing steps at the end run only for the final block of a non-update sync
	 * of kind 1.
	 */
	private static void parseContactSync(byte msgType, int seq, int i, byte[] msg)
	  {
	    boolean bool = false;
	    String tagged = null;
	    int[] pos = { i };
	    if (StringUtils.readByte(msg, pos) != 21) {
	      return;
	    }
	    tagged = StringUtils.readString(msg, pos, false);
	    if (StringUtils.isEmpty(tagged)) {
	      return;
	    }
	    String[] fields = splitTaggedString(tagged);
	    if (fields[2] == null) {
	      return;
	    }
	    // Byte.MIN_VALUE is treated as "not a number" and mapped to kind 1. Any other kind is
	    // reported as a beam accept before the entries are read.
	    byte kind = StringUtils.parseByte(fields[1]);
	    if (kind == Byte.MIN_VALUE) {
	      kind = 1;
	    }
	    if (kind != 1) {
	      SyncManager.handleBeamAccept(msgType, seq, fields[1], fields[2]);
	    }
	    if (StringUtils.readByte(msg, pos) != 12) {
	      return;
	    }
	    // low bit: last block flag, upper seven bits: entry count
	    byte b1 = StringUtils.readByte(msg, pos);
	    boolean lastBlock = (b1 & 0x1) > 0;
	    // The shift binds before the mask, and the mask drops sign-extended bits, so count is
	    // always 0-127. For example, b1 = 0x0B gives lastBlock true and count 5, and b1 = 0xFF
	    // gives lastBlock true and count 127.
	    byte count = (byte)(b1 >> 1 & 0x7F);
	    // low three bits: mode, remaining bits: extra value
	    byte modeByte = StringUtils.readByte(msg, pos);
	    byte mode = (byte)(modeByte & 0x7);
	    // level is not masked and keeps the sign. For example, 0x1C gives mode 4 and level 3,
	    // while 0xF9 (-7) gives mode 1 and level -1.
	    byte level = (byte)(modeByte >> 3);
	    // Mode 6 resets sync state before any entry of this block is handled.
	    if (mode == 6) {
	      SyncManager.resetSyncState();
	    }
	    // Update entries (modes 4 and 5) are an address followed by an action byte, and they use
	    // the owner's kind. Other entries start with their own kind and action bytes before the
	    // address.
	    boolean isUpdate = (mode == 4) || (mode == 5);
	    byte entryKind = kind;
	    byte action = 0;
	    for (int n = 0; n < count; n++)
	    {
	      if (!isUpdate)
	      {
	        entryKind = StringUtils.readByte(msg, pos);
	        action = StringUtils.readByte(msg, pos);
	      }
	      String actionAddr = StringUtils.readString(msg, pos, false);
	      if (isUpdate)
	      {
	        action = StringUtils.readByte(msg, pos);
	        SyncManager.handleContactUpdate(msgType, seq, entryKind, fields[2], action, actionAddr);
	        actionAddr = null;
	      }
	      else
	      {
	        String displayName = StringUtils.readString(msg, pos, true);
	        String firstName = null;
	        String lastName = null;
	        String phoneNumber = "";
	        String secondNumber = "";
	        String thirdNumber = "";
	        int maxLevel = 0;
	        // Only entry kinds 1 and 9 carry first and last names, three numbers and an int. Other
	        // kinds keep null names and empty numbers.
	        if ((entryKind == 1) || (entryKind == 9))
	        {
	          firstName = StringUtils.readString(msg, pos, true);
	          lastName = StringUtils.readString(msg, pos, true);
	          phoneNumber = StringUtils.readString(msg, pos, false);
	          secondNumber = StringUtils.readString(msg, pos, false);
	          thirdNumber = StringUtils.readString(msg, pos, false);
	          maxLevel = StringUtils.readInt(msg, pos);
	        }
	        // Argument order: thirdNumber is passed before secondNumber in this call.
	        SyncManager.handleContactSync(msgType, seq, bool, entryKind, fields[2], action, actionAddr, displayName, firstName, lastName, level, false, phoneNumber, thirdNumber, secondNumber, maxLevel);
	      }
	    }
	    if ((!lastBlock) || (isUpdate) || (kind != 1)) {
	      return;
	    }
	    AlertManager.dismissPending();
	    if (mode == 1) {
	      SaveStore.setBitFlag((short)10, (byte)0, true);
	    }
	    // Scheduled only when the final block of a full sync of kind 1 has been read, as filtered
	    // above.
	    EventDispatcher.scheduleJob(25, 10L, null);
	  }
	
	/**
	 * Layout: tag 17 with a chat id, then two tag 21 length-prefixed tagged strings (info, then
	 * address), then any number of member entries of tag 21, a length byte and the member bytes.
	 * Any exception ends parsing silently, and handlers already called keep their effect.
	 */
	private static void parseChatInvite(byte msgType, int seq, int i, byte[] msg)
	  {
	    try
	    {
	      String infoText = null;
	      String addressText = null;
	      byte b1 = StringUtils.readByte(msg, i);
	      i++;
	      if (b1 != 17) {
	        return;
	      }
	      byte chatId = StringUtils.readByte(msg, i);
	      i++;
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      if (b1 != 21) {
	        return;
	      }
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      if (b1 > 0)
	      {
	        infoText = StringUtils.readStringAt(msg, i, b1, true);
	        i += b1;
	      }
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      if (b1 != 21) {
	        return;
	      }
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      if (b1 > 0)
	      {
	        addressText = StringUtils.readStringAt(msg, i, b1, true);
	        i += b1;
	      }
	      String[] addressFields = splitTaggedString(addressText);
	      String[] fields = splitTaggedString(infoText);
	      if ((fields == null) || (addressFields == null)) {
	        return;
	      }
	      // The info string's second field must parse as an int. It is narrowed to a byte for the
	      // handler.
	      int kind = StringUtils.parseInt(fields[1]);
	      if (kind == Integer.MIN_VALUE) {
	        return;
	      }
	      SyncManager.handleChatInvite(msgType, seq, chatId, addressFields[2], (byte)kind, fields[2]);
	      int remaining = msg.length - i;
	      if (remaining < 0) {
	        return;
	      }
	      // Member entries need at least two bytes, one for the tag and one for the length. An
	      // entry with length 0 consumes only those two bytes.
	      while (remaining >= 2)
	      {
	        b1 = StringUtils.readByte(msg, i);
	        i++;
	        remaining--;
	        if (b1 != 21) {
	          return;
	        }
	        b1 = StringUtils.readByte(msg, i);
	        i++;
	        remaining--;
	        if (b1 > 0)
	        {
	          // A length longer than what is left stops the loop before copying. For example, with
	          // 5 bytes left, a length of 6 returns.
	          if (b1 > remaining) {
	            return;
	          }
	          byte[] memberBytes = new byte[b1];
	          for (int k = 0; k < b1; k++)
	          {
	            memberBytes[k] = msg[i];
	            i++;
	            remaining--;
	          }
	          String member = StringUtils.decodeString(memberBytes);
	          fields = splitTaggedString(member);
	          SyncManager.handleChatJoin(msgType, seq, chatId, fields[2]);
	          memberBytes = null;
	          fields = null;
	          member = null;
	        }
	      }
	      addressFields = null;
	      fields = null;
	      msg = null;
	      infoText = null;
	      addressText = null;
	      return;
	    }
	    catch (Exception localException) {}
	  }
	
	/**
	 * Layout: an optional tag 17 with a chat id (default 0), then a required tag 18 with a
	 * two-byte status code. Next comes an optional tag 19 with a status string and, when the
	 * string is non-empty, a required tag 21 with an owner string. Last comes a tag 20 section
	 * holding the payload. The handler runs only when the payload is non-empty and the owner
	 * string yields a valid kind.
	 */
	private static void parseEntryPayload(byte msgType, int seq, int i, byte[] msg)
	  {
	    try
	    {
	      byte chatId = 0;
	      int i1 = 0;
	      int contentLen = 0;
	      int payloadLen = 0;
	      String[] ownerFields = null;
	      String statusStr = null;
	      byte b2 = StringUtils.readByte(msg, i);
	      i++;
	      if (b2 == 17)
	      {
	        chatId = StringUtils.readByte(msg, i);
	        i++;
	        b2 = StringUtils.readByte(msg, i);
	        i++;
	      }
	      if (b2 != 18) {
	        return;
	      }
	      byte statusHigh = StringUtils.readByte(msg, i);
	      i++;
	      byte statusLow = StringUtils.readByte(msg, i);
	      i++;
	      // Masking stops negative bytes from sign-extending. For example, 0x01 and 0x2C give 300,
	      // and 0xFF and 0xFF give 65535 rather than a negative number.
	      int statusCode = (statusHigh & 0xFF) << 8 | (statusLow & 0xFF);
	      // A byte that is not 19 is still consumed, so the tag 20 check always reads the byte
	      // after it.
	      b2 = StringUtils.readByte(msg, i);
	      i++;
	      if (b2 == 19)
	      {
	        b2 = StringUtils.readByte(msg, i);
	        i++;
	        if (b2 > 0)
	        {
	          statusStr = StringUtils.readStringAt(msg, i, b2, false);
	          i += b2;
	          b2 = StringUtils.readByte(msg, i);
	          i++;
	          if (b2 == 21)
	          {
	            b2 = StringUtils.readByte(msg, i);
	            i++;
	            if (b2 > 0)
	            {
	              String tagged = StringUtils.readStringAt(msg, i, b2, true);
	              i += b2;
	              ownerFields = splitTaggedString(tagged);
	            }
	          }
	          else
	          {
	            return;
	          }
	        }
	      }
	      b2 = StringUtils.readByte(msg, i);
	      i++;
	      if (b2 == 20)
	      {
	        int status = StringUtils.readInt(msg, i);
	        i += 4;
	        byte encoding = StringUtils.readByte(msg, i);
	        i++;
	        payloadLen = StringUtils.readShort(msg, i);
	        i += 2;
	        if (payloadLen > 0)
	        {
	          // Guards the copy below against a length larger than the rest of the array.
	          // Non-positive lengths skip the whole payload block.
	          if (payloadLen > msg.length - i) {
	            return;
	          }
	          byte[] content = new byte[payloadLen];
	          for (i1 = 0; i1 < payloadLen; i1++)
	          {
	            content[i1] = msg[i];
	            i++;
	          }
	          // One byte between the payload and the content length is read and discarded.
	          StringUtils.readByte(msg, i);
	          i++;
	          contentLen = StringUtils.readInt(msg, i);
	          i += 4;
	          if (ownerFields == null) {
	            return;
	          }
	          byte ownerKind = StringUtils.parseByte(ownerFields[1]);
	          if (ownerKind == Byte.MIN_VALUE) {
	            return;
	          }
	          SyncManager.handleEntryPayload(msgType, seq, chatId, statusCode, statusStr, null, status, encoding, ownerKind, ownerFields[2], contentLen, content);
	          content = null;
	        }
	      }
	      ownerFields = null;
	      msg = null;
	      statusStr = null;
	      return;
	    }
	    catch (Exception localException) {}
	  }
	
	// splits "name<field1:field2:...>" into the unescaped name and its fields; empty fields stay null
	public static String[] splitTaggedString(String tagged)
	  {
	    // For example, "a<b::d>" gives fields[0] "a", fields[1] "b", fields[2] null and fields[3]
	    // "d". The last field is taken by dropping the final character, whatever it is, so "x<a:>"
	    // stores an empty string, not null, in fields[1]. Only the name is unescaped. More than
	    // five colon-separated parts overflow the six-slot array and throw.
	    if (tagged == null) {
	      return null;
	    }
	    int i = tagged.indexOf("<");
	    if (i == -1) {
	      return null;
	    }
	    String[] fields = new String[6];
	    fields[0] = tagged.substring(0, i);
	    fields[0] = StringUtils.replace(fields[0], "&gt;", ">");
	    fields[0] = StringUtils.replace(fields[0], "&lt;", "<");
	    fields[0] = StringUtils.replace(fields[0], "&#58;", ":");
	    tagged = tagged.substring(i + 1);
	    for (int j = 1;; j++)
	    {
	      i = tagged.indexOf(":");
	      if (i == -1)
	      {
	        fields[j] = tagged.substring(0, tagged.length() - 1);
	        return fields;
	      }
	      String field = tagged.substring(0, i);
	      tagged = tagged.substring(i + 1);
	      if (!field.equals("")) {
	        fields[j] = field;
	      }
	    }
	  }
	
	/**
	 * Reads four tagged texts in fixed order (26 name, 37 title, 45 detail, 46 extra) and then
	 * looks the contact up by name in SyncManager.contactsById. A missing contact only dismisses
	 * the pending alert.
	 */
	private static void parseContactInfo(byte msgType, int seq, int i, byte[] msg)
	  {
	    String detail = null;
	    String extra = null;
	    int[] pos = { i };
	    if (StringUtils.readByte(msg, pos) != 26) {
	      return;
	    }
	    String name = StringUtils.readText(msg, pos, false);
	    if (StringUtils.readByte(msg, pos) != 37) {
	      return;
	    }
	    String title = StringUtils.readText(msg, pos, true);
	    if (StringUtils.readByte(msg, pos) != 45) {
	      return;
	    }
	    detail = StringUtils.readText(msg, pos, true);
	    if (StringUtils.readByte(msg, pos) != 46) {
	      return;
	    }
	    extra = StringUtils.readText(msg, pos, true);
	    PhoneContact contact = (PhoneContact)SyncManager.contactsById.get(name);
	    if (contact == null)
	    {
	      AlertManager.dismissPending();
	      return;
	    }
	    SyncManager.handleContactInfo(msgType, seq, contact, title, detail, extra);
	    msg = null;
	  }
	
	/**
	 * Reads one list item keyed by the tag 32 string. The item is reused from
	 * SyncManager.contactsByKey when present, so fields are overwritten in place. A tag mismatch
	 * part way through returns after earlier fields were already written. The name comes either as
	 * text under tag 26 or as a plain string under tag 14.
	 */
	private static void parseSingleMessage(byte msgType, int seq, int i, byte[] msg)
	  {
	    int[] pos = { i };
	    if (StringUtils.readByte(msg, pos) != 32) {
	      return;
	    }
	    String key = StringUtils.readString(msg, pos, false);
	    boolean isNew = false;
	    ListItem item = (ListItem)SyncManager.contactsByKey.get(key);
	    if (item == null)
	    {
	      isNew = true;
	      item = new ListItem();
	    }
	    item.comment = key;
	    byte b = StringUtils.readByte(msg, pos);
	    if (b == 26)
	    {
	      item.name = StringUtils.readText(msg, pos, true);
	    }
	    else
	    {
	      if (b != 14) {
	        return;
	      }
	      item.name = StringUtils.readString(msg, pos, false);
	    }
	    if (StringUtils.readByte(msg, pos) != 37) {
	      return;
	    }
	    item.displayName = StringUtils.readText(msg, pos, true);
	    if (StringUtils.readByte(msg, pos) != 38) {
	      return;
	    }
	    item.description = StringUtils.readText(msg, pos, true);
	    if (StringUtils.readByte(msg, pos) != 45) {
	      return;
	    }
	    item.url = StringUtils.readText(msg, pos, true);
	    if (StringUtils.readByte(msg, pos) != 36) {
	      return;
	    }
	    item.sortOrder = StringUtils.readInt(msg, pos);
	    System.out.println("###### single: aMsg.timeStamp = " + item.sortOrder);
	    // Runs after the timestamp so an optional body section can fill the hidden flag, mime type
	    // or icon fields before the item is saved and handed on.
	    parseMessageBody(msg, pos, item);
	    AccountStore.saveItem(item);
	    SyncManager.handleItem(msgType, seq, item, isNew);
	    msg = null;
	  }
	
	/**
	 * Tag 34 gives the total count; zero drops the message. Each entry needs at least 32 bytes
	 * left and has the layout tag 32 key, 38 description, 36 timestamp, 37 display name and 47
	 * folder flag, followed by an optional body. Existing items keep their description and display
	 * name, and only their timestamp, body fields and folder upgrade change.
	 */
	private static void parseMessageList(byte msgType, int seq, int i, byte[] msg, boolean paramBoolean)
	  {
	    String displayName = "";
	    int[] pos = { i };
	    boolean isNew = false;
	    if (StringUtils.readByte(msg, pos) != 34) {
	      return;
	    }
	    int total = StringUtils.readInt(msg, pos);
	    if (total == 0) {
	      return;
	    }
	    int n = msg.length - pos[0];
	    if (n <= 0) {
	      return;
	    }
	    // itemCount starts at the map size and grows by one per entry read. For example, with 18
	    // items already stored, three new entries count 19, 20 and 21, and only the first two can
	    // be queued.
	    int itemCount = SyncManager.contactsByKey.size();
	    Vector vector = new Vector();
	    // vector grows only for some new items, so total limits the loop only when that many keys
	    // are queued. Otherwise the loop runs until fewer than 32 bytes remain. A tag mismatch
	    // returns without scheduling the queued keys.
	    while ((vector.size() < total) && (msg.length - pos[0] >= 32))
	    {
	      if (StringUtils.readByte(msg, pos) != 32) {
	        return;
	      }
	      String key = StringUtils.readString(msg, pos, false);
	      isNew = false;
	      ListItem item = (ListItem)SyncManager.contactsByKey.get(key);
	      if (item == null)
	      {
	        isNew = true;
	        item = new ListItem();
	        item.comment = key;
	      }
	      key = null;
	      if (StringUtils.readByte(msg, pos) != 38) {
	        return;
	      }
	      String description = StringUtils.readText(msg, pos, true);
	      if (isNew) {
	        item.description = description;
	      }
	      description = null;
	      if (StringUtils.readByte(msg, pos) != 36) {
	        return;
	      }
	      item.sortOrder = StringUtils.readInt(msg, pos);
	      System.out.println("###### list: aMsg.timeStamp = " + item.sortOrder);
	      if (StringUtils.readByte(msg, pos) != 37) {
	        return;
	      }
	      displayName = StringUtils.readString(msg, pos, true);
	      if (isNew) {
	        item.displayName = displayName;
	      }
	      displayName = null;
	      if (StringUtils.readByte(msg, pos) != 47) {
	        return;
	      }
	      byte folderFlag = StringUtils.readByte(msg, pos);
	      parseMessageBody(msg, pos, item);
	      itemCount++;
	      if (isNew)
	      {
	        // This runs after parseMessageBody, so for new items a mime type or sort type read
	        // from a tag 7 body is cleared.
	        item.mimeType = null;
	        item.sortType = 0;
	        if (folderFlag == 0) {
	          item.isFolder = false;
	        } else {
	          item.isFolder = true;
	        }
	        // New items without a subtitle are queued for job 26 instead of being saved here.
	        // Those with a subtitle are saved immediately.
	        if ((itemCount <= 20) && (StringUtils.isEmpty(item.subtitle)))
	        {
	          vector.addElement(item.comment);
	        }
	        if (!StringUtils.isEmpty(item.subtitle)) {
	          AccountStore.saveItem(item);
	        }
	      }
	      else if ((!item.isFolder) && (folderFlag == 1))
	      {
	        item.isFolder = true;
	        AccountStore.saveItem(item);
	      }
	      SyncManager.handleItem(msgType, seq, item, isNew);
	    }
	    if (vector.size() > 0) {
	      EventDispatcher.scheduleJob(26, 10L, vector);
	    }
	    vector = null;
	    msg = null;
	  }
	
	/**
	 * Reads at most one optional section. Tag 66 marks the item hidden and skips one byte. Tag 7
	 * sets the mime type, with an optional sort type after tag 52, and a byte other than 52 is
	 * still consumed. Tag 21 splits a tagged string into icon type, subtitle and icon path. The
	 * return value is always null.
	 */
	private static Object[] parseMessageBody(byte[] msg, int[] pos, ListItem item)
	  {
	    String tagged = null;
	    String[] fields = null;
	    if (pos[0] < msg.length)
	    {
	      byte b = StringUtils.readByte(msg, pos);
	      switch (b)
	      {
	      case 66: 
	        item.hidden = true;
	        StringUtils.readByte(msg, pos);
	        break;
	      case 7: 
	        item.mimeType = StringUtils.readString(msg, pos, false);
	        if (StringUtils.readByte(msg, pos) == 52) {
	          item.sortType = StringUtils.readByte(msg, pos);
	        }
	        break;
	      case 21: 
	        tagged = StringUtils.readString(msg, pos, true);
	        fields = splitTaggedString(tagged);
	        // An unparsable type leaves iconType at Byte.MIN_VALUE and returns before subtitle and
	        // iconPath are set.
	        item.iconType = StringUtils.parseByte(fields[1]);
	        if (item.iconType == Byte.MIN_VALUE) {
	          return null;
	        }
	        item.subtitle = fields[2];
	        item.iconPath = fields[0];
	        msg = null;
	        tagged = null;
	        fields = null;
	        break;
	      default: 
	        // not a body tag: step back so the caller can read it
	        pos[0] -= 1;
	      }
	    }
	    msg = null;
	    tagged = null;
	    fields = null;
	    return null;
	  }
	
	/**
	 * Layout: tag 21 followed by a length-prefixed tagged string. Its second field must parse as
	 * an int, narrowed to a byte, and the reset is reported only when the third field is present.
	 * Any exception ends parsing silently.
	 */
	private static void parseBeamReset(byte msgType, int seq, int i, byte[] msg, boolean paramBoolean)
	  {
	    try
	    {
	      int kind = 0;
	      String tagged = null;
	      byte b = StringUtils.readByte(msg, i);
	      i++;
	      if (b != 21) {
	        return;
	      }
	      b = StringUtils.readByte(msg, i);
	      i++;
	      if (b > 0)
	      {
	        tagged = StringUtils.readStringAt(msg, i, b, true);
	        i += b;
	      }
	      String[] fields = splitTaggedString(tagged);
	      if (fields == null) {
	        return;
	      }
	      kind = StringUtils.parseInt(fields[1]);
	      if (kind == Integer.MIN_VALUE) {
	        return;
	      }
	      if (fields[2] != null) {
	        SyncManager.handleBeamReset(msgType, seq, fields[2], (byte)kind);
	      }
	      msg = null;
	      tagged = null;
	      fields = null;
	      return;
	    }
	    catch (Exception localException) {}
	  }
	
	/**
	 * Tag 17 followed by one byte, which is passed to the handler as the chat id.
	 */
	private static void parseChatRefresh(byte msgType, int seq, int i, byte[] msg, boolean paramBoolean)
	  {
	    byte b = StringUtils.readByte(msg, i);
	    i++;
	    if (b != 17) {
	      return;
	    }
	    b = StringUtils.readByte(msg, i);
	    i++;
	    SyncManager.handleChatRefresh(msgType, seq, b);
	    msg = null;
	  }
	
	/**
	 * Layout: tag 17 with a chat id, then entries of tag 21, a length byte and address bytes until
	 * fewer than two bytes remain. Each non-empty address goes to the join or leave handler
	 * depending on joined. A wrong tag or an overlong length stops the loop, and earlier entries
	 * stay handled.
	 */
	private static void parseChatMembers(byte msgType, int seq, int i, byte[] msg, boolean joined)
	  {
	    int m = 0;
	    int remaining = 0;
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 != 17) {
	      return;
	    }
	    byte chatId = StringUtils.readByte(msg, i);
	    i++;
	    remaining = msg.length - i;
	    if (remaining < 0) {
	      return;
	    }
	    while (remaining >= 2)
	    {
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      remaining--;
	      if (b1 != 21) {
	        return;
	      }
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      remaining--;
	      if (b1 > 0)
	      {
	        if (b1 > remaining) {
	          return;
	        }
	        byte[] addressBytes = new byte[b1];
	        for (m = 0; m < b1; m++)
	        {
	          addressBytes[m] = msg[i];
	          i++;
	          remaining--;
	        }
	        String address = StringUtils.decodeString(addressBytes);
	        if (joined) {
	          SyncManager.handleChatJoin(msgType, seq, chatId, address);
	        } else {
	          SyncManager.handleChatLeave(msgType, seq, chatId, address);
	        }
	        addressBytes = null;
	        address = null;
	      }
	    }
	    msg = null;
	  }
}

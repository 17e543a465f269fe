package unnamed;

import java.util.Vector;

public class MessageParser
{
	

	public static void parse(byte[] paramArrayOfByte)
	  {
	    int i = 0;
	    int j = 0;
	    int k = 0;
	    byte[] arrayOfByte1 = null;
	    String str1 = null;
	    byte[] arrayOfByte2 = new byte[4];
	    byte[] arrayOfByte3 = null;
	    int i2 = 0;
	    // skip the 4-byte prefix, then check the 4-byte protocol marker
	    k = 0 + 4;
	    i2 = k;
	    System.arraycopy(paramArrayOfByte, k, arrayOfByte2, 0, arrayOfByte2.length);
	    k += arrayOfByte2.length;
	    String str2 = new String(arrayOfByte2);
	    if (!str2.regionMatches(false, 0, "eq63", 0, str2.length()))
	    {
	      arrayOfByte2 = null;
	      paramArrayOfByte = null;
	      return;
	    }
	    byte b1 = StringUtils.readByte(paramArrayOfByte, k);
	    k++;
	    byte b2 = StringUtils.readByte(paramArrayOfByte, k);
	    k++;
	    k += 4;
	    int n = StringUtils.readInt(paramArrayOfByte, k);
	    k += 4;
	    switch (b2)
	    {
	    case 3: 
	      parseHash(b1, n, k, paramArrayOfByte);
	      break;
	    case 5: 
	      parseTimedRecord(b1, n, k, paramArrayOfByte);
	      break;
	    case 8: 
	      parseFieldDescriptor(b1, n, k, paramArrayOfByte);
	      break;
	    case 16: 
	      parseNamedValue(b1, n, k, paramArrayOfByte);
	      break;
	    case 22: 
	      parseKeyValue(b1, n, k, paramArrayOfByte);
	      break;
	    case 23: 
	      parseTypedRecord(b1, n, k, paramArrayOfByte);
	      break;
	    case 42: 
	      parseSingleMessage(b1, n, k, paramArrayOfByte);
	      break;
	    case 43: 
	      parseMessageList(b1, n, k, paramArrayOfByte, false);
	      break;
	    case 26: 
	      parseMethodRef(b1, n, k, paramArrayOfByte);
	      break;
	    case 27: 
	      SyncManager.sendRawPacket(b1, n, k - 2, paramArrayOfByte);
	      break;
	    case 51: 
	      parseClassRef(b1, n, k, paramArrayOfByte);
	      break;
	    case 24: 
	      parseStringList(b1, n, k, paramArrayOfByte, true);
	      break;
	    case 25: 
	      parseStringList(b1, n, k, paramArrayOfByte, false);
	      break;
	    case 58: 
	      parseAttributes(b1, n, k, paramArrayOfByte);
	      break;
	    case 34: 
	      parseNameOnly(b1, n, k, paramArrayOfByte, false);
	      break;
	    case 33: 
	      parseIndexEntry(b1, n, k, paramArrayOfByte, false);
	      break;
	    case 54: 
	      parseStringField(b1, n, k, paramArrayOfByte);
	    }
	    arrayOfByte2 = null;
	    paramArrayOfByte = null;
	  }

	private static void parseAttributes(byte paramByte1, int paramInt, int i, byte[] msg)
	{
		parsePairs(new int[] { i }, msg);
	}
	
	private static void parsePairs(int[] paramArrayOfInt, byte[] paramArrayOfByte)
	  {
	    if (StringUtils.readByte(paramArrayOfByte, paramArrayOfInt) != 65) {
	      return;
	    }
	    short s = StringUtils.readShort(paramArrayOfByte, paramArrayOfInt);
	    boolean bool = StringUtils.readByte(paramArrayOfByte, paramArrayOfInt) == 1;
	    int i = 0;
	    Vector vector = null;
	    while (paramArrayOfInt[0] < paramArrayOfByte.length)
	    {
	      i++;
	      if (StringUtils.readByte(paramArrayOfByte, paramArrayOfInt) != 7) {
	        break;
	      }
	      String str1 = StringUtils.readString(paramArrayOfByte, paramArrayOfInt, false);
	      if (StringUtils.readByte(paramArrayOfByte, paramArrayOfInt) != 14) {
	        return;
	      }
	      String str2 = StringUtils.readString(paramArrayOfByte, paramArrayOfInt, false);
	      if ((str2 == null) || (str1 == null)) {
	        continue;
	      }
	      if (vector == null) {
	        vector = new Vector();
	      }
	      vector.addElement(new String[] { str1, str2 });
	      str1 = null;
	      str2 = null;
	    }
	    SyncManager.queueBatch(vector, s, bool);
	  }
	
	private static void parseNamedValue(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    int j = 0;
	    int k = 0;
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    byte b2 = StringUtils.readByte(msg, i);
	    i++;
	    if (b2 <= 0) {
	      return;
	    }
	    String str1 = StringUtils.readStringAt(msg, i, b2, true);
	    i += b2;
	    String str2 = null;
	    if (i < msg.length)
	    {
	      byte b3 = StringUtils.readByte(msg, i);
	      i++;
	      if (b3 == 52)
	      {
	        byte b4 = StringUtils.readByte(msg, i);
	        i++;
	        if (b4 <= 0) {
	          return;
	        }
	        str2 = StringUtils.readStringAt(msg, i, b4, false);
	      }
	    }
	    SyncManager.handleNotification(paramByte1, paramInt, b1, str1, str2);
	    str1 = null;
	    str2 = null;
	    msg = null;
	  }
	
	private static void parseStringField(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    int j = 0;
	    int k = 0;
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
	    String str2 = "";
	    byte b3 = StringUtils.readByte(msg, i);
	    i++;
	    if (b3 == 7)
	    {
	      byte b4 = StringUtils.readByte(msg, i);
	      i++;
	      if (b4 >= 0)
	      {
	        str2 = StringUtils.readStringAt(msg, i, b4, false);
	        i += b4;
	      }
	      SyncManager.callScreenOn = false;
	      int m = 0;
	      if ((i < msg.length) && (StringUtils.readByte(msg, i) == 65)) {
	        parsePairs(new int[] { i }, msg);
	      }
	      SyncManager.sendTelCall(str2);
	      str2 = null;
	    }
	  }
	
	private static void parseTimedRecord(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    int j = 0;
	    int k = 0;
	    int m = 0;
	    int i1 = 0;
	    boolean bool = false;
	    String str1 = null;
	    String str2 = "";
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 != 6) {
	      return;
	    }
	    byte b2 = StringUtils.readByte(msg, i);
	    i++;
	    str2 = StringUtils.readStringAt(msg, i, b2, false);
	    i += b2;
	    b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 != 13) {
	      return;
	    }
	    byte b3 = StringUtils.readByte(msg, i);
	    i++;
	    byte b4 = StringUtils.readByte(msg, i);
	    i++;
	    if (b4 > 0) {
	      bool = true;
	    }
	    byte b5 = StringUtils.readByte(msg, i);
	    i++;
	    int n = StringUtils.readInt(msg, i);
	    i += 4;
	    // difference between local clock and server time, in seconds
	    SyncManager.contactTimeOffset = ((int)(System.currentTimeMillis() / 1000L) - n);
	    byte b6 = StringUtils.readByte(msg, i);
	    i++;
	    if (b6 > 0)
	    {
	      str1 = StringUtils.readStringAt(msg, i, b6, true);
	      i += b6;
	    }
	    b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 == 4)
	    {
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      if (b1 != 8) {
	        str1 = "";
	      }
	    }
	    boolean bool1 = false;
	    boolean bool2 = false;
	    b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 == 63)
	    {
	      b6 = StringUtils.readByte(msg, i);
	      bool1 = b6 >= 1;
	      if (b6 == 2) {
	        bool2 = true;
	      }
	    }
	    SyncManager.handleAccountSetup(paramByte1, paramInt, b3, bool, b5, str1, str2, bool1, bool2);
	    msg = null;
	    str1 = null;
	    str2 = null;
	  }
	
	private static void parseKeyValue(byte paramByte1, int paramInt, int i, byte[] msg)
	{
		int j = 0;
		int k = 0;
		int m = 0;
		byte b1 = StringUtils.readByte(msg, i);
		i++;
		if (b1 != 16) {
			return;
		}
		byte b2 = StringUtils.readByte(msg, i);
		i++;
		String str1 = StringUtils.readStringAt(msg, i, b2, false);
		i += b2;
		byte b3 = StringUtils.readByte(msg, i);
		i++;
		String str2 = StringUtils.readStringAt(msg, i, b3, true);
		SyncManager.handleProfileUpdate(paramByte1, paramInt, str1, str2);
		msg = null;
		str1 = null;
		str2 = null;
	}
	
	private static void parseHash(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    int j = 0;
	    int k = 0;
	    boolean bool = true;
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 == 0) {
	      bool = false;
	    } else if (b1 != 1) {
	      return;
	    }
	    byte[] arrayOfByte = new byte[32];
	    if (bool)
	    {
	      if (msg.length - i < arrayOfByte.length) {
	        return;
	      }
	      int m = 0;
	      while (m < 32)
	      {
	        arrayOfByte[m] = msg[i];
	        i++;
	        m++;
	      }
	    }
	    SyncManager.handleSessionKey(paramByte1, paramInt, arrayOfByte, !bool, "");
	    arrayOfByte = null;
	    msg = null;
	  }
	
	private static void parseFieldDescriptor(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    int m = 0;
	    boolean bool = false;
	    byte[] arrayOfByte = null;
	    String str1 = null;
	    int[] arrayOfInt = { i };
	    if (StringUtils.readByte(msg, arrayOfInt) != 21) {
	      return;
	    }
	    str1 = StringUtils.readString(msg, arrayOfInt, false);
	    if (StringUtils.isEmpty(str1)) {
	      return;
	    }
	    String[] arrayOfString = splitTaggedString(str1);
	    if (arrayOfString[2] == null) {
	      return;
	    }
	    byte b = StringUtils.parseByte(arrayOfString[1]);
	    if (b == Byte.MIN_VALUE) {
	      b = 1;
	    }
	    if (b != 1) {
	      SyncManager.handleBeamAccept(paramByte1, paramInt, arrayOfString[1], arrayOfString[2]);
	    }
	    if (StringUtils.readByte(msg, arrayOfInt) != 12) {
	      return;
	    }
	    // low bit: last block flag, upper seven bits: entry count
	    byte b1 = StringUtils.readByte(msg, arrayOfInt);
	    boolean bool1 = (b1 & 0x1) > 0;
	    byte b2 = (byte)(b1 >> 1 & 0x7F);
	    // low three bits: mode, remaining bits: extra value
	    byte b3 = StringUtils.readByte(msg, arrayOfInt);
	    byte b4 = (byte)(b3 & 0x7);
	    byte b5 = (byte)(b3 >> 3);
	    if (b4 == 6) {
	      SyncManager.resetSyncState();
	    }
	    boolean bool2 = (b4 == 4) || (b4 == 5);
	    byte b6 = b;
	    byte b7 = 0;
	    for (int n = 0; n < b2; n++)
	    {
	      if (!bool2)
	      {
	        b6 = StringUtils.readByte(msg, arrayOfInt);
	        b7 = StringUtils.readByte(msg, arrayOfInt);
	      }
	      String str2 = StringUtils.readString(msg, arrayOfInt, false);
	      if (bool2)
	      {
	        b7 = StringUtils.readByte(msg, arrayOfInt);
	        SyncManager.handleContactUpdate(paramByte1, paramInt, b6, arrayOfString[2], b7, str2);
	        str2 = null;
	      }
	      else
	      {
	        String str4 = StringUtils.readString(msg, arrayOfInt, true);
	        String str5 = null;
	        String str6 = null;
	        String str7 = "";
	        String str8 = "";
	        String str9 = "";
	        int i2 = 0;
	        if ((b6 == 1) || (b6 == 9))
	        {
	          str5 = StringUtils.readString(msg, arrayOfInt, true);
	          str6 = StringUtils.readString(msg, arrayOfInt, true);
	          str7 = StringUtils.readString(msg, arrayOfInt, false);
	          str9 = StringUtils.readString(msg, arrayOfInt, false);
	          str8 = StringUtils.readString(msg, arrayOfInt, false);
	          i2 = StringUtils.readInt(msg, arrayOfInt);
	        }
	        SyncManager.handleContactSync(paramByte1, paramInt, bool, b6, arrayOfString[2], b7, str2, str4, str5, str6, b5, false, str7, str8, str9, i2);
	      }
	    }
	    if ((!bool1) || (bool2) || (b != 1)) {
	      return;
	    }
	    AlertManager.dismissPending();
	    if (b4 == 1) {
	      SaveStore.setBitFlag((short)10, (byte)0, true);
	    }
	    EventDispatcher.scheduleJob(25, 10L, null);
	  }
	
	private static void parseTypedRecord(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    try
	    {
	      int n = 0;
	      int i3 = 0;
	      int i4 = 0;
	      String str4 = null;
	      String str5 = null;
	      byte b1 = StringUtils.readByte(msg, i);
	      i++;
	      if (b1 != 17) {
	        return;
	      }
	      byte b2 = StringUtils.readByte(msg, i);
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
	        str4 = StringUtils.readStringAt(msg, i, b1, true);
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
	        str5 = StringUtils.readStringAt(msg, i, b1, true);
	        i += b1;
	      }
	      String[] arrayOfString1 = splitTaggedString(str5);
	      String[] arrayOfString2 = splitTaggedString(str4);
	      if ((arrayOfString2 == null) || (arrayOfString1 == null)) {
	        return;
	      }
	      int i2 = StringUtils.parseInt(arrayOfString2[1]);
	      if (i2 == Integer.MIN_VALUE) {
	        return;
	      }
	      SyncManager.handleChatInvite(paramByte1, paramInt, b2, arrayOfString1[2], (byte)i2, arrayOfString2[2]);
	      int m = msg.length - i;
	      if (m < 0) {
	        return;
	      }
	      while (m >= 2)
	      {
	        b1 = StringUtils.readByte(msg, i);
	        i++;
	        m--;
	        if (b1 != 21) {
	          return;
	        }
	        b1 = StringUtils.readByte(msg, i);
	        i++;
	        m--;
	        if (b1 > 0)
	        {
	          if (b1 > m) {
	            return;
	          }
	          byte[] arrayOfByte = new byte[b1];
	          for (int k = 0; k < b1; k++)
	          {
	            arrayOfByte[k] = msg[i];
	            i++;
	            m--;
	          }
	          String str1 = StringUtils.decodeString(arrayOfByte);
	          arrayOfString2 = splitTaggedString(str1);
	          SyncManager.handleChatJoin(paramByte1, paramInt, b2, arrayOfString2[2]);
	          arrayOfByte = null;
	          arrayOfString2 = null;
	          str1 = null;
	        }
	      }
	      arrayOfString1 = null;
	      arrayOfString2 = null;
	      msg = null;
	      str4 = null;
	      str5 = null;
	      return;
	    }
	    catch (Exception localException) {}
	  }
	
	private static void parseMethodRef(byte paramByte1, int paramInt1, int i, byte[] msg)
	  {
	    try
	    {
	      int k = 0;
	      byte b1 = 0;
	      int n = 0;
	      int i1 = 0;
	      int i2 = 0;
	      int i3 = 0;
	      int i4 = 0;
	      int i5 = 0;
	      int i6 = 0;
	      int i7 = 0;
	      int i8 = 0;
	      int i9 = 0;
	      String[] arrayOfString = null;
	      String str1 = null;
	      byte b2 = StringUtils.readByte(msg, i);
	      i++;
	      if (b2 == 17)
	      {
	        b1 = StringUtils.readByte(msg, i);
	        i++;
	        b2 = StringUtils.readByte(msg, i);
	        i++;
	      }
	      if (b2 != 18) {
	        return;
	      }
	      byte b3 = StringUtils.readByte(msg, i);
	      i++;
	      byte b4 = StringUtils.readByte(msg, i);
	      i++;
	      int m = (b3 & 0xFF) << 8 | (b4 & 0xFF);
	      b2 = StringUtils.readByte(msg, i);
	      i++;
	      if (b2 == 19)
	      {
	        b2 = StringUtils.readByte(msg, i);
	        i++;
	        if (b2 > 0)
	        {
	          str1 = StringUtils.readStringAt(msg, i, b2, false);
	          i += b2;
	          b2 = StringUtils.readByte(msg, i);
	          i++;
	          if (b2 == 21)
	          {
	            b2 = StringUtils.readByte(msg, i);
	            i++;
	            if (b2 > 0)
	            {
	              String str2 = StringUtils.readStringAt(msg, i, b2, true);
	              i += b2;
	              arrayOfString = splitTaggedString(str2);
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
	        int i10 = StringUtils.readInt(msg, i);
	        i += 4;
	        byte b5 = StringUtils.readByte(msg, i);
	        i++;
	        i6 = StringUtils.readShort(msg, i);
	        i += 2;
	        if (i6 > 0)
	        {
	          if (i6 > msg.length - i) {
	            return;
	          }
	          byte[] arrayOfByte = new byte[i6];
	          for (i1 = 0; i1 < i6; i1++)
	          {
	            arrayOfByte[i1] = msg[i];
	            i++;
	          }
	          StringUtils.readByte(msg, i);
	          i++;
	          i3 = StringUtils.readInt(msg, i);
	          i += 4;
	          if (arrayOfString == null) {
	            return;
	          }
	          byte b6 = StringUtils.parseByte(arrayOfString[1]);
	          if (b6 == Byte.MIN_VALUE) {
	            return;
	          }
	          SyncManager.handleEntryPayload(paramByte1, paramInt1, b1, m, str1, null, i10, b5, b6, arrayOfString[2], i3, arrayOfByte);
	          arrayOfByte = null;
	        }
	      }
	      arrayOfString = null;
	      msg = null;
	      str1 = null;
	      return;
	    }
	    catch (Exception localException) {}
	  }
	
	// splits "name<field1:field2:...>" into the unescaped name and its fields; empty fields stay null
	public static String[] splitTaggedString(String paramString)
	  {
	    if (paramString == null) {
	      return null;
	    }
	    int i = paramString.indexOf("<");
	    if (i == -1) {
	      return null;
	    }
	    String[] arrayOfString = new String[6];
	    arrayOfString[0] = paramString.substring(0, i);
	    arrayOfString[0] = StringUtils.replaceText(arrayOfString[0], "&gt;", ">");
	    arrayOfString[0] = StringUtils.replaceText(arrayOfString[0], "&lt;", "<");
	    arrayOfString[0] = StringUtils.replaceText(arrayOfString[0], "&#58;", ":");
	    paramString = paramString.substring(i + 1);
	    for (int j = 1;; j++)
	    {
	      i = paramString.indexOf(":");
	      if (i == -1)
	      {
	        arrayOfString[j] = paramString.substring(0, paramString.length() - 1);
	        return arrayOfString;
	      }
	      String str = paramString.substring(0, i);
	      paramString = paramString.substring(i + 1);
	      if (!str.equals("")) {
	        arrayOfString[j] = str;
	      }
	    }
	  }
	
	private static void parseClassRef(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    String str3 = null;
	    String str4 = null;
	    String str5 = null;
	    int[] arrayOfInt = { i };
	    int k = 0;
	    if (StringUtils.readByte(msg, arrayOfInt) != 26) {
	      return;
	    }
	    String str1 = StringUtils.readText(msg, arrayOfInt, false);
	    if (StringUtils.readByte(msg, arrayOfInt) != 37) {
	      return;
	    }
	    String str2 = StringUtils.readText(msg, arrayOfInt, true);
	    if (StringUtils.readByte(msg, arrayOfInt) != 45) {
	      return;
	    }
	    str3 = StringUtils.readText(msg, arrayOfInt, true);
	    if (StringUtils.readByte(msg, arrayOfInt) != 46) {
	      return;
	    }
	    str4 = StringUtils.readText(msg, arrayOfInt, true);
	    PhoneContact localContact2 = (PhoneContact)SyncManager.contactsById.get(str1);
	    if (localContact2 == null)
	    {
	      AlertManager.dismissPending();
	      return;
	    }
	    SyncManager.handleContactInfo(paramByte1, paramInt, localContact2, str2, str3, str4);
	    msg = null;
	  }
	
	private static void parseSingleMessage(byte paramByte1, int paramInt, int i, byte[] msg)
	  {
	    String str2 = null;
	    String str3 = null;
	    String str4 = null;
	    int[] arrayOfInt = { i };
	    int j = 0;
	    if (StringUtils.readByte(msg, arrayOfInt) != 32) {
	      return;
	    }
	    String str1 = StringUtils.readString(msg, arrayOfInt, false);
	    boolean bool = false;
	    ListItem localListItem = (ListItem)SyncManager.contactsByKey.get(str1);
	    if (localListItem == null)
	    {
	      bool = true;
	      localListItem = new ListItem();
	    }
	    localListItem.comment = str1;
	    byte b = StringUtils.readByte(msg, arrayOfInt);
	    if (b == 26)
	    {
	      localListItem.name = StringUtils.readText(msg, arrayOfInt, true);
	    }
	    else
	    {
	      if (b != 14) {
	        return;
	      }
	      localListItem.name = StringUtils.readString(msg, arrayOfInt, false);
	    }
	    if (StringUtils.readByte(msg, arrayOfInt) != 37) {
	      return;
	    }
	    localListItem.displayName = StringUtils.readText(msg, arrayOfInt, true);
	    if (StringUtils.readByte(msg, arrayOfInt) != 38) {
	      return;
	    }
	    localListItem.description = StringUtils.readText(msg, arrayOfInt, true);
	    if (StringUtils.readByte(msg, arrayOfInt) != 45) {
	      return;
	    }
	    localListItem.url = StringUtils.readText(msg, arrayOfInt, true);
	    if (StringUtils.readByte(msg, arrayOfInt) != 36) {
	      return;
	    }
	    localListItem.sortOrder = StringUtils.readInt(msg, arrayOfInt);
	    System.out.println("###### single: aMsg.timeStamp = " + localListItem.sortOrder);
	    parseMessageBody(msg, arrayOfInt, localListItem);
	    AccountStore.saveItem(localListItem);
	    SyncManager.handleItem(paramByte1, paramInt, localListItem, bool);
	    msg = null;
	  }
	
	private static void parseMessageList(byte paramByte1, int paramInt, int i, byte[] msg, boolean paramBoolean)
	  {
	    String str3 = null;
	    String str4 = "";
	    String str5 = null;
	    int[] arrayOfInt = { i };
	    boolean bool = false;
	    byte b1 = 0;
	    int k = 0;
	    if (StringUtils.readByte(msg, arrayOfInt) != 34) {
	      return;
	    }
	    int m = StringUtils.readInt(msg, arrayOfInt);
	    if (m == 0) {
	      return;
	    }
	    int n = msg.length - arrayOfInt[0];
	    if (n <= 0) {
	      return;
	    }
	    int i1 = SyncManager.contactsByKey.size();
	    Vector vector = new Vector();
	    while ((vector.size() < m) && (msg.length - arrayOfInt[0] >= 32))
	    {
	      if (StringUtils.readByte(msg, arrayOfInt) != 32) {
	        return;
	      }
	      String str1 = StringUtils.readString(msg, arrayOfInt, false);
	      bool = false;
	      ListItem localListItem = (ListItem)SyncManager.contactsByKey.get(str1);
	      if (localListItem == null)
	      {
	        bool = true;
	        localListItem = new ListItem();
	        localListItem.comment = str1;
	      }
	      str1 = null;
	      if (StringUtils.readByte(msg, arrayOfInt) != 38) {
	        return;
	      }
	      String str2 = StringUtils.readText(msg, arrayOfInt, true);
	      if (bool) {
	        localListItem.description = str2;
	      }
	      str2 = null;
	      if (StringUtils.readByte(msg, arrayOfInt) != 36) {
	        return;
	      }
	      localListItem.sortOrder = StringUtils.readInt(msg, arrayOfInt);
	      System.out.println("###### list: aMsg.timeStamp = " + localListItem.sortOrder);
	      if (StringUtils.readByte(msg, arrayOfInt) != 37) {
	        return;
	      }
	      str4 = StringUtils.readString(msg, arrayOfInt, true);
	      if (bool) {
	        localListItem.displayName = str4;
	      }
	      str4 = null;
	      if (StringUtils.readByte(msg, arrayOfInt) != 47) {
	        return;
	      }
	      byte b2 = StringUtils.readByte(msg, arrayOfInt);
	      parseMessageBody(msg, arrayOfInt, localListItem);
	      i1++;
	      if (bool)
	      {
	        localListItem.mimeType = null;
	        localListItem.sortType = 0;
	        if (b2 == 0) {
	          localListItem.isFolder = false;
	        } else {
	          localListItem.isFolder = true;
	        }
	        if ((i1 <= 20) && (StringUtils.isEmpty(localListItem.subtitle)))
	        {
	          vector.addElement(localListItem.comment);
	        }
	        if (!StringUtils.isEmpty(localListItem.subtitle)) {
	          AccountStore.saveItem(localListItem);
	        }
	      }
	      else if ((!localListItem.isFolder) && (b2 == 1))
	      {
	        localListItem.isFolder = true;
	        AccountStore.saveItem(localListItem);
	      }
	      SyncManager.handleItem(paramByte1, paramInt, localListItem, bool);
	    }
	    if (vector.size() > 0) {
	      EventDispatcher.scheduleJob(26, 10L, vector);
	    }
	    vector = null;
	    msg = null;
	  }
	
	private static Object[] parseMessageBody(byte[] msg, int[] paramArrayOfInt, ListItem paramListItem)
	  {
	    String str3 = null;
	    String[] arrayOfString = null;
	    if (paramArrayOfInt[0] < msg.length)
	    {
	      byte b = StringUtils.readByte(msg, paramArrayOfInt);
	      switch (b)
	      {
	      case 66: 
	        paramListItem.hidden = true;
	        StringUtils.readByte(msg, paramArrayOfInt);
	        break;
	      case 7: 
	        paramListItem.mimeType = StringUtils.readString(msg, paramArrayOfInt, false);
	        if (StringUtils.readByte(msg, paramArrayOfInt) == 52) {
	          paramListItem.sortType = StringUtils.readByte(msg, paramArrayOfInt);
	        }
	        break;
	      case 21: 
	        str3 = StringUtils.readString(msg, paramArrayOfInt, true);
	        arrayOfString = splitTaggedString(str3);
	        paramListItem.iconType = StringUtils.parseByte(arrayOfString[1]);
	        if (paramListItem.iconType == Byte.MIN_VALUE) {
	          return null;
	        }
	        paramListItem.subtitle = arrayOfString[2];
	        paramListItem.iconPath = arrayOfString[0];
	        msg = null;
	        str3 = null;
	        arrayOfString = null;
	        break;
	      default: 
	        // not a body tag: step back so the caller can read it
	        paramArrayOfInt[0] -= 1;
	      }
	    }
	    msg = null;
	    str3 = null;
	    arrayOfString = null;
	    return null;
	  }
	
	private static void parseNameOnly(byte paramByte1, int paramInt, int i, byte[] msg, boolean paramBoolean)
	  {
	    try
	    {
	      int j = -1;
	      int k = 0;
	      String str2 = null;
	      byte b = StringUtils.readByte(msg, i);
	      i++;
	      if (b != 21) {
	        return;
	      }
	      b = StringUtils.readByte(msg, i);
	      i++;
	      if (b > 0)
	      {
	        str2 = StringUtils.readStringAt(msg, i, b, true);
	        i += b;
	      }
	      String[] arrayOfString = splitTaggedString(str2);
	      if (arrayOfString == null) {
	        return;
	      }
	      k = StringUtils.parseInt(arrayOfString[1]);
	      if (k == Integer.MIN_VALUE) {
	        return;
	      }
	      if (arrayOfString[2] != null) {
	        SyncManager.handleBeamReset(paramByte1, paramInt, arrayOfString[2], (byte)k);
	      }
	      msg = null;
	      str2 = null;
	      arrayOfString = null;
	      return;
	    }
	    catch (Exception localException) {}
	  }
	
	private static void parseIndexEntry(byte paramByte1, int paramInt, int i, byte[] msg, boolean paramBoolean)
	  {
	    int j = 0;
	    int k = 0;
	    byte b = StringUtils.readByte(msg, i);
	    i++;
	    if (b != 17) {
	      return;
	    }
	    b = StringUtils.readByte(msg, i);
	    i++;
	    SyncManager.handleChatRefresh(paramByte1, paramInt, b);
	    msg = null;
	  }
	
	private static void parseStringList(byte paramByte1, int paramInt, int i, byte[] msg, boolean paramBoolean)
	  {
	    int j = 0;
	    int k = 0;
	    int m = 0;
	    int n = 0;
	    byte b1 = StringUtils.readByte(msg, i);
	    i++;
	    if (b1 != 17) {
	      return;
	    }
	    byte b2 = StringUtils.readByte(msg, i);
	    i++;
	    n = msg.length - i;
	    if (n < 0) {
	      return;
	    }
	    while (n >= 2)
	    {
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      n--;
	      if (b1 != 21) {
	        return;
	      }
	      b1 = StringUtils.readByte(msg, i);
	      i++;
	      n--;
	      if (b1 > 0)
	      {
	        if (b1 > n) {
	          return;
	        }
	        byte[] arrayOfByte = new byte[b1];
	        for (m = 0; m < b1; m++)
	        {
	          arrayOfByte[m] = msg[i];
	          i++;
	          n--;
	        }
	        String str = StringUtils.decodeString(arrayOfByte);
	        if (paramBoolean) {
	          SyncManager.handleChatJoin(paramByte1, paramInt, b2, str);
	        } else {
	          SyncManager.handleChatLeave(paramByte1, paramInt, b2, str);
	        }
	        arrayOfByte = null;
	        str = null;
	      }
	    }
	    msg = null;
	  }
}

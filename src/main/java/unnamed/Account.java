/*
 * Keeps one Account per address in a static table, where the address is the service type's decimal
 * digits followed by the user name. Each account also holds its conversations and its chats, and
 * the class lays out message text with emoticon images for each service. Creating, removing and
 * status or chat changes persist through AccountStore or refresh the home screen's accounts panel
 * after the state has changed. Snapshots of accounts, conversations and chats are copied while
 * holding the lock on the static table, so callers can iterate arrays while the collections
 * change. Accounts sort by their position in ORDER and then by title.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registry of one instance per service and user name, keyed by address; the static table and
 * per-account conversations share its monitor.
 */
public class Account implements Titled,Sortable
{
	/**
	 * Service types in display order; an account's sort rank is its position here, and a type not
	 * listed ranks 0, the same as type 3.
	 */
	public static final int[] ORDER={3,4,6,11,8,5,7};
	public int recordId=-1;
	public UserInfo info;
	public byte serviceType;
	public boolean local;
	public String address;
	private Vector conversations;
	private int status;
	private Hashtable chats=new Hashtable();
	/**
	 * Layout size that SortableValue stores here through setCachedSize when this account is the
	 * value of a list entry.
	 */
	private int cachedSize;
	/**
	 * Maps address text to Account. Hashtable methods lock this table, and the same object is the
	 * monitor for every account's conversation and chat snapshots.
	 */
	private static Hashtable instances=new Hashtable();

	/**
	 * Indexes into emoticonSets. Every set holds seven groups in the same order, so one group
	 * index maps to one image id through emoticonImageId, whatever the set.
	 */
	private static int SET_PLAIN=0;
	private static int SET_SMALL=1;
	private static int SET_MIXED=2;
	private static int SET_WIDE=3;
	private static int SET_SYMBOLS=4;

	// emoticon set -> emoticon -> alternative spellings -> characters
	private static char emoticonSets[][][][]=new char[SET_SYMBOLS+1][][][];
	static
	{
		emoticonSets[SET_PLAIN]=new char[][][]
		{
			new char[][]
			{
				new char[]{':',')'},
				new char[]{':','-',')'}
			},
			new char[][]
			{
				new char[]{':','('},
				new char[]{':','-','('}
			},
			new char[][]
			{
				new char[]{':','-','D'},
				new char[]{':','-','d'},
				new char[]{':','D'},
				new char[]{':','d'}
			},
			new char[][]
			{
				new char[]{'(','H',')'},
				new char[]{'(','h',')'}
			},
			new char[][]
			{
				new char[]{':','-','O'},
				new char[]{':','-','o'},
				new char[]{':','O'},
				new char[]{':','o'}
			},
			new char[][]
			{
				new char[]{';',')'},
				new char[]{';','-',')'}
			},
			new char[][]
			{
				new char[]{':','\'','('}
			}
		};
		emoticonSets[SET_SMALL]=new char[][][]
		{
			new char[][]
			{
				new char[]{':',')'},
				new char[]{':','-',')'}
			},
			new char[][]
			{
				new char[]{':','-','('}
			},
			new char[][]
			{
				new char[]{':','-','D'}
			},
			new char[][]
			{
				new char[]{'8','-',')'}
			},
			new char[][]
			{
				new char[]{'=','-','O'}
			},
			new char[][]
			{
				new char[]{';','-',')'}
			},
			new char[][]
			{
				new char[]{':','\'','('}
			}
		};
		emoticonSets[SET_MIXED]=new char[][][]
		{
			new char[][]
			{
				new char[]{':',')'},
				new char[]{':','-',')'}
			},
			new char[][]
			{
				new char[]{':','('},
				new char[]{':','-','('}
			},
			new char[][]
			{
				new char[]{':','-','D'}
			},
			new char[][]
			{
				new char[]{'B','-',')'}
			},
			new char[][]
			{
				new char[]{'=','D'}
			},
			new char[][]
			{
				new char[]{';',')'},
				new char[]{';','-',')'}
			},
			new char[][]
			{
				new char[]{':','\'','('}
			}
		};
		emoticonSets[SET_WIDE]=new char[][][]
		{
			new char[][]
			{
				new char[]{':',')'},
				new char[]{':','-',')'}
			},
			new char[][]
			{
				new char[]{':','('},
				new char[]{':','-','('}
			},
			new char[][]
			{
				new char[]{':',')',')'},
				new char[]{':','-',')',')'}
			},
			new char[][]
			{
				new char[]{'B','-',')'}
			},
			new char[][]
			{
				new char[]{':','-','O'},
				new char[]{':','-','o'},
				new char[]{':','O'},
				new char[]{':','o'}
			},
			new char[][]
			{
				new char[]{';',')'},
				new char[]{';','-',')'}
			},
			new char[][]
			{
				new char[]{':','(','('},
				new char[]{':','-','(','('}
			}
		};
		emoticonSets[SET_SYMBOLS]=new char[][][]
		{
			new char[][]
			{
				new char[]{'/','w','x'}
			},
			new char[][]
			{
				new char[]{'/','n','g'}
			},
			new char[][]
			{
				new char[]{'/','c','y'}
			},
			new char[][]
			{
				new char[]{'/','k','u','k'}
			},
			new char[][]
			{
				new char[]{'/','j','y'}
			},
			new char[][]
			{
				new char[]{'/','t','p'}
			},
			new char[][]
			{
				new char[]{'/','l','l'}
			}
		};
	}
	// characters that may start an emoticon
	private static char[] emoticonPrefixes=new char[]{':','(',';','8','=','B','/'};

	/**
	 * Creates and registers the account only when its address is new; with skipSave true the
	 * account is not saved here.
	 */
	public static Account getOrCreate(byte service,UserInfo info,boolean local,boolean skipSave)
	{
		// For example, service 4 and user "bob" give the address "4bob".
		Account account=findByAddress(addressOf(service,info));
		if(account==null)
		{
			// The account is in the table before it is saved or shown, so lookups made during
			// those calls already find it.
			instances.put((account=new Account(service,info,local)).address,account);
			if(!skipSave)
			{
				AccountStore.saveAccount(account);
			}
			// Refreshing happens only for a new account; an existing one is returned without
			// refreshing the accounts panel.
			HomeScreen.getAccountsPanel().refreshCells(account,null);
		}
		return account;
	}

	/**
	 * Snapshot under the table lock, so the caller can iterate while accounts are added or
	 * removed.
	 */
	public static Account[] getAll()
	{
		Account all[];
		synchronized(instances)
		{
			// The array is sized and filled under the same lock, so size() and the enumeration
			// agree.
			all=new Account[instances.size()];
			Enumeration en=instances.elements();
			int i=0;
			while(en.hasMoreElements())
			{
				all[i++]=(Account)en.nextElement();
			}
		}
		return all;
	}

	public static Account findByAddress(String id)
	{
		return (Account)instances.get(id);
	}

	/**
	 * Does nothing for an account that is not registered, so repeated removal is harmless.
	 */
	public static void remove(Account account)
	{
		if(instances.containsKey(account.address))
		{
			instances.remove(account.address);
			// Passing null closes every conversation rather than those for one chat.
			account.notifyChatsChanged(null);
			AccountStore.deleteAccount(account);
			HomeScreen.getAccountsPanel().removeItem(account);
		}
	}

	public static String addressOf(byte protocol,UserInfo info)
	{
		return addressOfId(protocol,info.name);
	}

	public static String addressOfId(byte protocol,String username)
	{
		// The protocol's decimal text is joined to the name with no separator, so 11 and "ann"
		// give "11ann".
		return concat(Integer.toString(protocol),username);
	}

	public static String concat(String x,String y)
	{
		return new StringBuffer().append(x).append(y).toString();
	}

	// Splits a message into lines of text parts and emoticon image ids that fit the given width
	public static Vector wrapText(MessageEntry entry,String nickname,char[] text,int screenWidth)
	{
		// The usable width is reduced by half the width of 'w' in the message font.
		screenWidth-=CanvasPainter.getCharWidth(MessageEntry.getFlags(),'w')/2;
		char[][][] emoticons=null;
		// The service type picks the emoticon table: 3 gets plain, 4 and 5 small, 6 wide, 7 and 8
		// mixed, 11 symbols, and any other type plain. emoticonText uses the same mapping and must
		// stay in step with it.
		switch(entry.conversation.account.serviceType)
		{
			case 3:
				emoticons=emoticonSets[SET_PLAIN];
				break;
			case 4:
			case 5:
				emoticons=emoticonSets[SET_SMALL];
				break;
			case 6:
				emoticons=emoticonSets[SET_WIDE];
				break;
			case 7:
			case 8:
				emoticons=emoticonSets[SET_MIXED];
				break;
			case 11:
				emoticons=emoticonSets[SET_SYMBOLS];
				break;
			default:
				emoticons=emoticonSets[SET_PLAIN];
		}
		// This match state is reset for every character before matching starts.
		boolean firstEmoteMatched=false;
		boolean matchFound=false;
		boolean threeLetters=false;
		boolean fourLetters=false;
		int twoLetterMatch=-1;
		int threeLetterMatch=-1;
		int fourLetterMatch=-1;
		int c=0;
		int x=0;
		boolean skipSpace=false;
		boolean ignore=false;

		// Null text gives null rather than an empty list.
		if(text==null)
		{
			return null;
		}
		Vector lines=new Vector();
		TextLine currentLine=new TextLine(entry);
		lines.addElement(currentLine);
		int currentIndex=0;
		StringBuffer currentString=new StringBuffer();

		// A line's entries are a String[] holding the nickname (first line only), String text runs
		// and Integer image ids. The nickname's width counts toward the first line.
		currentLine.entries.addElement(new String[]{nickname});

		int currentWidth=CanvasPainter.getFontStringWidth(MessageEntry.getFlags(),nickname);
		while(currentIndex<text.length)
		{
			// A newline flushes the current run and starts a new line, with the width measured
			// from the now-empty buffer. The newline character itself then goes through the same
			// steps as any other character.
			if(text[currentIndex]=='\n')
			{
				String currentValue=currentString.toString();
				currentString.delete(0,currentString.length());
				currentLine.entries.addElement(currentValue);

				currentWidth=CanvasPainter.getFontStringWidth(MessageEntry.getFlags(),currentString.toString());

				currentLine=new TextLine(entry);
				lines.addElement(currentLine);
			}
			// collapse runs of spaces
			if(text[currentIndex]==' ')
			{
				if(skipSpace)
				{
					currentIndex++;
					continue;
				}
				else
				{
					skipSpace=true;
				}
			}
			else
			{
				skipSpace=false;
			}
			twoLetterMatch=-1;
			threeLetterMatch=-1;
			fourLetterMatch=-1;
			firstEmoteMatched=false;
			threeLetters=false;
			fourLetters=false;
			// Only characters listed in emoticonPrefixes start a table scan. Every other character
			// goes straight to the text buffer.
			for(c=0;c<emoticonPrefixes.length;c++)
			{
				firstEmoteMatched=emoticonPrefixes[c]==text[currentIndex];
				if(firstEmoteMatched)
				{
					break;
				}
			}
			if(firstEmoteMatched)
			{
				// Every spelling of every group is tried. A later group with a match of the same
				// length replaces an earlier one, and the scan stops after the first group that
				// has a four-character match.
				for(c=0;c<emoticons.length;c++)
				{
					for(int d=0;d<emoticons[c].length;d++)
					{
						matchFound=true;
						for(x=0;x<emoticons[c][d].length;x++)
						{
							// A spelling that would run past the end of the text does not match.
							if(text.length<=currentIndex+x)
							{
								matchFound=false;
								break;
							}
							if(emoticons[c][d][x]!=text[currentIndex+x])
							{
								matchFound=false;
								break;
							}
						}
						if(matchFound)
						{
							if(emoticons[c][d].length==2)
							{
								twoLetterMatch=c;
							}
							else
							{
								if(emoticons[c][d].length==3)
								{
									threeLetterMatch=c;
									threeLetters=true;
								}
								else
								{
									fourLetterMatch=c;
									fourLetters=true;
								}
							}
						}
					}
					if(fourLetters)
					{
						break;
					}
				}
				if(twoLetterMatch!=-1||threeLetterMatch!=-1||fourLetterMatch!=-1)
				{
					// Example: in the wide set, ":-))" matches group 0 as ":-)" and group 2 as
					// ":-))". The four-character match wins, giving image id 8 and advancing four
					// characters.
					int emoticonIndex=-1;
					int imageId=0;
					// the longest matching emoticon wins
					if(fourLetters)
					{
						emoticonIndex=fourLetterMatch;
						imageId=emoticonImageId(emoticonIndex);
					}
					else
					{
						if(threeLetters)
						{
							emoticonIndex=threeLetterMatch;
							imageId=emoticonImageId(emoticonIndex);
						}
						else
						{
							emoticonIndex=twoLetterMatch;
							imageId=emoticonImageId(emoticonIndex);
						}
					}
					// The pending text is flushed first as its own entry, possibly empty, so text
					// and images keep their order.
					currentLine.entries.addElement(currentString.toString());
					currentString.delete(0,currentString.length());
					// An image that would overflow starts the next line, and that line's width
					// becomes the image's width.
					if(currentWidth+CanvasPainter.getImageWidthAt(imageId)>screenWidth)
					{
						currentLine=new TextLine(entry);
						lines.addElement(currentLine);

						currentLine.entries.addElement(new Integer(imageId));
						currentWidth=CanvasPainter.getImageWidthAt(imageId);
					}
					else
					{
						currentLine.entries.addElement(new Integer(imageId));
						currentWidth+=CanvasPainter.getImageWidthAt(imageId);
					}
					currentIndex+=fourLetters?4:(threeLetters?3:2);
				}
			}
			// A matched emoticon has already advanced currentIndex. Only unmatched characters are
			// appended and measured, one at a time.
			if(!(twoLetterMatch!=-1||threeLetterMatch!=-1||fourLetterMatch!=-1))
			{
				currentString.append(text[currentIndex]);

				currentWidth+=CanvasPainter.getCharWidth(MessageEntry.getFlags(),text[currentIndex]);
				if(currentWidth>screenWidth)
				{
					// break the line at the last space, or hard-break when there is none
					ignore=false;
					for(int n=currentString.length()-1;n>=0;n--)
					{
						if(currentString.charAt(n)==' ')
						{
							ignore=true;
							String stringPart=currentString.toString().substring(0,n);
							// The space at the break point is dropped. The text after it moves to
							// the new line and its width is measured again.
							currentString.delete(0,n+1);
							currentLine.entries.addElement(stringPart);
							currentWidth=CanvasPainter.getFontStringWidth(MessageEntry.getFlags(),currentString.toString());
							currentLine=new TextLine(entry);
							lines.addElement(currentLine);
							break;
						}
					}
					// With no space in the buffer, the whole buffer, including the character that
					// overflowed, ends the line, and the next line starts with an empty buffer.
					if(!(ignore))
					{
						String stringPart;
						stringPart=currentString.toString();
						currentString.delete(0,currentString.length());
						currentLine.entries.addElement(stringPart);
						currentWidth=CanvasPainter.getFontStringWidth(MessageEntry.getFlags(),currentString.toString());
						currentLine=new TextLine(entry);
						lines.addElement(currentLine);
					}
				}
				currentIndex++;
			}
		}
		// The first line always holds the nickname, so a one-line result always gets a final text
		// entry, even an empty one.
		if(currentLine.entries.size()>0||currentString.length()>0)
		{
			currentLine.entries.addElement(currentString.toString());
		}
		return lines;
	}

	/**
	 * Maps a group index from any set to an image id. Index 0 and any index above 6 give 2; for
	 * example, group 3 gives 14.
	 */
	public static int emoticonImageId(int emoticonIndex)
	{
		switch(emoticonIndex)
		{
			case 1:
				return 25;
			case 2:
				return 8;
			case 3:
				return 14;
			case 4:
				return 20;
			case 5:
				return 26;
			case 6:
				return 19;
			default:
				return 2;
		}
	}

	/**
	 * Returns the group's first spelling. An emoteIndex outside 0..6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String emoticonText(byte serviceType,int emoteIndex)
	{
		switch(serviceType)
		{
			case 3:
				return String.valueOf(emoticonSets[SET_PLAIN][emoteIndex][0]);
			case 4:
			case 5:
				return String.valueOf(emoticonSets[SET_SMALL][emoteIndex][0]);
			case 6:
				return String.valueOf(emoticonSets[SET_WIDE][emoteIndex][0]);
			case 7:
			case 8:
				return String.valueOf(emoticonSets[SET_MIXED][emoteIndex][0]);
			case 11:
				return String.valueOf(emoticonSets[SET_SYMBOLS][emoteIndex][0]);
			default:
				return String.valueOf(emoticonSets[SET_PLAIN][emoteIndex][0]);
		}
	}

	/**
	 * Gives the icon index for a service type, or -1 for a type with no icon; getIconId uses this
	 * value.
	 */
	public static int serviceIndexOf(byte serviceType)
	{
		switch(serviceType)
		{
			case 3:
				return 4;
			case 4:
				return 0;
			case 5:
				return 15;
			case 6:
				return 22;
			case 7:
				return 21;
			case 8:
				return 9;
			case 11:
				return 31;
			default:
				break;
		}
		return -1;
	}

	/**
	 * Returns -1 for a service type not listed here.
	 */
	public int getOnlineImageId()
	{
		switch(serviceType)
		{
			case 3:
				return 40;
			case 4:
				return 36;
			case 5:
				return 44;
			case 6:
				return 42;
			case 7:
				return 38;
			case 8:
				return 43;
			case 11:
				return 45;
			default:
				break;
		}
		return -1;
	}

	/**
	 * Covers the same service types as getOnlineImageId and also returns -1 for any other type.
	 */
	public int getOfflineImageId()
	{
		switch(serviceType)
		{
			case 3:
				return 50;
			case 4:
				return 46;
			case 5:
				return 54;
			case 6:
				return 52;
			case 7:
				return 48;
			case 8:
				return 53;
			case 11:
				return 55;
			default:
				break;
		}
		return -1;
	}

	/**
	 * With null info, an empty UserInfo is made for this account; otherwise the given info is
	 * pointed back at it.
	 */
	private Account(byte serviceType,UserInfo info,boolean local)
	{
		this.serviceType=serviceType;
		if(info==null)
		{
			info=new UserInfo("","",(byte)1,"",this);
		}
		else
		{
			info.account=this;
		}
		this.info=info;
		this.local=local;
		// With null info the name is empty, so the address is only the service digits, for example
		// "3".
		this.address=addressOf(serviceType,info);
	}

	/**
	 * Snapshot copy; it holds the shared table lock, so conversations can be changed while callers
	 * iterate.
	 */
	public Conversation[] getConversations()
	{
		Conversation[] list;
		synchronized(instances)
		{
			// A conversation list that was never created yields an empty array.
			list=new Conversation[conversations!=null?conversations.size():0];
			for(int a=0;conversations!=null&&a<conversations.size();a++)
			{
				list[a]=(Conversation)conversations.elementAt(a);
			}
		}
		return list;
	}

	public void addConversation(Conversation chat)
	{
		synchronized(instances)
		{
			if(conversations==null)
			{
				// The vector is created on the first add.
				conversations=new Vector();
			}
			conversations.addElement(chat);
		}
	}

	public void removeConversation(Conversation chat)
	{
		synchronized(instances)
		{
			Conversation conversation;
			for(int a=0;conversations!=null&&a<conversations.size();a++)
			{
				conversation=(Conversation)conversations.elementAt(a);
				// Removes only the first equal conversation.
				if(conversation.equals(chat))
				{
					conversations.removeElement(conversation);
					break;
				}
			}
		}
	}

	private void notifyChatsChanged(ContactEntry item)
	{
		synchronized(instances)
		{
			// Notifies while holding the shared lock, so a conversation's close runs inside that
			// lock.
			Conversation[] list=getConversations();
			// The loop walks a snapshot, so a close that changes the conversation vector does not
			// shift the indices being walked. The monitor is reentrant, so getConversations can
			// take it again here.
			for(int i=0;i<list.length;i++)
			{
				if(item==null||list[i].hasParticipant(item))
				{
					list[i].close();
				}
			}
		}
	}

	/**
	 * An existing chat keeps its identity and gets new type and label; the accounts panel is refreshed only
	 * for a new chat, and an existing one goes to AlertManager instead.
	 */
	public ContactEntry getOrCreateChat(byte type,String id,String display)
	{
		ContactEntry chatItem=null;
		boolean newChat=false;
		synchronized(instances)
		{
			chatItem=getChat(id);
			if(chatItem==null)
			{
				newChat=true;
				chatItem=new ContactEntry(type,id,display,this);
				// Chats are keyed by id.
				chats.put(id,chatItem);
			}
			else
			{
				chatItem.type=type;
				// The entry's name is set to the id, which is the key removeChat looks it up by.
				chatItem.name=id;
				chatItem.setLabel(display);
			}
		}
		// The panel and alert calls run after the lock has been released.
		if(newChat)
		{
			HomeScreen.getAccountsPanel().refreshCells(this,chatItem);
		}
		else
		{
			AlertManager.handleResult(this,chatItem);
		}
		return chatItem;
	}

	public void removeChat(ContactEntry chatEntry)
	{
		if(chatEntry==null)
		{
			return;
		}
		// Only a chat still registered here is notified and removed; afterwards its type is set to
		// 12 and its row in the accounts panel refreshed.
		if(chats.get(chatEntry.name)!=null)
		{
			notifyChatsChanged(chatEntry);
			chats.remove(chatEntry.name);
			chatEntry.type=12;
			HomeScreen.getAccountsPanel().refreshCells(this,chatEntry);
		}
	}

	public void removeChatById(String chatId)
	{
		// An unknown id gives null, which removeChat ignores.
		removeChat(getChat(chatId));
	}

	public ContactEntry getChat(String id)
	{
		return (ContactEntry)chats.get(id);
	}

	public ContactEntry[] getChats()
	{
		ContactEntry[] chatsArray;
		synchronized(instances)
		{
			// The array is sized and filled under the shared lock, the same way getAll does it.
			chatsArray=new ContactEntry[chats.size()];
			Enumeration en=chats.elements();
			int i=0;
			while(en.hasMoreElements())
			{
				chatsArray[i++]=(ContactEntry)en.nextElement();
			}
		}
		return chatsArray;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Status 1 and 2 keep chats. 0 clears them; any other value keeps them but sets each to type
	 * 1. Every status but 1 and 2 also disables and resets all conversations.
	 */
	public void setStatus(int newStatus)
	{
		// Setting the current status again does nothing, not even a panel refresh.
		if(this.status==newStatus)
		{
			return;
		}

		this.status=newStatus;
		if(newStatus!=2&&newStatus!=1)
		{
			synchronized(instances)
			{
				// Example: going from status 2 to 3 clears requestSent and invalidates each
				// conversation's messages, then marks each chat as type 1.
				for(int a=0;conversations!=null&&a<conversations.size();a++)
				{
					((Conversation)conversations.elementAt(a)).requestSent=false;
					((Conversation)conversations.elementAt(a)).invalidateMessages();
				}
			}
			if(newStatus==0)
			{
				chats.clear();
			}
			else
			{
				Enumeration en=chats.elements();
				while(en.hasMoreElements())
				{
					((ContactEntry)en.nextElement()).type=1;
				}
			}
		}
		else if(newStatus==2)
		{
			((ContactEntry)info).type=2;
			// Going to status 2 marks this account's own entry as type 2, then sends a chat invite
			// for each conversation.
			synchronized(instances)
			{
				for(int a=0;conversations!=null&&a<conversations.size();a++)
				{
					SyncManager.sendChatInvite((Conversation)conversations.elementAt(a));
				}
			}
		}

		// Every actual status change ends with a refresh of this account's row.
		HomeScreen.getAccountsPanel().refreshCells(this,null);
	}

	public boolean equals(Object item)
	{
		if(item==null)
		{
			return false;
		}
		if(item==this)
		{
			return true;
		}
		if(!(item instanceof Account))
		{
			return false;
		}
		// Compares the address text, so equal addresses built separately are equal.
		return address.equals(((Account)item).address);
	}

	public String getTitle()
	{
		// Null info gives a null title.
		return info==null?null:info.name;
	}

	public String getSubtitle()
	{
		// Statuses 0 and 3 read "offline" and 1 reads "connecting". Otherwise, an own-entry type
		// of 4 shows "away", 8 shows "busy", and any other type gives no subtitle.
		return status==0?"(offline)":
		status==3?"(offline)":
		status==1?"(connecting)":
		((ContactEntry)info).type==4?"(away)":
		((ContactEntry)info).type==8?"(busy)":
		null;
	}

	public int getIconId()
	{
		return serviceIndexOf(serviceType);
	}

	private int getSortRank()
	{
		// Example: type 6 sits at position 2 and ranks 2, while type 3 and any unlisted type both
		// rank 0.
		for(int a=0;a<ORDER.length;a++)
		{
			if(this.serviceType==ORDER[a])
			{
				return a;
			}
		}
		return 0;
	}

	public int compareTo(Object obj)
	{
		// Values wrapped by TreeNode are unwrapped first. Accounts order by rank and then by
		// title, so a type 3 account comes before a type 6 one whatever their titles. A String is
		// compared with the title, and any other value sorts after this account.
		Object value=TreeNode.unwrapValue(obj);
		if(this==value)
		{
			return 0;
		}
		int counter;
		if(value instanceof Account)
		{
			Account other=(Account)value;
			counter=getSortRank()-other.getSortRank();
			if(counter!=0)
			{
				return counter;
			}
			return StringUtils.compare(getTitle(),other.getTitle());
		}
		if(value instanceof String)
		{
			return StringUtils.compare(getTitle(),(String)value);
		}
		return -1;
	}

	public String toString()
	{
		String status=getSubtitle();
		// Gives, for example, "4bob:(away)", or just the address when there is no subtitle.
		return concat(address,status!=null?concat(":",status):"");
	}

	public int[] getPositions()
	{
		return null;
	}

	public int getCachedSize()
	{
		return cachedSize;
	}

	public void setCachedSize(int size)
	{
		cachedSize=size;
	}
}

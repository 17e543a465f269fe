/*
 * Keeps one chat thread for an account: its participants, its messages and the rendered text lines
 * tied to them, plus a static registry of open conversations keyed by the id's decimal string.
 * Conversations are made only through getOrCreate, which can draw a fresh id from a rolling
 * counter, registers the result and, through the constructor, attaches it to its account. Incoming
 * messages pass through upsertMessage, which fills numbering gaps with placeholder entries that a
 * later arrival with the same id fills in place. Outgoing messages and local notices are appended
 * with their own numbering. The static table is also the lock for several reads of the
 * per-conversation vectors, and close unhooks and empties a conversation, running by itself once
 * the last participant is removed.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Conversation
{
    /**
     * Registry key as a decimal string, so id 34 is stored under "34"; equals compares it together
     * with the account.
     */
    public byte                 id;
    /**
     * Copied from the shared argument by the constructor.
     */
    public boolean              keepAlive;
    public Account              account;
    /**
     * Not set by the constructor; getOrCreate assigns it right after building the object.
     */
    public boolean              shared;
    public boolean              muted;
    public boolean              requestSent;

    /**
     * Each TextLine names its owning message, and removeLines uses that to drop all the lines of
     * one message.
     */
    private Vector              lines         = new Vector();
    /**
     * In arrival order: remote messages with placeholders for skipped ids, outgoing messages and
     * local notices.
     */
    private Vector              messages      = new Vector(10, 5);
    private Vector              participants  = new Vector(10, 2);
    /**
     * Counter for outgoing ids; it is 0 until the first addOutgoingMessage returns 1.
     */
    private int                 lastMessageId = 0;
    /**
     * Maps a sender name to a 1-based Integer slot that becomes the style byte of that sender's
     * messages; senderCount is the last slot handed out.
     */
    private Hashtable           senderIndex   = new Hashtable();
    private int                 senderCount;
    private boolean             closed;
    /**
     * The remote id expected next; it starts at 1 and invalidateMessages sets it back to 1.
     */
    private int                 nextMessageIndex = 1;

    /**
     * Last id given to a non-shared conversation; getOrCreate increments it before use, so the ids
     * handed out run from 34 to 64.
     */
    private static byte         idCounter     = 33;
    /**
     * Open conversations keyed by decimal id; several methods also synchronize on this table.
     */
    private static Hashtable    conversations = new Hashtable();

    /**
     * Only id -1 with shared false draws a new id; any other id, including -1 for a shared
     * conversation, is used as given. An existing conversation under that key is returned
     * unchanged, keeping its own account and shared flag.
     */
    public static Conversation getOrCreate( Account account, byte id, boolean shared )
    {
        if ( id == -1 && !shared )
        {
            // Wraps around: a counter at 63 becomes 64 and is used; at 64 it resets to 33 and the
            // increment yields 34, so 33 is never handed out.
            if ( idCounter >= 64 )
            {
                idCounter = 33;
            }

            idCounter++;
            id = idCounter;
        }

        String key = id + "";

        Conversation conversation = findByKey( key );

        if ( conversation == null )
        {
            // The account must not be null, because the constructor registers the new conversation
            // with it.
            conversation = new Conversation( account, id, shared );
            conversation.shared = shared;
            // Every instance is registered here, since the private constructor is called only from
            // this method.
            conversations.put( key, conversation );
        }

        return conversation;
    }

    public static Conversation findById( byte id )
    {
        return findByKey( id + "" );
    }

    public static Conversation findByKey( String id )
    {
        return (Conversation) conversations.get( id );
    }

    /**
     * A match needs the very same Account instance (==, not equals) and exactly one participant
     * equal to contact; when several match, whichever the table enumerates first wins.
     */
    public static Conversation findOneToOne( Account account, ContactEntry contact )
    {
        synchronized ( conversations )
        {
            for ( Enumeration e = conversations.elements(); e.hasMoreElements(); )
            {
                Conversation conversation = (Conversation) e.nextElement();
                if ( conversation.account == account && conversation.participants.size() == 1 && conversation.hasParticipant( contact ) )
                {
                    return conversation;
                }
            }
        }

        return null;
    }

    private static void removeFromRegistry( Conversation conversation )
    {
        conversations.remove( conversation.id + "" );
    }

    private Conversation( Account account, byte chatId, boolean shared )
    {
        this.id = chatId;
        this.keepAlive = shared;
        this.account = account;
        this.account.addConversation( this );
    }

    public int getLineCount()
    {
        return lines.size();
    }

    /**
     * An index out of range gives null instead of throwing.
     */
    public TextLine getLine( int index )
    {
        synchronized ( conversations )
        {
            if ( index >= 0 && index < lines.size() )
            {
                return (TextLine) lines.elementAt( index );
            }
            return null;
        }
    }

    /**
     * There is no bounds check: Vector.insertElementAt throws for an index outside 0 to size.
     */
    public void insertLine( TextLine line, int index )
    {
        lines.insertElementAt( line, index );
    }

    /**
     * Removes the lines of one message and returns the index of the first, or the line count when
     * it had none.
     */
    public int removeLines( MessageEntry message )
    {
        int first = lines.size();
        // Walking from the end keeps the indexes not yet visited valid after each removal and
        // leaves first at the lowest removed index. Owners [A, B, B, C] with B removed drop index
        // 2, then 1, and return 1.
        for ( int i = lines.size() - 1; i >= 0; i-- )
        {
            if ( ( (TextLine) lines.elementAt( i ) ).owner == message )
            {
                lines.removeElementAt( i );
                first = i;
            }
        }
        return first;
    }

    public int getMessageCount()
    {
        return messages.size();
    }

    public MessageEntry getMessage( int index )
    {
        synchronized ( conversations )
        {
            if ( index >= 0 && index < messages.size() )
            {
                return (MessageEntry) messages.elementAt( index );
            }
            return null;
        }
    }

    public int getParticipantCount()
    {
        return participants.size();
    }

    public ContactEntry getParticipant( int index )
    {
        synchronized ( conversations )
        {
            if ( index >= 0 && index < participants.size() )
            {
                return (ContactEntry) participants.elementAt( index );
            }
            return null;
        }
    }

    /**
     * Compares with equals, the same test addParticipant uses to reject duplicates.
     */
    public boolean hasParticipant( ContactEntry user )
    {
        synchronized ( conversations )
        {
            for ( int i = 0; participants != null && i < participants.size(); i++ )
            {
                if ( participants.elementAt( i ).equals( user ) )
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fills gaps in the remote numbering with placeholders. With nextMessageIndex 3 and messageId 6,
     * placeholders 3, 4 and 5 are added, then the message, and the next index becomes 7. A lower
     * messageId adds no placeholders and moves the next index back.
     */
    private void appendMessage( MessageEntry incoming )
    {
        for ( int i = nextMessageIndex; i < incoming.messageId; i++ )
        {
            addPlaceholderMessage( i );
        }
        messages.addElement( incoming );
        nextMessageIndex = incoming.messageId + 1;
    }

    /**
     * Local notice with messageId -1 and state 3. It is encoded in the platform default charset, and
     * the timestamp keeps only the low 32 bits of the clock.
     */
    public void addTextMessage( String text )
    {
        MessageEntry entry =
                new MessageEntry( -1, (int) System.currentTimeMillis(), "text/html", null, (byte) 3, (byte) 10, this );

        messages.addElement( entry );
        entry.setTextBytes( text.getBytes() );
    }

    private void addPlaceholderMessage( int index )
    {
        MessageEntry entry =
                new MessageEntry( index, (int) System.currentTimeMillis(), "text/html", null, (byte) 2,
                        (byte) 10, this );

        messages.addElement( entry );
        entry.setTextBytes( Messages.getMessage( 3049 ).getBytes() );
    }

    /**
     * More than one participant gives a fixed text, exactly one gives that contact's label, and
     * none gives a marker string.
     */
    public String getTitle()
    {
        synchronized ( conversations )
        {
            if ( participants.size() > 1 )
            {
                return "Multiparty chat";
            }
            else if ( participants.size() > 0 )
            {
                return ( (ContactEntry) participants.firstElement() ).resolveLabel();
            }
            return "[no participants]";
        }
    }

    /**
     * Matches by resolveLabel rather than by equals, and removes only the first match.
     */
    public void removeParticipant( String name )
    {
        if ( name == null )
        {
            return;
        }

        synchronized ( conversations )
        {
            for ( int i = 0; i < participants.size(); i++ )
            {
                ContactEntry user = ( (ContactEntry) participants.elementAt( i ) );
                if ( name.equals( user.resolveLabel() ) )
                {
                    participants.removeElement( user );
                    break;
                }
            }
        }

        // This check runs even when no name matched, so the call closes an already empty
        // conversation; only a null name returns before reaching it.
        if ( participants.size() == 0 )
        {
            close();
        }
    }

    /**
     * A contact already present (by equals) makes the method return early, so handleResult runs
     * only for a newly added one; user must not be null.
     */
    public void addParticipant( ContactEntry user )
    {
        synchronized ( conversations )
        {
            for ( int i = 0; i < participants.size(); i++ )
            {
                if ( user.equals( participants.elementAt( i ) ) )
                {
                    return;
                }
            }

            participants.addElement( user );
        }

        AlertManager.handleResult( account, user );
    }

    /**
     * Only an unread entry with the same remote id in state 1 or 2 can match. A state-2
     * placeholder is filled in place and becomes state 1 without touching the numbering. An
     * existing state-1 entry makes the call do nothing. Otherwise a new state-1 entry gets its
     * text first and is then appended through appendMessage.
     */
    public void upsertMessage( int remoteId, String label, ContactEntry sender, int stateCode, boolean isEditable, int timestamp, byte[] body )
    {
        MessageEntry entry = findMessage( remoteId, new byte[] { 1, 2 } );
        // sender must not be null. The first distinct name gets slot 1 and the next one 2, and a
        // slot is taken even when the call then returns with no change.
        Integer senderSlot = (Integer) senderIndex.get( sender.name );

        if ( senderSlot == null )
        {
            senderCount += 1;
            senderSlot = new Integer( senderCount );
            senderIndex.put( sender.name, senderSlot );
        }

        boolean isNew = false;

        if ( entry == null )
        {
            entry = new MessageEntry( remoteId, timestamp, label, sender, (byte) 1, (byte) senderSlot.intValue(), this );
            isNew = true;
        }
        else if ( entry.state == 2 )
        {
            entry.sender = sender;
            entry.setStyle( (byte) senderSlot.intValue() );
            entry.label = label;
            entry.state = 1;
        }
        else
        {
            return;
        }

        entry.setTextBytes( body );

        if ( isNew )
        {
            appendMessage( entry );
        }
    }

    /**
     * Scans from the newest entry, so the latest of several candidates wins; entries flagged
     * isRead never match, which is how invalidateMessages retires old ones.
     */
    private MessageEntry findMessage( int id, byte[] allowedStates )
    {
        for ( int i = messages.size() - 1; i >= 0; i-- )
        {
            MessageEntry entry = (MessageEntry) messages.elementAt( i );
            if ( !entry.isRead && entry.messageId == id && containsValue( entry.state, allowedStates ) )
            {
                return entry;
            }
        }

        return null;
    }

    /**
     * A null array matches nothing.
     */
    private boolean containsValue( byte value, byte[] allowed )
    {
        for ( int i = 0; allowed != null && i < allowed.length; i++ )
        {
            if ( value == allowed[i] )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids count up from 1 to 0x7FFF (32767); the call after that resets the counter to 1 and
     * increments it, giving 2. Outgoing entries bypass appendMessage, so the remote numbering and
     * its placeholders are unaffected.
     */
    public int addOutgoingMessage( ContactEntry recipient, String text, String label )
    {
        if ( lastMessageId >= 0x7FFF )
        {
            lastMessageId = 1;
        }

        lastMessageId++;

        MessageEntry entry =
                new MessageEntry( lastMessageId, (int) System.currentTimeMillis(), label, recipient, (byte) 0, (byte) 0, this );

        messages.addElement( entry );
        try
        {
            // Encoded as UTF-8 here, unlike addTextMessage, which uses the platform default.
            entry.setTextBytes( text.getBytes( "UTF-8" ) );
        }
        catch ( UnsupportedEncodingException ignored )
        {
        }

        return lastMessageId;
    }

    /**
     * Entries stay in the list but are flagged read so findMessage skips them. With the index back
     * at 1, the next incoming id 5 would add placeholders 1 to 4 before it.
     */
    public void invalidateMessages()
    {
        for ( int i = 0; i < messages.size(); i++ )
        {
            ( (MessageEntry) messages.elementAt( i ) ).isRead = true;
        }
        nextMessageIndex = 1;
    }

    /**
     * Idempotent. The unregister calls run before account is nulled because removeConversation needs
     * it.
     */
    public void close()
    {
        if ( closed )
        {
            return;
        }

        closed = true;

        AlertManager.removeThread( this );
        account.removeConversation( this );
        // Once it is out of the registry, a later getOrCreate with this id builds a new
        // conversation instead of returning this one.
        removeFromRegistry( this );

        participants.removeAllElements();
        messages.removeAllElements();
        lines.removeAllElements();

        // From here on equals treats the conversation as one without an account, matching only
        // others that also have none.
        account = null;
    }

    /**
     * Returns the index of the first message whose isHighlighted is false, or -1 when the list is
     * empty or every message is highlighted.
     */
    public int getFirstPendingIndex()
    {
        for ( int i = 0; messages != null && i < messages.size(); i++ )
        {
            if ( !( (MessageEntry) messages.elementAt( i ) ).isHighlighted )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Equal when the ids match and the accounts are equal or both null.
     */
    public boolean equals( Object other )
    {
        if ( !( other instanceof Conversation ) )
        {
            return false;
        }

        if ( other == this )
        {
            return true;
        }

        Conversation conversation = (Conversation) other;

        if ( id != conversation.id )
        {
            return false;
        }

        if ( account == null && conversation.account == null )
        {
            return true;
        }
        else if ( account != null && conversation.account != null )
        {
            return account.equals( conversation.account );
        }
        else
        {
            return false;
        }
    }
}

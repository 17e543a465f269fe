// Stand-in for the program's server, which can't be had: it plays every instant-messaging service
// itself. An IM account is an address (and password, when the client sends one) on a service
// number, created at its first log-in; buddies are other such addresses; presence follows their
// log-ins; chats are relayed between the accounts' owners under each client's own chat ids.
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ImService {
    private static final int ONLINE = 2;
    private static final int OFFLINE = 1;
    private static final int REMOVED = 12;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<User, Map<Integer, Chat>> chats = new HashMap<User, Map<Integer, Chat>>();

    void handle(Session s, Record r) {
        User u = s.user;
        switch (r.code) {
            case 105: {
                int service = r.u8();
                String address = r.str();
                r.u8();
                login(u, service, address, r.more() ? r.str() : null);
                break;
            }
            case 106:
            case 108: {
                Account a = owned(u, r.u8(), r.str());
                if (a != null) {
                    logout(a);
                }
                break;
            }
            case 111: {
                int service = r.u8();
                Account a = owned(u, service, r.str());
                String buddy = r.str();
                if (a != null) {
                    buddy(a, service, buddy, r.u8() == 1);
                }
                break;
            }
            case 117: {
                int chatId = r.u8();
                r.u16();
                String label = r.str();
                String text = r.str();
                message(u, chatId, label, text);
                break;
            }
            case 118:
                leave(u, r.u8());
                break;
            case 119: {
                int chatId = r.u8();
                int service = r.u8();
                Account a = owned(u, service, r.str());
                if (a != null) {
                    invite(u, a, chatId, r.strs());
                }
                break;
            }
            default:
                break;
        }
    }

    private static String key(int service, String address) {
        return service + ":" + address.toLowerCase();
    }

    private Account owned(User u, int service, String address) {
        Account a = accounts.get(key(service, address));
        return a != null && a.owner == u ? a : null;
    }

    /** The address as its account spells it, or as given when no such account exists. */
    private String spelled(int service, String address) {
        Account a = accounts.get(key(service, address));
        return a == null ? address : a.address;
    }

    private int presenceOf(int service, String address) {
        Account a = accounts.get(key(service, address));
        return a != null && a.owner != null ? ONLINE : OFFLINE;
    }

    /** An 8 for the account with one entry (count 1, last block, mode 2). */
    private static Packet update(Account a) {
        return new Packet(8).tagged(a.address, a.service, a.address).u8(12).u8((1 << 1) | 1).u8(2);
    }

    private static Packet entry(Packet p, int service, int action, String address) {
        return p.u8(service).u8(action).s8(address, false).s8(address, true);
    }

    /** Codes 105 → 8: the account is logged in for this user (34 to an earlier owner) and gets its buddy list. */
    private void login(User u, int service, String address, String password) {
        Account a = accounts.get(key(service, address));
        if (a == null) {
            a = new Account(service, address, password);
            accounts.put(key(service, address), a);
        } else if (password != null && a.password != null && !password.equals(a.password)) {
            u.session.send(new Packet(16).u8(13).s8(address, true).u8(52).s8(Packet.tag(address, service, address), false));
            return;
        }
        if (a.password == null) {
            a.password = password;
        }
        if (a.owner != null && a.owner != u) {
            User previous = a.owner;
            leaveChats(a);
            if (previous.online()) {
                previous.session.send(new Packet(34).tagged(a.address, service, a.address));
            }
        }
        a.address = address;
        a.owner = u;
        Packet p = new Packet(8).tagged(address, service, address).u8(12).u8((a.buddies.size() << 1) | 1).u8(1);
        for (String b : a.buddies.values()) {
            entry(p, service, presenceOf(service, b), spelled(service, b));
        }
        u.session.send(p);
        announce(a, ONLINE);
    }

    /** Tells the owners of accounts that list this one as a buddy about its presence (8). */
    private void announce(Account a, int presence) {
        for (Account w : accounts.values()) {
            if (w.owner != null && w.owner.online() && w.buddies.containsKey(key(a.service, a.address))) {
                w.owner.session.send(entry(update(w), a.service, presence, a.address));
            }
        }
    }

    private void logout(Account a) {
        leaveChats(a);
        a.owner = null;
        announce(a, OFFLINE);
    }

    void logoutAll(User u) {
        for (Account a : new ArrayList<Account>(accounts.values())) {
            if (a.owner == u) {
                logout(a);
            }
        }
    }

    /** Code 111 → 8: one buddy added (with its presence) or removed (action 12). */
    private void buddy(Account a, int service, String buddy, boolean add) {
        if (add) {
            a.buddies.put(key(service, buddy), buddy);
        } else {
            a.buddies.remove(key(service, buddy));
        }
        a.owner.session.send(entry(update(a), service, add ? presenceOf(service, buddy) : REMOVED, spelled(service, buddy)));
    }

    private Map<Integer, Chat> chatsOf(User u) {
        Map<Integer, Chat> m = chats.get(u);
        if (m == null) {
            m = new HashMap<Integer, Chat>();
            chats.put(u, m);
        }
        return m;
    }

    /** Code 119: each online invitee gets the chat (23) under a chat id of its own; others in the chat see the join (24). */
    private void invite(User u, Account a, int chatId, String[] addresses) {
        Chat chat = chatsOf(u).get(chatId);
        if (chat == null) {
            chat = new Chat();
            chat.add(new Member(u, a, chatId));
        }
        Member inviter = chat.member(a);
        for (String address : addresses) {
            Account b = accounts.get(key(a.service, address));
            if (b == null || b.owner == null) {
                u.session.send(new Packet(25).u8(17).u8(chatId).u8(21).s8(address, true));
                continue;
            }
            if (chat.member(b) != null) {
                continue;
            }
            Member m = new Member(b.owner, b, freeId(b.owner));
            Packet p = new Packet(23).u8(17).u8(m.chatId).tagged(b.address, b.service, b.address)
                    .tagged(a.address, a.service, a.address);
            for (Member o : chat.members) {
                if (o != inviter) {
                    p.tagged(o.account.address, o.account.service, o.account.address);
                    o.send(new Packet(24).u8(17).u8(o.chatId).u8(21).s8(b.address, true));
                }
            }
            chat.add(m);
            m.send(p);
        }
        if (chat.members.size() == 1) {
            chatsOf(u).remove(chatId);
        }
    }

    /** A chat id that this user's client does not use: its own chats take 34 to 64. */
    private int freeId(User u) {
        Map<Integer, Chat> m = chatsOf(u);
        for (int id = 65; id < 128; id++) {
            if (!m.containsKey(id)) {
                return id;
            }
        }
        return 1;
    }

    /** Code 117 → 26 to every other participant, under its own chat id and message counter. */
    private void message(User u, int chatId, String label, String text) {
        Chat chat = chatsOf(u).get(chatId);
        if (chat == null || text.length() == 0) {
            return;
        }
        Member from = chat.member(u, chatId);
        if (from == null) {
            return;
        }
        byte[] body = Packet.bytes(text, true);
        for (Member m : chat.members) {
            if (m != from) {
                int id = m.nextMessageId();
                m.send(new Packet(26).u8(17).u8(m.chatId).u8(18).u8(id >> 8).u8(id).u8(19).s8(label.length() == 0 ? "text/plain" : label, false)
                        .tagged(from.account.address, from.account.service, from.account.address)
                        .u8(20).i32(1).u8(0).i16(body.length).raw(body).u8(0).i32((int) (System.currentTimeMillis() / 1000L)));
            }
        }
    }

    /** Code 118: the participant leaves; the others see it (25); a chat left with one participant ends. */
    private void leave(User u, int chatId) {
        Chat chat = chatsOf(u).get(chatId);
        if (chat != null) {
            leave(chat, chat.member(u, chatId));
        }
    }

    private void leave(Chat chat, Member gone) {
        chat.members.remove(gone);
        chatsOf(gone.user).remove(gone.chatId);
        for (Member m : chat.members) {
            m.send(new Packet(25).u8(17).u8(m.chatId).u8(21).s8(gone.account.address, true));
        }
        if (chat.members.size() == 1) {
            Member last = chat.members.remove(0);
            chatsOf(last.user).remove(last.chatId);
        }
    }

    private void leaveChats(Account a) {
        for (Map<Integer, Chat> m : new ArrayList<Map<Integer, Chat>>(chats.values())) {
            for (Chat chat : new ArrayList<Chat>(m.values())) {
                Member gone = chat.member(a);
                if (gone != null) {
                    leave(chat, gone);
                }
            }
        }
    }

    private static final class Account {
        final int service;
        String address;
        String password;
        User owner;
        final Map<String, String> buddies = new LinkedHashMap<String, String>();

        Account(int service, String address, String password) {
            this.service = service;
            this.address = address;
            this.password = password;
        }
    }

    private final class Chat {
        final List<Member> members = new ArrayList<Member>();

        void add(Member m) {
            members.add(m);
            chatsOf(m.user).put(m.chatId, this);
        }

        Member member(Account a) {
            for (Member m : members) {
                if (m.account == a) {
                    return m;
                }
            }
            return null;
        }

        Member member(User u, int chatId) {
            for (Member m : members) {
                if (m.user == u && m.chatId == chatId) {
                    return m;
                }
            }
            return null;
        }
    }

    private static final class Member {
        final User user;
        final Account account;
        final int chatId;
        private int lastMessage;

        Member(User user, Account account, int chatId) {
            this.user = user;
            this.account = account;
            this.chatId = chatId;
        }

        /** Ids whose low byte stays below 0x80, since the client joins the two bytes without masking the low one. */
        int nextMessageId() {
            do {
                lastMessage++;
            } while ((lastMessage & 0x80) != 0 || (lastMessage & 0xFF) == 0);
            return lastMessage;
        }

        void send(Packet p) {
            if (user.online()) {
                user.session.send(p);
            }
        }
    }
}

// Stand-in for the program's server, which can't be had: answers the member side of the client's
// records (session key, login, contact sync, number matching, profile pairs, inbox, calls) from
// what the clients sent and what the Directory stores. IM records go to ImService.
package stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Protocol {
    private final Directory dir;
    private int calls;

    Protocol(Directory dir) {
        this.dir = dir;
    }

    void handle(Session s, Record r) {
        User u = s.user;
        switch (r.code) {
            case 101:
                if (u.key == null) {
                    u.key = Packet.bytes(Crypto.randomText(32), false);
                }
                s.send(new Packet(3).u8(1).raw(u.key));
                break;
            case 102:
                login(s, r);
                break;
            case 103: {
                r.u8();
                int mode = r.u8();
                int since = r.i32();
                if (mode == 1 || mode == 3) {
                    contactList(s, mode, since);
                }
                break;
            }
            case 104:
                pair(s, r.str(), r.str());
                break;
            case 109:
                upload(s, r);
                break;
            case 110:
                numbers(s, r);
                break;
            case 112:
                call(s, r.u8(), r.str(), r.u8());
                break;
            case 113:
                text(s, r.str(), r.str());
                break;
            case 114: {
                int mode = r.u8();
                String[] ids = r.strs();
                if (mode == 2) {
                    deleteItems(u, ids);
                } else if (ids.length > 0) {
                    details(s, ids[0]);
                }
                break;
            }
            case 115: {
                int since = r.i32();
                inbox(s, since, r.i32());
                break;
            }
            case 116:
                fullItem(s, r.str());
                break;
            case 55:
            case 60:
                invite(s, r.str(), r.strs(), r.str());
                break;
            default:
                dir.im.handle(s, r);
        }
    }

    /** Code 102 → 5 (login accepted, version, and an update note when the client's version is older), then the profile pairs (22), empty where none is stored. */
    private void login(Session s, Record r) {
        User u = s.user;
        String client = r.str();
        if (r.sessionKey != null) {
            u.key = r.sessionKey;
        }
        String service = newer(dir.version, client.substring(client.lastIndexOf('-') + 1)) ? dir.version + ":" + dir.version : "";
        s.send(new Packet(5).u8(6).s8(dir.version, false)
                .u8(13).u8(1).u8(1).u8(1).i32((int) (System.currentTimeMillis() / 1000L)).s8(service, true)
                .u8(4).u8(8).u8(63).u8(1));
        for (String key : new String[] {"displayname", "firstname", "lastname", "tagline", "location"}) {
            s.send(pair(key, value(u, key)));
        }
        s.send(pair("get_balance_result", (u.balanceCents / 100) + "." + (u.balanceCents % 100 < 10 ? "0" : "") + (u.balanceCents % 100) + "00"));
        presence(u);
    }

    /** True when dotted version a is above b, e.g. 1.0.10 above 1.0.9. */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(i < x.length ? x[i] : "") - number(i < y.length ? y[i] : "");
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static int number(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    private static Packet pair(String key, String value) {
        return new Packet(22).u8(16).s8(key, false).s8(value, true);
    }

    private static Packet contactHeader(User u, int count, boolean last, int mode) {
        return new Packet(8).tagged(u.displayName(), 1, u.id).u8(12).u8((count << 1) | (last ? 1 : 0)).u8(mode);
    }

    /** Code 103 → 8: the uploaded contacts (mode 1 all, mode 3 those changed since the given level), 20 per block. */
    private void contactList(Session s, int mode, int since) {
        User u = s.user;
        List<User.Contact> list = new ArrayList<User.Contact>();
        for (User.Contact c : u.contacts.values()) {
            if (mode == 1 ? !c.deleted : c.level >= since) {
                list.add(c);
            }
        }
        int i = 0;
        do {
            int n = Math.min(20, list.size() - i);
            Packet p = contactHeader(u, n, i + n == list.size(), mode);
            for (int k = i; k < i + n; k++) {
                User.Contact c = list.get(k);
                User member = dir.user(c.id);
                p.u8(member != null ? 1 : 9).u8(c.deleted ? 12 : member != null && member.online() ? 2 : 0)
                        .s8(c.id, false).s8(c.title, true).s8(c.first, true).s8(c.last, true)
                        .s8(c.host, false).s8(c.realm, false).s8(c.note, false).i32(c.level);
            }
            s.send(p);
            i += n;
        } while (i < list.size());
    }

    /** Tells every online user who has this one among their contacts whether it is online (8, mode 4). */
    void presence(User who) {
        for (User v : dir.users.values()) {
            User.Contact c = v.contacts.get(who.id);
            if (v != who && v.online() && c != null && !c.deleted) {
                v.session.send(contactHeader(v, 1, true, 4).s8(who.id, false).u8(who.online() ? 2 : 0));
            }
        }
    }

    /** Code 104: set_* keys are profile pairs; "<p>_service" = false signs the session out. */
    private void pair(Session s, String key, String value) {
        if (key.startsWith("set_")) {
            s.user.profile.put(key.substring(4), value);
        } else if (key.endsWith("_service") && "false".equals(value)) {
            dir.close(s);
        }
    }

    /** Code 109: contacts added (1), updated (5) or deleted (2); members among them get their presence (8, mode 5). */
    private void upload(Session s, Record r) {
        User u = s.user;
        int direction = r.u8();
        r.u8();
        int n = r.u16();
        int now = (int) (System.currentTimeMillis() / 1000L);
        List<String> members = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            r.u8();
            r.u8();
            User.Contact c = new User.Contact();
            c.id = r.str();
            c.title = r.str();
            c.first = r.str();
            c.last = r.str();
            c.host = r.str();
            c.realm = r.str();
            c.note = r.str();
            r.i32();
            c.level = now;
            c.deleted = direction == 2;
            u.contacts.put(c.id, c);
            if (!c.deleted && dir.user(c.id) != null) {
                members.add(c.id);
            }
        }
        if (members.size() > 0) {
            Packet p = contactHeader(u, members.size(), true, 5);
            for (String id : members) {
                p.s8(id, false).u8(dir.user(id).online() ? 2 : 0);
            }
            s.send(p);
        }
    }

    /** Code 110: numbers matched against registered users; one 58 once every packet up to the last has come. */
    private void numbers(Session s, Record r) {
        User u = s.user;
        int packet = r.u16();
        boolean last = r.u8() != 0;
        for (String number : r.strs()) {
            User m = dir.userByNumber(number);
            if (m != null && m != u) {
                u.matches.add(new String[] {number, m.id});
            } else if (m == null) {
                u.askedNumbers.add(Directory.digits(number));
            }
        }
        u.matchPackets++;
        if (last) {
            u.matchTotal = packet;
        }
        if (u.matchTotal > 0 && u.matchPackets >= u.matchTotal) {
            Packet p = new Packet(58).u8(65).i16(1).u8(1);
            for (String[] m : u.matches) {
                p.u8(7).s8(m[0], false).u8(14).s8(m[1], false);
            }
            s.send(p);
            u.matches.clear();
            u.matchPackets = 0;
            u.matchTotal = 0;
        }
    }

    /** Code 112: a call to a member id (14) or number (7) is answered with the number to dial (54). Session 3 sends the caller's contact instead. */
    private void call(Session s, int session, String target, int type) {
        User to = type == 14 ? dir.user(target) : dir.userByNumber(target);
        if (session == 3) {
            if (to != null) {
                deliver(to, request(s.user, s.user.displayName(), ""));
            }
            return;
        }
        String number = type == 14 ? (to == null ? null : to.msisdn) : target;
        if (number == null) {
            s.send(new Packet(16).u8(21).s8(target, true));
            return;
        }
        s.send(new Packet(54).u8(14).s8(String.valueOf(++calls), false).u8(7).s8(number, false));
    }

    /** Code 113: a text to a member id or a number lands in that user's inbox. */
    private void text(Session s, String to, String text) {
        User r = dir.user(to);
        if (r == null) {
            r = dir.userByNumber(to);
        }
        if (r == null) {
            s.send(new Packet(16).u8(18).s8(to, true));
            return;
        }
        User.Item item = item(s.user, s.user.displayName(), text);
        deliver(r, item);
    }

    /** Codes 55/60: an invitation to each number or member id; registered ones get a contact request. */
    private void invite(Session s, String myName, String[] ids, String message) {
        for (String id : ids) {
            User r = dir.user(id);
            if (r == null) {
                r = dir.userByNumber(id);
            }
            if (r == null) {
                s.user.askedNumbers.add(Directory.digits(id));
            } else if (r != s.user) {
                deliver(r, request(s.user, myName.length() > 0 ? myName : s.user.displayName(), message));
            }
        }
    }

    /** A new member's number notice for everyone who asked about or invited that number. */
    void joined(User member) {
        for (User v : dir.users.values()) {
            if (v != member && v.askedNumbers.remove(Directory.digits(member.msisdn))) {
                User.Item item = item(member, member.id, member.displayName());
                item.number = member.msisdn;
                deliver(v, item);
            }
        }
    }

    private User.Item item(User from, String name, String text) {
        User.Item item = new User.Item();
        item.key = Crypto.randomText(24);
        item.senderId = from.id;
        item.senderName = name;
        item.text = text;
        item.time = dir.uniqueTime();
        return item;
    }

    private User.Item request(User from, String name, String text) {
        User.Item item = item(from, name, text);
        item.requester = from.id;
        return item;
    }

    private void deliver(User to, User.Item item) {
        to.inbox.add(item);
        if (to.online()) {
            List<User.Item> one = new ArrayList<User.Item>();
            one.add(item);
            to.session.send(headers(one));
        }
    }

    /** Code 43: headers; keys of 24 characters keep every item at 32 bytes or more. */
    private static Packet headers(List<User.Item> items) {
        Packet p = new Packet(43).u8(34).i32(items.size());
        for (User.Item it : items) {
            p.u8(32).s8(it.key, false).u8(38).s16(it.text).u8(36).i32(it.time).u8(37).s8(it.senderName, true).u8(47).u8(0);
            body(p, it);
        }
        return p;
    }

    private static void body(Packet p, User.Item it) {
        if (it.requester != null) {
            p.tagged(it.senderName, 1, it.requester);
        } else if (it.number != null) {
            p.u8(7).s8(it.number, false).u8(52).u8(0);
        }
    }

    /** Code 115: the items newer than the client's latest time, at most count of them (43). */
    private void inbox(Session s, int since, int count) {
        List<User.Item> list = new ArrayList<User.Item>();
        for (User.Item it : s.user.inbox) {
            if (it.time > since && list.size() < count) {
                list.add(it);
            }
        }
        if (list.size() > 0) {
            s.send(headers(list));
        }
    }

    /** Code 116 → 42: one full item. */
    private void fullItem(Session s, String key) {
        for (User.Item it : s.user.inbox) {
            if (it.key.equals(key)) {
                Packet p = new Packet(42).u8(32).s8(it.key, false).u8(26).s16(it.senderId).u8(37).s16(it.senderName)
                        .u8(38).s16(it.text).u8(45).s16("").u8(36).i32(it.time);
                body(p, it);
                s.send(p);
            }
        }
    }

    /** Code 114 mode 2: the read items are deleted on the server. */
    private static void deleteItems(User u, String[] keys) {
        for (Iterator<User.Item> i = u.inbox.iterator(); i.hasNext();) {
            String key = i.next().key;
            for (String k : keys) {
                if (k.equals(key)) {
                    i.remove();
                    break;
                }
            }
        }
    }

    /** Code 114 mode 1 → 51: a member's display name, tagline and location. */
    private void details(Session s, String id) {
        User m = dir.user(id);
        s.send(new Packet(51).u8(26).s16(id).u8(37).s16(m == null ? "" : m.displayName())
                .u8(45).s16(m == null ? "" : value(m, "tagline")).u8(46).s16(m == null ? "" : value(m, "location")));
    }

    private static String value(User u, String key) {
        String v = u.profile.get(key);
        return v == null ? "" : v;
    }
}

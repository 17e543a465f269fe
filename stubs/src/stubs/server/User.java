// Stand-in for the program's server, which can't be had: one registered user as the server keeps
// it in memory (account, profile pairs, uploaded contacts, inbox, numbers it asked about).
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class User {
    final String id;
    final String password;
    final String email;
    final String msisdn;
    byte[] key;
    String challenge;
    Session session;
    int balanceCents;
    final Map<String, String> profile = new HashMap<String, String>();
    final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
    final List<Item> inbox = new ArrayList<Item>();
    final Set<String> askedNumbers = new HashSet<String>();
    final List<String[]> matches = new ArrayList<String[]>();
    int matchPackets;
    int matchTotal;

    User(String id, String password, String email, String msisdn) {
        this.id = id;
        this.password = password;
        this.email = email;
        this.msisdn = msisdn;
    }

    String displayName() {
        String n = profile.get("displayname");
        return n == null || n.length() == 0 ? id : n;
    }

    boolean online() {
        return session != null;
    }

    /** A phone-book entry the client uploaded (code 109); level is the server time of its last change. */
    static final class Contact {
        String id;
        String title;
        String first;
        String last;
        String host;
        String realm;
        String note;
        int level;
        boolean deleted;
    }

    /** One inbox entry: a text, an add-contact request (requester set) or a number notice (number set). */
    static final class Item {
        String key;
        String senderId;
        String senderName;
        String text;
        int time;
        String requester;
        String number;
    }
}

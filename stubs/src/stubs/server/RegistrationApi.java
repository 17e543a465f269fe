// Stand-in for the program's server, which can't be had: the registration web API under the
// SignUpURL base: api/countries, api/countries/{id}/cities, api/users/{user}/exists,
// api/users/{user}/assert_has_msisdn/{msisdn}, api/users/{user}/captcha and api/users/{user}/put.
// Errors are "error\n<field>\n<message>..." with the client's field numbers (1 user, 2 phone,
// 16 password, 12 e-mail, 15 promo, 14 captcha).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

final class RegistrationApi implements HttpHandler {
    private final Directory dir;

    RegistrationApi(Directory dir) {
        this.dir = dir;
    }

    public void handle(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getRawPath().substring("/api/".length()).split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = StubServer.decode(p[i]);
        }
        String body = new String(StubServer.body(x), "UTF-8");
        synchronized (dir) {
            if (p.length == 1 && p[0].equals("countries")) {
                text(x, dir.places.countryList());
            } else if (p.length == 3 && p[0].equals("countries") && p[2].equals("cities") && dir.places.cityList(p[1]) != null) {
                text(x, dir.places.cityList(p[1]));
            } else if (p.length == 3 && p[0].equals("users") && p[2].equals("exists")) {
                text(x, errors("1", userError(p[1])));
            } else if (p.length == 4 && p[0].equals("users") && p[2].equals("assert_has_msisdn")) {
                text(x, errors("1", userError(p[1]), "2", numberError(p[3])));
            } else if (p.length == 3 && p[0].equals("users") && p[2].equals("captcha")) {
                String code = Captcha.code();
                dir.captchas.put(p[1].toLowerCase(), code);
                x.getResponseHeaders().set("Content-Type", "image/png");
                StubServer.reply(x, 200, Captcha.png(code));
            } else if (p.length == 3 && p[0].equals("users") && p[2].equals("put")) {
                text(x, put(p[1], body));
            } else {
                StubServer.reply(x, 404, new byte[0]);
            }
        }
    }

    private static void text(HttpExchange x, String s) throws IOException {
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        StubServer.reply(x, 200, s.getBytes("UTF-8"));
    }

    /** "" when all is well, else "error" and a field/message pair per fault (pairs whose message is null pass). */
    private static String errors(String... fieldsAndMessages) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fieldsAndMessages.length; i += 2) {
            String field = fieldsAndMessages[i];
            String message = fieldsAndMessages[i + 1];
            if (message != null) {
                b.append(b.length() == 0 ? "error" : "").append('\n').append(field).append('\n').append(message);
            }
        }
        return b.toString();
    }

    private String userError(String user) {
        if (!user.matches("[A-Za-z0-9._@-]{3,32}")) {
            return user + ": 3 to 32 letters, digits or . _ @ -";
        }
        return dir.user(user) != null ? user + " is taken" : null;
    }

    private String numberError(String msisdn) {
        if (Directory.digits(msisdn).length() < 6) {
            return msisdn + ": not a phone number";
        }
        return dir.userByNumber(msisdn) != null ? msisdn + " is taken" : null;
    }

    /** Creates the account, or answers the field errors; the captcha drawn for the user is used up either way. */
    private String put(String user, String body) {
        String password = StubServer.param(body, "password");
        String email = StubServer.param(body, "email");
        String promo = StubServer.param(body, "promo");
        String captcha = StubServer.param(body, "captcha");
        String country = StubServer.param(body, "country_code");
        String msisdn = StubServer.param(body, "msisdn");
        String code = dir.captchas.remove(user.toLowerCase());
        String result = errors("1", userError(user),
                "2", msisdn == null ? "no phone number" : !dir.places.countries.containsKey(country) ? country + ": no such country" : numberError(msisdn),
                "16", password == null || password.length() < 4 ? "at least 4 characters" : null,
                "12", email == null || email.indexOf('@') < 1 ? email + ": not an e-mail address" : null,
                "15", promo != null && promo.length() > 0 && dir.user(promo) == null ? promo + ": unknown" : null,
                "14", code == null || !code.equalsIgnoreCase(captcha) ? captcha + ": wrong code" : null);
        if (result.length() > 0) {
            return result;
        }
        User u = new User(user.toLowerCase(), password.toLowerCase(), email, msisdn);
        dir.users.put(u.id, u);
        dir.protocol.joined(u);
        return u.id + "\n" + msisdn;
    }
}

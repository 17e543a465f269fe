// Stand-in for the program's server, which can't be had: the countries and cities of the sign-up
// form, read from the class-path resource /stubs/server/places.txt. Country lines are
// "country;id;phonePrefix;name;listed;hasCities", city lines "city;countryId;name;code".
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Places {
    final Map<String, String> countries = new LinkedHashMap<String, String>();
    final Map<String, List<String>> cities = new LinkedHashMap<String, List<String>>();

    Places() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                Places.class.getResourceAsStream("/stubs/server/places.txt"), "UTF-8"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.split(";", 2);
                if (f[0].equals("country")) {
                    countries.put(f[1].substring(0, f[1].indexOf(';')), f[1]);
                } else if (f[0].equals("city")) {
                    String[] c = f[1].split(";", 2);
                    if (!cities.containsKey(c[0])) {
                        cities.put(c[0], new ArrayList<String>());
                    }
                    cities.get(c[0]).add(c[1]);
                }
            }
        } finally {
            in.close();
        }
    }

    /** Lines "id;phonePrefix;name;listed;hasCities" without a trailing newline. */
    String countryList() {
        return join(new ArrayList<String>(countries.values()));
    }

    /** Lines "name;code", or null for an unknown country. */
    String cityList(String country) {
        return countries.containsKey(country) ? join(cities.containsKey(country) ? cities.get(country) : new ArrayList<String>()) : null;
    }

    private static String join(List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) {
            b.append(b.length() > 0 ? "\n" : "").append(l);
        }
        return b.toString();
    }
}

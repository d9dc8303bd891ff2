/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: the places list, read from the same places.json the app ships in its assets
 * ({"countries":[{id,name,iso}],"states":[{id,country_id,name}],"cities":[{id,state_id,name}]},
 * ids as strings, country "0" is "Anywhere"). It answers v1/country, v1/state, v1/city and
 * v1/location_lookup, and turns a user's stored place ids into the objects the app reads.
 */
package server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Places {
    static final String ANYWHERE_ID = "0";

    static final class Country {
        String id;
        String name;
        String iso;
    }

    static final class State {
        String id;
        String country_id;
        String name;
    }

    static final class City {
        String id;
        String state_id;
        String name;
    }

    private static final class Data {
        List<Country> countries;
        List<State> states;
        List<City> cities;
    }

    private final Map<String, Country> countries = new LinkedHashMap<String, Country>();
    private final Map<String, State> states = new LinkedHashMap<String, State>();
    private final Map<String, City> cities = new LinkedHashMap<String, City>();

    private Places(Data data) {
        if (data.countries != null) {
            for (Country c : data.countries) {
                countries.put(c.id, c);
            }
        }
        if (data.states != null) {
            for (State s : data.states) {
                states.put(s.id, s);
            }
        }
        if (data.cities != null) {
            for (City c : data.cities) {
                cities.put(c.id, c);
            }
        }
    }

    static Places load(String path) throws IOException {
        Path p = Paths.get(path);
        if (!Files.isRegularFile(p)) {
            throw new IOException("places file not found: " + p.toAbsolutePath()
                    + " (set the system property gaper.places)");
        }
        try (Reader reader = new InputStreamReader(Files.newInputStream(p), StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            if (data == null) {
                throw new IOException("empty places file: " + p);
            }
            return new Places(data);
        }
    }

    static boolean isUnset(String id) {
        return id == null || id.trim().isEmpty() || id.trim().equals(ANYWHERE_ID);
    }

    Country country(String id) {
        return id == null ? null : countries.get(id.trim());
    }

    State state(String id) {
        return id == null ? null : states.get(id.trim());
    }

    City city(String id) {
        return id == null ? null : cities.get(id.trim());
    }

    List<State> statesOf(String countryId) {
        List<State> out = new ArrayList<State>();
        for (State s : states.values()) {
            if (s.country_id.equals(countryId)) {
                out.add(s);
            }
        }
        return out;
    }

    List<City> citiesOf(String stateId) {
        List<City> out = new ArrayList<City>();
        for (City c : cities.values()) {
            if (c.state_id.equals(stateId)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * v1/location_lookup: the app sends what Google's geocoder gave it (country short name = ISO
     * code, state and city short names). The country must be known; the state is matched by name;
     * the city by name inside the state, or, when the state did not match (the geocoder often
     * gives an abbreviation such as "CA"), anywhere in the country, which then also gives the
     * state. Answers {country, state?, city?}, or null for an unknown country.
     */
    JsonObject lookup(String iso, String stateName, String cityName) {
        Country country = null;
        if (iso != null && !iso.trim().isEmpty()) {
            for (Country c : countries.values()) {
                if (!c.id.equals(ANYWHERE_ID) && (c.iso.equalsIgnoreCase(iso.trim()) || c.name.equalsIgnoreCase(iso.trim()))) {
                    country = c;
                    break;
                }
            }
        }
        if (country == null) {
            return null;
        }
        State state = null;
        if (stateName != null && !stateName.trim().isEmpty()) {
            for (State s : statesOf(country.id)) {
                if (s.name.equalsIgnoreCase(stateName.trim())) {
                    state = s;
                    break;
                }
            }
        }
        City city = null;
        if (cityName != null && !cityName.trim().isEmpty()) {
            List<State> where = new ArrayList<State>();
            if (state != null) {
                where.add(state);
            } else {
                where.addAll(statesOf(country.id));
            }
            for (State s : where) {
                for (City c : citiesOf(s.id)) {
                    if (c.name.equalsIgnoreCase(cityName.trim())) {
                        city = c;
                        state = s;
                        break;
                    }
                }
                if (city != null) {
                    break;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("country", json(country));
        if (state != null) {
            out.add("state", json(state));
        }
        if (city != null) {
            out.add("city", json(city));
        }
        return out;
    }

    static JsonObject json(Country c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("iso", c.iso == null ? "" : c.iso);
        return o;
    }

    static JsonObject json(State s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("country_id", s.country_id);
        o.addProperty("name", s.name);
        return o;
    }

    static JsonObject json(City c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("state_id", c.state_id);
        o.addProperty("name", c.name);
        return o;
    }

    JsonArray countriesJson() {
        JsonArray a = new JsonArray();
        for (Country c : countries.values()) {
            a.add(json(c));
        }
        return a;
    }

    JsonArray statesJson(String countryId) {
        JsonArray a = new JsonArray();
        for (State s : statesOf(countryId == null ? "" : countryId.trim())) {
            a.add(json(s));
        }
        return a;
    }

    JsonArray citiesJson(String stateId) {
        JsonArray a = new JsonArray();
        for (City c : citiesOf(stateId == null ? "" : stateId.trim())) {
            a.add(json(c));
        }
        return a;
    }
}

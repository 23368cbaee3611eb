package stubs.server;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory data set with the lookups the controllers share. The server runs handlers one at
 * a time (it locks on the store), so plain collections are enough.
 */
final class Store {
    final Data data;

    private Store(Data data) {
        this.data = data;
        for (Data.Member m : data.members)
            for (Data.AccessCard card : m.accessCards)
                if (card.tagId != null)
                    card.tagId = card.tagId.toUpperCase(Locale.ROOT);
    }

    static Store load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Data data = Json.GSON.fromJson(reader, Data.class);
            if (data == null)
                throw new IOException("Empty data file: " + file);
            return new Store(data);
        } catch (JsonParseException e) {
            throw new IOException("Invalid data file " + file + ": " + e.getMessage(), e);
        }
    }

    // ---- users and keys ----

    /** User by login name (case-insensitive), or null. */
    Data.User userByName(String userName) {
        if (userName == null)
            return null;
        for (Data.User u : data.users)
            if (u.userName != null && u.userName.equalsIgnoreCase(userName.trim()))
                return u;
        return null;
    }

    /** Owner of an API key, or null. */
    Data.User userByKey(String key) {
        if (key == null || key.isEmpty())
            return null;
        for (Data.User u : data.users)
            if (apiKey(u).equals(key))
                return u;
        return null;
    }

    /** The user's key: fixed in the data file, or derived from the user name (same every run). */
    String apiKey(Data.User user) {
        if (user.apiKey != null && !user.apiKey.isEmpty())
            return user.apiKey;
        String name = user.userName == null ? "" : user.userName.toLowerCase(Locale.ROOT);
        return UUID.nameUUIDFromBytes(("stub-server-user:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    // ---- locations and sites ----

    Data.Location location(Long id) {
        return find(data.locations, l -> l.id, id);
    }

    /** Root locations. */
    List<Data.Location> sites() {
        List<Data.Location> out = new ArrayList<>();
        for (Data.Location l : data.locations)
            if (l.parentId == null)
                out.add(l);
        return out;
    }

    /** The site (root location id) a location belongs to, or null. */
    Long siteOf(Long locationId) {
        Data.Location l = location(locationId);
        for (int guard = 0; l != null && guard < 100; guard++) {
            if (l.parentId == null)
                return l.id;
            l = location(l.parentId);
        }
        return null;
    }

    boolean hasChildren(Long locationId) {
        for (Data.Location l : data.locations)
            if (locationId != null && locationId.equals(l.parentId))
                return true;
        return false;
    }

    /** The location and all below it, parents before children. */
    List<Data.Location> subtree(Long rootId) {
        List<Data.Location> out = new ArrayList<>();
        Data.Location root = location(rootId);
        if (root == null)
            return out;
        out.add(root);
        for (int i = 0; i < out.size(); i++)
            for (Data.Location l : data.locations)
                if (out.get(i).id.equals(l.parentId) && !out.contains(l))
                    out.add(l);
        return out;
    }

    /**
     * Site ids a request covers. The user's sites (all sites for a user bound to none, or for
     * an unknown / missing key); a site header other than "", "-100" narrows that to the one
     * site (empty when it is not one of them).
     */
    Set<Long> scopeSites(Data.User user, String siteHeader) {
        Set<Long> all = new LinkedHashSet<>();
        if (user != null && user.siteIds != null && !user.siteIds.isEmpty())
            all.addAll(user.siteIds);
        else
            for (Data.Location s : sites())
                all.add(s.id);
        Long one = ApiRequest.id(siteHeader == null ? null : siteHeader.trim());
        if (one == null || one == -100)
            return all;
        Set<Long> narrowed = new LinkedHashSet<>();
        if (all.contains(one))
            narrowed.add(one);
        return narrowed;
    }

    /** True when the location lies in one of the sites; a member without a location is in all. */
    boolean inSites(Long locationId, Set<Long> sites) {
        return locationId == null || sites.contains(siteOf(locationId));
    }

    // ---- members ----

    Data.Member member(Long rowId) {
        return find(data.members, m -> m.rowId, rowId);
    }

    static String fullName(Data.Member m) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{m.firstName, m.middleName, m.lastName})
            if (part != null && !part.isEmpty())
                sb.append(sb.length() == 0 ? "" : " ").append(part);
        return sb.toString();
    }

    /** Members of the sites (by assigned location). */
    List<Data.Member> members(Set<Long> sites) {
        List<Data.Member> out = new ArrayList<>();
        for (Data.Member m : data.members)
            if (inSites(m.assignedLocationId, sites))
                out.add(m);
        return out;
    }

    /**
     * Members who can supervise: a title marked as manager, or someone reporting to them;
     * restricted to the sites.
     */
    List<Data.Member> managers(Set<Long> sites) {
        Set<Long> bosses = new LinkedHashSet<>();
        for (Data.Member m : data.members)
            if (m.managerId != null)
                bosses.add(m.managerId);
        List<Data.Member> out = new ArrayList<>();
        for (Data.Member m : members(sites)) {
            Data.Option title = find(data.titles, o -> o.id, m.titleId);
            if (bosses.contains(m.rowId) || (title != null && Boolean.TRUE.equals(title.isManager)))
                out.add(m);
        }
        return out;
    }

    // ---- option lists ----

    /** The option list of a DefaultOptionSetup paramTypeId, or null for an unknown type. */
    List<Data.Option> options(Integer paramTypeId) {
        if (paramTypeId == null)
            return null;
        switch (paramTypeId) {
            case 8:
                return data.memberStatuses;
            case 9:
                return data.uoms;
            case 11:
                return data.titles;
            case 12:
                return data.trades;
            case 26:
                return data.gears;
            default:
                return null;
        }
    }

    // ---- codes ----

    /**
     * The next code after the highest "prefix + number" in use, keeping its digit count:
     * M001..M008 give M009. Codes with other prefixes are ignored.
     */
    static String nextCode(String prefix, Collection<String> codes) {
        String p = prefix == null ? "" : prefix;
        Pattern pattern = Pattern.compile(Pattern.quote(p) + "(\\d+)", Pattern.CASE_INSENSITIVE);
        long max = 0;
        int width = 3;
        for (String code : codes) {
            if (code == null)
                continue;
            Matcher m = pattern.matcher(code.trim());
            if (m.matches()) {
                long n = Long.parseLong(m.group(1));
                if (n >= max) {
                    max = n;
                    width = m.group(1).length();
                }
            }
        }
        return p + String.format("%0" + width + "d", max + 1);
    }

    // ---- generic ----

    /** First item whose key equals id (null id finds nothing). */
    static <T> T find(Collection<T> items, Function<T, Long> key, Long id) {
        if (id == null || items == null)
            return null;
        for (T item : items)
            if (id.equals(key.apply(item)))
                return item;
        return null;
    }

    /** Highest key in use + 1 (ids for new rows). */
    static <T> long nextId(Collection<T> items, Function<T, Long> key) {
        long max = 0;
        for (T item : items) {
            Long k = key.apply(item);
            if (k != null && k > max)
                max = k;
        }
        return max + 1;
    }
}

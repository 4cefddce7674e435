// Stand-in for the app's JSON API server: the in-memory store (members, choices, connections,
// messages, reports, purchases, server settings) and the rules the paths share. Every access holds
// the store's lock.
package apiserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keeps members, choices, connections, messages, reports, purchases and photo bytes in plain
 * collections, and reset() empties them and restores the counters (member numbers from 1001) and
 * server settings. choose() stores one choice per ordered pair, replacing an earlier one, and
 * opens a connection once both sides have liked each other. addMessage() moves that open
 * connection's lastActivity to the message time, and withdraw() drops the member and finishes
 * every connection it is in. Photo slots count from 1, and an empty slot holds "", which
 * deletePhoto() relies on.
 */
public final class Store {

    static final String DEFAULT_HOST = "api.service.example:8443";
    static final int AGE_MIN = 18;
    static final int AGE_MAX = 80;
    static final int DISTANCE_MIN = 2;
    static final int DISTANCE_MAX = 100;

    /**
     * code, code_type, content, in the order keyword_list.php sends them, types mixed. Type 1 is what a member
     * wants (the keyword popup); type 2 describes them.
     */
    static final String[][] KEYWORDS = {
            {"W01", "1", "Music"}, {"W02", "1", "Travel"}, {"K01", "2", "Kind"}, {"W03", "1", "Movies"}, {"W04", "1", "Cooking"},
            {"W05", "1", "Sports"}, {"W06", "1", "Reading"}, {"W07", "1", "Coffee"}, {"W08", "1", "Hiking"},
            {"W09", "1", "Games"}, {"W10", "1", "Art"}, {"W11", "1", "Pets"}, {"W12", "1", "Dancing"},
            {"W13", "1", "Photography"}, {"W14", "1", "Fashion"}, {"W15", "1", "Camping"}, {"W16", "1", "Wine"},
            {"K02", "2", "Funny"}, {"K03", "2", "Calm"}, {"K04", "2", "Active"},
            {"K05", "2", "Honest"}, {"K06", "2", "Curious"}
    };

    /** code, name, premium ("0" open to every member). */
    static final String[][] LOCATIONS = {
            {"LOCAL", "Near me", "0"}, {"KR", "South Korea", "1"}, {"JP", "Japan", "1"},
            {"TW", "Taiwan", "1"}, {"VN", "Vietnam", "1"}, {"TH", "Thailand", "1"}, {"PH", "Philippines", "1"},
            {"US", "United States", "1"}, {"CA", "Canada", "1"}, {"GB", "United Kingdom", "1"},
            {"FR", "France", "1"}, {"DE", "Germany", "1"}, {"AU", "Australia", "1"}
    };

    /** The subscription products: the first for members who never subscribed, the second after. */
    static final String PRODUCT_NEW = "buy_subscript_1m";
    static final String PRODUCT_AGAIN = "buy_subscript_1m_only";

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private final SecureRandom random = new SecureRandom();

    final Map<String, Member> members = new LinkedHashMap<String, Member>();
    final Map<String, byte[]> photoFiles = new HashMap<String, byte[]>();
    final List<Choice> choices = new ArrayList<Choice>();
    final List<Connection> connections = new ArrayList<Connection>();
    final List<Message> messages = new ArrayList<Message>();
    final List<Report> reports = new ArrayList<Report>();
    final List<Purchase> purchases = new ArrayList<Purchase>();
    int nextSeq;
    int nextMessageSeq;
    int nextPhoto;

    // server settings
    String maintenanceMsg;
    String latestVersion;
    String minimumVersion;
    String serverType;
    int adsViewPer;
    int adsVideoPer;

    Store() {
        reset();
    }

    void reset() {
        members.clear();
        photoFiles.clear();
        choices.clear();
        connections.clear();
        messages.clear();
        reports.clear();
        purchases.clear();
        nextSeq = 1001;
        nextMessageSeq = 1;
        nextPhoto = 1;
        maintenanceMsg = null;
        latestVersion = null;
        minimumVersion = null;
        serverType = "1";
        adsViewPer = 7;
        adsVideoPer = 3;
    }

    // ---- records ----

    /** One member's choice on another: choiceType 1 dislike, 3 like (likeType 1, 2 or 3). */
    public static final class Choice {
        public final Member from;
        public final Member to;
        public final int choiceType;
        public final int likeType;

        Choice(Member from, Member to, int choiceType, int likeType) {
            this.from = from;
            this.to = to;
            this.choiceType = choiceType;
            this.likeType = likeType;
        }

        public boolean isLike() {
            return choiceType == 3;
        }
    }

    /** Two members who liked each other; finished once one of them ends the conversation. */
    public static final class Connection {
        public final Member a;
        public final Member b;
        boolean finished;
        long lastActivity;

        Connection(Member a, Member b) {
            this.a = a;
            this.b = b;
            this.lastActivity = System.currentTimeMillis();
        }

        public boolean finished() {
            return finished;
        }

        Member partner(Member m) {
            return a == m ? b : a;
        }
    }

    public static final class Message {
        public final int seq;
        public final Member from;
        public final Member to;
        public final String text;
        public final long time;
        boolean read;

        Message(int seq, Member from, Member to, String text) {
            this.seq = seq;
            this.from = from;
            this.to = to;
            this.text = text;
            this.time = System.currentTimeMillis();
        }

        public boolean read() {
            return read;
        }
    }

    /** A report on a member: type 1 to 4 (the dialog's reasons) and the reporter's text. */
    public static final class Report {
        public final Member from;
        public final Member target;
        public final String type;
        public final String content;

        Report(Member from, Member target, String type, String content) {
            this.from = from;
            this.target = target;
            this.type = type;
            this.content = content;
        }
    }

    /** A subscription purchase as the store paths recorded it; data is the purchase JSON. */
    public static final class Purchase {
        public final Member member;
        public final String productId;
        public final String orderId;
        public final String purchaseToken;
        public final String data;

        Purchase(Member member, String productId, String orderId, String purchaseToken, String data) {
            this.member = member;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseToken = purchaseToken;
            this.data = data;
        }
    }

    // ---- members ----

    Member newMember(String id) {
        Member m = new Member(this, nextSeq++, id);
        members.put(id, m);
        return m;
    }

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    Member bySeq(String seq) {
        for (Member m : members.values()) {
            if (String.valueOf(m.seq).equals(seq)) return m;
        }
        return null;
    }

    /** A member others can meet: signed up (or waiting on nothing), not stopped, not dormant. */
    static boolean visible(Member m) {
        return m.status >= 0 && m.status <= 4 && !m.dormant;
    }

    void withdraw(Member m) {
        members.remove(m.id);
        m.token = null;
        for (Connection c : connections) {
            if (c.a == m || c.b == m) c.finished = true;
        }
    }

    // ---- dates, ages, distances ----

    /** Whole years since a yyyy-MM-dd birthday, or -1 when it is not a valid date. */
    static int age(String birthday) {
        if (birthday == null || !DATE.matcher(birthday).matches()) return -1;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            f.parse(birthday);
        } catch (java.text.ParseException e) {
            return -1;
        }
        String today = f.format(new Date());
        int years = Integer.parseInt(today.substring(0, 4)) - Integer.parseInt(birthday.substring(0, 4));
        if (today.substring(5).compareTo(birthday.substring(5)) < 0) years--;
        return years;
    }

    /** Kilometres between two members, or -1 when either has no location. */
    static double distanceKm(Member a, Member b) {
        if (a.latitude == null || a.longitude == null || b.latitude == null || b.longitude == null) return -1;
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    /** Compares dotted versions by number: "1.10" is after "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---- profile texts ----

    /** "Nickname, age", or the nickname alone when the member hides the age. */
    static String profile(Member m) {
        int age = age(m.birthday);
        return m.hideAge || age < 0 ? m.nickname : m.nickname + ", " + age;
    }

    /** Distance as shown to the viewer: "12 km", or "" when hidden or unknown. */
    static String distanceText(Member viewer, Member m) {
        double km = distanceKm(viewer, m);
        if (m.hideDistance || km < 0) return "";
        return Math.max(1, Math.round(km)) + " km";
    }

    static String[] location(String code) {
        for (String[] l : LOCATIONS) if (l[0].equals(code)) return l;
        return null;
    }

    /** A string, number or boolean field of a flat JSON object as text, or null. */
    static String jsonField(String json, String name) {
        java.util.regex.Matcher m = Pattern.compile("\"" + Pattern.quote(name)
                + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false|-?[0-9.]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    Purchase purchaseByOrder(String orderId) {
        for (Purchase p : purchases) if (p.orderId.equals(orderId)) return p;
        return null;
    }

    static String keywordContent(String code) {
        for (String[] k : KEYWORDS) if (k[0].equals(code)) return k[2];
        return null;
    }

    static String keywordType(String code) {
        for (String[] k : KEYWORDS) if (k[0].equals(code)) return k[1];
        return null;
    }

    /** Keywords as the keyword popup shows a selection: "#Music #Travel ". */
    static String keywordText(List<String> codes) {
        StringBuilder sb = new StringBuilder();
        for (String code : codes) {
            String content = keywordContent(code);
            if (content != null) sb.append('#').append(content).append(' ');
        }
        return sb.toString();
    }

    static String join(List<String> codes) {
        StringBuilder sb = new StringBuilder();
        for (String code : codes) {
            if (sb.length() > 0) sb.append(',');
            sb.append(code);
        }
        return sb.toString();
    }

    // ---- photos ----

    static boolean isJpeg(byte[] data) {
        return data != null && data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    void savePhoto(Member m, int slot, byte[] jpeg) {
        if (!isJpeg(jpeg)) throw new IllegalArgumentException("not a JPEG");
        deletePhoto(m, slot);
        String name = "m" + m.seq + "_" + slot + "_" + (nextPhoto++) + ".jpg";
        photoFiles.put(name, jpeg);
        m.photos[slot - 1] = name;
    }

    void deletePhoto(Member m, int slot) {
        String old = m.photos[slot - 1];
        if (!old.isEmpty()) photoFiles.remove(old);
        m.photos[slot - 1] = "";
    }

    String photoUrl(String name, String host) {
        return name.isEmpty() ? "" : "https://" + host + "/photo/" + name;
    }

    // ---- choices, connections, messages ----

    Choice choiceOf(Member from, Member to) {
        for (Choice c : choices) if (c.from == from && c.to == to) return c;
        return null;
    }

    boolean liked(Member from, Member to) {
        Choice c = choiceOf(from, to);
        return c != null && c.isLike();
    }

    /** Stores a choice (a new one replaces the old); a like on a member who liked back connects them. */
    Connection choose(Member from, Member to, int choiceType, int likeType) {
        Choice old = choiceOf(from, to);
        if (old != null) choices.remove(old);
        choices.add(new Choice(from, to, choiceType, likeType));
        if (choiceType == 3 && liked(to, from)) {
            Connection c = connection(from, to);
            if (c == null) {
                c = new Connection(from, to);
                connections.add(c);
            }
            return c;
        }
        return null;
    }

    /** The open connection between two members, or null. */
    Connection connection(Member x, Member y) {
        for (Connection c : connections) {
            if (!c.finished && ((c.a == x && c.b == y) || (c.a == y && c.b == x))) return c;
        }
        return null;
    }

    Message addMessage(Member from, Member to, String text) {
        Message msg = new Message(nextMessageSeq++, from, to, text);
        messages.add(msg);
        Connection c = connection(from, to);
        if (c != null) c.lastActivity = msg.time;
        return msg;
    }

    /** The messages between two members, oldest first. */
    List<Message> conversation(Member x, Member y) {
        List<Message> list = new ArrayList<Message>();
        for (Message m : messages) {
            if ((m.from == x && m.to == y) || (m.from == y && m.to == x)) list.add(m);
        }
        return list;
    }
}

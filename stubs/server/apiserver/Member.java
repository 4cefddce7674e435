// Stand-in for the app's JSON API server: one member as the server keeps it. Tests read it and put
// it in a state through the few public methods below; nothing here is reachable over HTTP.
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public final class Member {

    final Store store;
    final int seq;
    /** The Google account id the member signs in with; the app stores it as its "id". */
    final String id;
    String googleToken = "";
    /** The login token; null once logged out. */
    String token;
    String tokenPush = "";
    /**
     * 11 to 15: the sign-up step still to do (Signup2 to Signup6); 0: signed up; 9: stopped;
     * 21: waiting for review; 22, 23, 24: asked to give gender, introduction, birthday again.
     */
    int status;
    String sex = "";
    String birthday = "";
    String nickname = "";
    String introduction = "";
    List<String> want = new ArrayList<String>();
    List<String> keyword = new ArrayList<String>();
    /** Photo names of slots 1 to 5, "" when empty. */
    final String[] photos = {"", "", "", "", ""};
    /** Slots the server asks to be replaced (matching answers -13 while any is left). */
    final TreeSet<Integer> photoUpdate = new TreeSet<Integer>();
    Double latitude;
    Double longitude;
    /** Location code picked from location_list ("" = none). */
    String location = "";
    int ageStart = Store.AGE_MIN;
    int ageEnd = Store.AGE_MAX;
    int distance = Store.DISTANCE_MAX;
    /** Genders shown in matching: 0 both, 1 men, 2 women. */
    int sexWanted;
    int dataSaving = 2;
    boolean top;
    boolean hideAge;
    boolean hideDistance;
    boolean dormant;
    boolean premium;
    String autoRenewing = "";

    Member(Store store, int seq, String id) {
        this.store = store;
        this.seq = seq;
        this.id = id;
    }

    // ---- reading (tests) ----

    public int seq() { synchronized (store) { return seq; } }
    public String id() { synchronized (store) { return id; } }
    public String token() { synchronized (store) { return token; } }
    public String tokenPush() { synchronized (store) { return tokenPush; } }
    public int status() { synchronized (store) { return status; } }
    public String sex() { synchronized (store) { return sex; } }
    public String birthday() { synchronized (store) { return birthday; } }
    public String nickname() { synchronized (store) { return nickname; } }
    public String introduction() { synchronized (store) { return introduction; } }
    public List<String> want() { synchronized (store) { return new ArrayList<String>(want); } }
    public String location() { synchronized (store) { return location; } }
    public Double latitude() { synchronized (store) { return latitude; } }
    public Double longitude() { synchronized (store) { return longitude; } }
    public boolean premium() { synchronized (store) { return premium; } }
    public boolean dormant() { synchronized (store) { return dormant; } }
    public boolean top() { synchronized (store) { return top; } }
    public boolean hideAge() { synchronized (store) { return hideAge; } }
    public boolean hideDistance() { synchronized (store) { return hideDistance; } }
    public String autoRenewing() { synchronized (store) { return autoRenewing; } }

    /** ageStart, ageEnd, distance, sexWanted, dataSaving. */
    public int[] matchSettings() {
        synchronized (store) {
            return new int[] {ageStart, ageEnd, distance, sexWanted, dataSaving};
        }
    }

    /** The five photo URLs as the app gets them ("" for an empty slot). */
    public List<String> photoUrls() {
        synchronized (store) {
            List<String> urls = new ArrayList<String>();
            for (String name : photos) urls.add(store.photoUrl(name, Store.DEFAULT_HOST));
            return urls;
        }
    }

    /** Slots still to be replaced. */
    public List<Integer> photoUpdate() {
        synchronized (store) { return new ArrayList<Integer>(photoUpdate); }
    }

    // ---- putting in a state (tests) ----

    /** Puts a JPEG in the first empty slot. */
    public Member photo(byte[] jpeg) {
        synchronized (store) {
            for (int slot = 1; slot <= 5; slot++) {
                if (photos[slot - 1].isEmpty()) {
                    store.savePhoto(this, slot, jpeg);
                    return this;
                }
            }
            throw new IllegalStateException("all five photo slots are full");
        }
    }

    public Member location(double latitude, double longitude) {
        synchronized (store) { this.latitude = latitude; this.longitude = longitude; return this; }
    }

    public Member introduction(String text) {
        synchronized (store) { introduction = text; return this; }
    }

    /** Want keywords by code (see the keyword list, code_type 1). */
    public Member want(String... codes) {
        synchronized (store) { want = new ArrayList<String>(Arrays.asList(codes)); return this; }
    }

    public Member premium(boolean premium) {
        synchronized (store) { this.premium = premium; return this; }
    }

    /** Sets the status (9 stopped, 11-15 sign-up step, 21 waiting, 22-24 retry screens, 0 done). */
    public Member status(int status) {
        synchronized (store) { this.status = status; return this; }
    }

    public Member dormant(boolean dormant) {
        synchronized (store) { this.dormant = dormant; return this; }
    }

    /** Asks the member to replace the photos in these slots (1 to 5). */
    public Member requestPhotoUpdate(int... slots) {
        synchronized (store) {
            for (int slot : slots) {
                if (slot < 1 || slot > 5) throw new IllegalArgumentException("slot " + slot);
                photoUpdate.add(slot);
            }
            return this;
        }
    }

    /** Matching settings: ages, distance in km, genders shown (0 both, 1 men, 2 women). */
    public Member matchSettings(int ageStart, int ageEnd, int distance, int sexWanted) {
        synchronized (store) {
            this.ageStart = ageStart;
            this.ageEnd = ageEnd;
            this.distance = distance;
            this.sexWanted = sexWanted;
            return this;
        }
    }

    /** This member likes the other, as the like button would; a like back connects them. */
    public Member likes(Member other) {
        synchronized (store) { store.choose(this, other, 3, 1); return this; }
    }

    public Member dislikes(Member other) {
        synchronized (store) { store.choose(this, other, 1, 0); return this; }
    }

    /** Sends a chat message to a connected member. */
    public Member sendMessage(Member to, String text) {
        synchronized (store) {
            if (store.connection(this, to) == null) throw new IllegalStateException("not connected");
            store.addMessage(this, to, text);
            return this;
        }
    }
}

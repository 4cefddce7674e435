// Stand-in for the app's JSON API server: the API paths. Each takes the POST form fields its caller
// in the app sends and answers return_code, return_msg and the return_data / extra_data keys that
// caller reads, as strings unless the caller reads a number. Called with the store's lock held.
package apiserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Handlers {

    private Handlers() {
    }

    /** The form of one request, plus the host name it came to (for photo URLs and app_start). */
    static final class Req {
        final Map<String, String> form;
        final String host;

        Req(Map<String, String> form, String host) {
            this.form = form;
            this.host = host;
        }

        String p(String name) {
            String v = form.get(name);
            return v == null ? "" : v;
        }
    }

    static Map<String, Object> reply(int code, String msg) {
        Map<String, Object> r = Json.object();
        r.put("return_code", String.valueOf(code));
        r.put("return_msg", msg);
        return r;
    }

    static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> r = reply(code, msg);
        r.put("return_data", data);
        return r;
    }

    static Map<String, Object> ok(String msg) {
        return reply(0, msg);
    }

    static Map<String, Object> ok(String msg, Object data) {
        return reply(0, msg, data);
    }

    static Map<String, Object> fail(String msg) {
        return reply(-1, msg);
    }

    /** The member whose id and token the request carries, or null. */
    static Member member(Store store, Req r) {
        Member m = store.members.get(r.p("id"));
        if (m == null || m.token == null || !m.token.equals(r.p("token"))) return null;
        return m;
    }

    /** Answers one API path, or null when there is no such path. */
    static Map<String, Object> handle(Store store, String path, Req r) {
        // the paths that come before a login
        if (path.equals("/other/app_start.php")) return appStart(store, r);
        if (path.equals("/member/login.php")) return login(store, r);
        if (path.equals("/member/signup2.php")) return signup2(store, r);
        if (!isApiPath(path)) return null;

        Member m = member(store, r);
        if (m == null) return reply(-99, "Your login has ended. Please sign in again.");

        switch (path) {
            // ---- sign-up ----
            case "/member/signup3_info.php": {
                Map<String, Object> data = Json.object();
                data.put("birthday_guide", "You must be at least 18 years old to join. Your birthday can't be changed later.");
                return ok("", data);
            }
            case "/member/signup3.php": {
                String error = birthdayError(r.p("birthday"));
                if (error != null) return fail(error);
                m.birthday = r.p("birthday");
                step(m, 12, 13);
                return ok("");
            }
            case "/member/signup4.php": {
                String nickname = r.p("nickname").trim();
                if (nickname.isEmpty()) return fail("Please enter a nickname.");
                if (nickname.length() > 20) return fail("A nickname can have at most 20 characters.");
                for (Member other : store.members.values()) {
                    if (other != m && other.nickname.equalsIgnoreCase(nickname)) return fail("This nickname is already taken.");
                }
                m.nickname = nickname;
                step(m, 13, 14);
                return ok("");
            }
            case "/member/signup5_photo_info.php": {
                Map<String, Object> data = Json.object();
                data.put("photo1", store.photoUrl(m.photos[0], r.host));
                data.put("photo1_message", m.photoUpdate.contains(1) ? "Please choose a new photo that clearly shows your face." : "");
                data.put("photo_guide", "Choose a photo that clearly shows your face.");
                return ok("", data);
            }
            case "/member/signup5_photo_edit.php": {
                byte[] jpeg = decodePhoto(r.p("photo1"));
                if (jpeg == null) return fail("The photo could not be read. Please choose another one.");
                store.savePhoto(m, 1, jpeg);
                m.photoUpdate.remove(1);
                return ok("Your photo has been saved.");
            }
            case "/member/signup5.php": {
                if (m.photos[0].isEmpty()) return fail("Please add your photo.");
                step(m, 14, 15);
                return ok("");
            }
            case "/member/signup6.php": {
                List<String> codes = new ArrayList<String>();
                String error = keywordsError(r.p("want"), "1", codes);
                if (error != null) return fail(error);
                m.want = codes;
                step(m, 15, 0);
                return ok("");
            }

            // ---- retry screens ----
            case "/member/gender_retry_edit_ok.php": {
                String sex = r.p("sex");
                if (!sex.equals("1") && !sex.equals("2")) return fail("Please choose your gender.");
                m.sex = sex;
                step(m, 22, 0);
                return ok("");
            }
            case "/member/introduction_retry_edit.php": {
                Map<String, Object> data = Json.object();
                data.put("introduction", m.introduction);
                return ok("", data);
            }
            case "/member/introduction_retry_edit_ok.php": {
                String error = introductionError(r.p("introduction"));
                if (error != null) return fail(error);
                m.introduction = r.p("introduction");
                step(m, 23, 0);
                return ok("");
            }
            case "/member/birthday_retry_edit.php": {
                Map<String, Object> data = Json.object();
                data.put("birthday_guide", "Please enter your birthday again. You must be at least 18 years old.");
                return ok("", data);
            }
            case "/member/info_retry_ok.php": {
                String sex = r.p("sex");
                if (!sex.equals("1") && !sex.equals("2")) return fail("Please choose your gender.");
                String error = birthdayError(r.p("birthday"));
                if (error != null) return fail(error);
                m.sex = sex;
                m.birthday = r.p("birthday");
                step(m, 22, 0);
                step(m, 24, 0);
                return ok("");
            }
            case "/member/birthday_retry_edit_ok.php": {
                String error = birthdayError(r.p("birthday"));
                if (error != null) return fail(error);
                m.birthday = r.p("birthday");
                step(m, 24, 0);
                return ok("");
            }
            case "/member/photo_retry_edit.php": {
                List<Object> list = new ArrayList<Object>();
                for (int slot : m.photoUpdate) {
                    Map<String, Object> item = Json.object();
                    item.put("photo_type", String.valueOf(slot));
                    item.put("photo", store.photoUrl(m.photos[slot - 1], r.host));
                    list.add(item);
                }
                Map<String, Object> extra = Json.object();
                extra.put("photo_message", "Please replace these photos with ones that clearly show you.");
                Map<String, Object> reply = ok("", list);
                reply.put("extra_data", extra);
                return reply;
            }
            case "/member/photo_retry_edit_ok.php":
            case "/setting/profile_edit_photo_ok.php": {
                int slot = number(r.p("photo_type"), 0);
                if (slot < 1 || slot > 5) return fail("Please choose a photo slot.");
                if (r.p("photo").isEmpty()) {
                    if (slot == 1) return fail("The main photo can't be deleted.");
                    store.deletePhoto(m, slot);
                    m.photoUpdate.remove(slot);
                    return ok("Your photo has been deleted.");
                }
                byte[] jpeg = decodePhoto(r.p("photo"));
                if (jpeg == null) return fail("The photo could not be read. Please choose another one.");
                store.savePhoto(m, slot, jpeg);
                m.photoUpdate.remove(slot);
                return ok("Your photo has been saved.");
            }

            // ---- member ----
            case "/member/location_edit_ok.php": {
                Double lat = coordinate(r.p("latitude"), 90), lon = coordinate(r.p("longitude"), 180);
                if (lat == null || lon == null) return fail("The location could not be read.");
                m.latitude = lat;
                m.longitude = lon;
                return ok("");
            }
            case "/member/logout.php":
                m.token = null;
                return ok("You have been logged out.");
            case "/other/token_update.php":
                m.tokenPush = r.p("token_push");
                return ok("");
            case "/other/keyword_list.php": {
                // every type unless one is asked for: the popup keeps the type it shows
                String type = r.p("code_type");
                List<Object> list = new ArrayList<Object>();
                for (String[] k : Store.KEYWORDS) {
                    if (!type.isEmpty() && !k[1].equals(type)) continue;
                    Map<String, Object> item = Json.object();
                    item.put("code", k[0]);
                    item.put("code_type", k[1]);
                    item.put("content", k[2]);
                    list.add(item);
                }
                return ok("", list);
            }

            // ---- dating ----
            case "/dating/matching_list.php":
                return matchingList(store, m, r);
            case "/dating/matching_choice_ok.php": {
                Member t = store.bySeq(r.p("seq_matching"));
                if (t == null || t == m) return fail("This member could not be found.");
                String choice = r.p("choice_type");
                int like = number(r.p("like_type"), -1);
                if (choice.equals("1")) like = 0;
                else if (!choice.equals("3") || like < 1 || like > 3) return fail("Please choose like or dislike.");
                Store.Connection c = store.choose(m, t, Integer.parseInt(choice), like);
                return ok(c != null ? "You are now connected with " + t.nickname + "." : "");
            }
            case "/dating/incorrect_ok.php": {
                Member t = store.bySeq(r.p("seq"));
                if (t == null || t == m) return fail("This member could not be found.");
                String type = r.p("in_type");
                if (!type.matches("[1-4]")) return fail("Please choose a reason.");
                store.reports.add(new Store.Report(m, t, type, r.p("content")));
                return ok("Thank you. Your report has been received.");
            }
            case "/dating/connect_list.php":
                return connectList(store, m, r);
            case "/dating/message_list.php":
                return messageList(store, m, r);
            case "/dating/message_send_ok.php": {
                Member p = store.bySeq(r.p("seq"));
                if (p == null || store.connection(m, p) == null) return fail("This conversation has ended.");
                String text = r.p("message");
                if (text.trim().isEmpty()) return fail("Please enter a message.");
                store.addMessage(m, p, text);
                return ok("");
            }
            case "/dating/message_finish_ok.php": {
                Member p = store.bySeq(r.p("seq"));
                Store.Connection c = p == null ? null : store.connection(m, p);
                if (c == null) return fail("This conversation has already ended.");
                c.finished = true;
                return ok("The conversation has ended.");
            }
            case "/dating/like_list.php": {
                // members who liked the asker and whom the asker has not answered yet
                List<Object> list = new ArrayList<Object>();
                for (Store.Choice c : store.choices) {
                    if (c.to != m || !c.isLike() || !store.members.containsValue(c.from) || !Store.visible(c.from)
                            || store.choiceOf(m, c.from) != null) continue;
                    Map<String, Object> item = Json.object();
                    item.put("seq", String.valueOf(c.from.seq));
                    item.put("nickname", c.from.nickname);
                    item.put("profile", Store.profile(c.from));
                    item.put("photo1", store.photoUrl(c.from.photos[0], r.host));
                    list.add(item);
                }
                return ok("", list);
            }
            case "/dating/like_choice_ok.php": {
                Member t = store.bySeq(r.p("like_user_id"));
                if (t == null || t == m) return fail("This member could not be found.");
                String choice = r.p("like_choice");
                if (!choice.equals("0") && !choice.equals("1")) return fail("Please choose like or pass.");
                Store.Connection c = choice.equals("1") ? store.choose(m, t, 3, 1) : store.choose(m, t, 1, 0);
                return ok(c != null ? "You are now connected with " + t.nickname + "." : "");
            }
            case "/dating/profile_info.php": {
                Member p = store.bySeq(r.p("seq"));
                if (p == null) return fail("This member could not be found.");
                Map<String, Object> data = Json.object();
                data.put("profile", Store.profile(p));
                putPhotos(store, data, p, r.host);
                data.put("want", Store.keywordText(p.want));
                data.put("distance", Store.distanceText(m, p));
                data.put("introduction", p.introduction);
                return ok("", data);
            }

            // ---- settings and profile ----
            case "/setting/profile_info.php": {
                Map<String, Object> data = Json.object();
                data.put("profile", Store.profile(m));
                data.put("photo1", store.photoUrl(m.photos[0], r.host));
                data.put("is_top", m.top ? "1" : "0");
                data.put("age_view", m.hideAge ? "1" : "0");
                data.put("distance_view", m.hideDistance ? "1" : "0");
                return ok("", data);
            }
            case "/setting/setting_info.php": {
                Map<String, Object> data = Json.object();
                data.put("is_dormandy", m.dormant ? "1" : "0");
                data.put("age", Math.max(0, Store.age(m.birthday)));
                data.put("age_min", Store.AGE_MIN);
                data.put("age_max", Store.AGE_MAX);
                data.put("distance_min", Store.DISTANCE_MIN);
                data.put("distance_max", Store.DISTANCE_MAX);
                data.put("age_start", m.ageStart);
                data.put("age_end", m.ageEnd);
                data.put("distance", m.distance);
                data.put("sex", m.sexWanted);
                data.put("data_saving", m.dataSaving);
                return ok("", data);
            }
            case "/setting/setting_edit_ok.php":
                return settingEdit(m, r);
            case "/setting/setting_dormancy_ok.php": {
                String value = r.p("is_dormancy");
                if (!value.equals("0") && !value.equals("1")) return fail("Please choose on or off.");
                m.dormant = value.equals("1");
                return ok(m.dormant ? "Your account is now dormant." : "Your account is active again.");
            }
            case "/setting/profile_edit.php": {
                Map<String, Object> data = Json.object();
                data.put("profile", Store.profile(m));
                data.put("sex", m.sex);
                data.put("birthday", m.birthday);
                data.put("introduction", m.introduction);
                data.put("want", Store.keywordText(m.want));
                data.put("want_code", Store.join(m.want));
                data.put("keyword", Store.keywordText(m.keyword));
                data.put("keyword_code", Store.join(m.keyword));
                putPhotos(store, data, m, r.host);
                return ok("", data);
            }
            case "/setting/profile_edit_keyword_ok.php": {
                String type = r.p("code_type");
                if (!type.equals("1") && !type.equals("2")) return fail("Unknown keyword type.");
                List<String> codes = new ArrayList<String>();
                String error = keywordsError(r.p("keyword"), type, codes);
                if (error != null) return fail(error);
                if (type.equals("1")) m.want = codes;
                else m.keyword = codes;
                return ok("");
            }
            case "/setting/profile_edit_introduction_ok.php": {
                String error = introductionError(r.p("introduction"));
                if (error != null) return fail(error);
                m.introduction = r.p("introduction");
                return ok("");
            }
            case "/setting/location_list.php": {
                List<Object> list = new ArrayList<Object>();
                for (String[] l : Store.LOCATIONS) {
                    Map<String, Object> item = Json.object();
                    item.put("code", l[0]);
                    item.put("name", l[1]);
                    item.put("premium", l[2]);
                    list.add(item);
                }
                Map<String, Object> extra = Json.object();
                extra.put("premium_state", m.premium ? "1" : "0");
                Map<String, Object> reply = ok("", list);
                reply.put("extra_data", extra);
                return reply;
            }
            case "/setting/withdraw.php": {
                if (!r.p("nickname").trim().equals(m.nickname)) return fail("The nickname does not match your profile.");
                store.withdraw(m);
                return ok("Your account has been withdrawn. Thank you for using the service.");
            }

            // ---- store ----
            case "/store/subscription_info.php":
                return subscriptionInfo(store, m);
            case "/store/subscription_buy_ready.php": {
                String product = r.p("product_id");
                if (!product.equals(Store.PRODUCT_NEW) && !product.equals(Store.PRODUCT_AGAIN)) return fail("This product is not sold.");
                if (m.premium) return fail("Your premium membership is already active.");
                return ok("");
            }
            case "/store/subscription_buy_ok.php":
                return buyOk(store, m, r);
            case "/store/subscription_update_ok.php": {
                String renewing = r.p("auto_renewing");
                if (!renewing.equals("0") && !renewing.equals("1")) return fail("The renewal state could not be read.");
                for (Store.Purchase p : store.purchases) {
                    if (p.member == m && p.purchaseToken.equals(r.p("purchase_token"))) {
                        m.autoRenewing = renewing;
                        return ok("");
                    }
                }
                return fail("No subscription was found for this purchase.");
            }
            default:
                return null;
        }
    }

    // ---- store ----

    private static final String[][] OFFER = {
            {"Unlimited likes", "Like as many members as you want, every day."},
            {"Stronger likes", "Send x2 and x3 likes to stand out."},
            {"See who liked you", "Open the list of members who already liked you."},
            {"Choose a location", "Meet members in other countries."},
            {"No ads", "Matching without interruptions."},
            {"Show on top", "Your profile is shown first to others."},
            {"Hide age and distance", "Show only what you want to show."},
            {"Cancel anytime", "The subscription renews every month until you cancel it in Google Play."}
    };

    /** member_type "1": never subscribed (first product); "2": subscribed before (second product). */
    private static Map<String, Object> subscriptionInfo(Store store, Member m) {
        boolean before = false;
        for (Store.Purchase p : store.purchases) if (p.member == m) before = true;
        Map<String, Object> data = Json.object();
        data.put("product_id", before ? Store.PRODUCT_AGAIN : Store.PRODUCT_NEW);
        for (int i = 0; i < OFFER.length; i++) data.put("title" + (i + 1), OFFER[i][0]);
        for (int i = 0; i < OFFER.length; i++) data.put("content" + (i + 1), OFFER[i][1]);
        data.put("member_type", before ? "2" : "1");
        return ok("", data);
    }

    /** Records a purchase the app reports (once per order) and makes the member premium. */
    private static Map<String, Object> buyOk(Store store, Member m, Req r) {
        String orderId = r.p("order_id"), data = r.p("purchase_data");
        String product = Store.jsonField(data, "productId"), token = Store.jsonField(data, "purchaseToken");
        if (orderId.isEmpty() || !orderId.equals(Store.jsonField(data, "orderId")) || token == null
                || !"0".equals(Store.jsonField(data, "purchaseState"))) {
            return fail("The purchase could not be checked. Please contact us.");
        }
        if (!Store.PRODUCT_NEW.equals(product) && !Store.PRODUCT_AGAIN.equals(product)) return fail("This product is not sold.");
        Store.Purchase known = store.purchaseByOrder(orderId);
        if (known != null && known.member != m) return fail("This purchase belongs to another account.");
        if (known == null) store.purchases.add(new Store.Purchase(m, product, orderId, token, data));
        m.premium = true;
        String renewing = Store.jsonField(data, "autoRenewing");
        if (renewing != null) m.autoRenewing = renewing.equals("true") ? "1" : "0";
        return ok(known == null ? "Thank you! Your premium membership is now active." : "Your premium membership is active.");
    }

    private static boolean isApiPath(String path) {
        return path.matches("/(other|member|dating|setting|store)/[a-z0-9_]+\\.php");
    }

    // ---- before login ----

    private static Map<String, Object> appStart(Store store, Req r) {
        String appVer = r.p("app_ver");
        if (store.minimumVersion != null && Store.compareVersions(appVer, store.minimumVersion) < 0) {
            return reply(-12, "This version is no longer supported. Please update the app to continue.");
        }
        String hostType = r.host.startsWith("api2.") ? "2" : "1";
        if (!hostType.equals(store.serverType)) {
            Map<String, Object> data = Json.object();
            data.put("server_type", store.serverType);
            return reply(-11, "The service has moved. Please sign in again.", data);
        }
        Member m = member(store, r);
        if (m != null && !r.p("token_push").isEmpty()) m.tokenPush = r.p("token_push");

        Map<String, Object> data = Json.object();
        // -1: no member with this id and token, which the start screen routes to login
        data.put("status", m == null ? "-1" : String.valueOf(m.status));
        data.put("server_status", store.maintenanceMsg != null ? "1" : "0");
        data.put("server_msg", store.maintenanceMsg != null ? store.maintenanceMsg : "");
        data.put("update_choice_msg", store.latestVersion != null && Store.compareVersions(appVer, store.latestVersion) < 0
                ? "A new version of the app is available. Would you like to update now?" : "");
        data.put("ads_view_per", String.valueOf(store.adsViewPer));
        data.put("ads_video_per", String.valueOf(store.adsVideoPer));
        data.put("server_type", store.serverType);
        return ok("", data);
    }

    private static Map<String, Object> login(Store store, Req r) {
        String googleId = r.p("id"), googleToken = r.p("google_token");
        if (googleId.isEmpty() || googleToken.isEmpty()) return fail("Google sign-in failed. Please try again.");
        Member m = store.members.get(googleId);
        Map<String, Object> data = Json.object();
        if (m != null && m.status != 11) {
            m.googleToken = googleToken;
            m.token = store.newToken();
            data.put("id", m.id);
            data.put("token", m.token);
            data.put("status", String.valueOf(m.status));
            return ok("", data);
        }
        // no member yet (or one that stopped before choosing a gender): sign up with these
        data.put("id", googleId);
        data.put("google_token", googleToken);
        return reply(1, "Please sign up to continue.", data);
    }

    private static Map<String, Object> signup2(Store store, Req r) {
        String googleId = r.p("id"), googleToken = r.p("google_token"), sex = r.p("sex");
        if (googleId.isEmpty() || googleId.equals("null") || googleToken.isEmpty() || googleToken.equals("null")) {
            return fail("Please sign in with Google again.");
        }
        if (!sex.equals("1") && !sex.equals("2")) return fail("Please choose your gender.");
        Member m = store.members.get(googleId);
        if (m == null) m = store.newMember(googleId);
        else if (m.status != 11) return fail("This Google account has already signed up. Please log in.");
        m.googleToken = googleToken;
        m.sex = sex;
        m.sexWanted = sex.equals("1") ? 2 : 1;
        m.tokenPush = r.p("token_push");
        m.status = 12;
        m.token = store.newToken();
        Map<String, Object> data = Json.object();
        data.put("id", m.id);
        data.put("token", m.token);
        return ok("", data);
    }

    // ---- dating ----

    private static Map<String, Object> matchingList(Store store, final Member m, Req r) {
        Double lat = coordinate(r.p("latitude"), 90), lon = coordinate(r.p("longitude"), 180);
        if (lat != null && lon != null) {
            m.latitude = lat;
            m.longitude = lon;
        }
        if (m.status == 9) return reply(-12, "Your account has been stopped for breaking the rules. Please contact us.");
        if (m.status == 21) return reply(-21, "Your profile is being reviewed. You can start matching once it is approved.");
        if (m.dormant) return reply(-11, "Your account is dormant. Turn dormancy off in the settings to meet people again.");
        if (!m.photoUpdate.isEmpty()) return reply(-13, "Some of your photos need to be replaced before you can meet people.");
        if (!Store.visible(m)) return fail("Please finish your profile first.");

        List<Member> found = new ArrayList<Member>();
        for (Member c : store.members.values()) {
            if (c == m || !Store.visible(c) || store.choiceOf(m, c) != null || store.connection(m, c) != null) continue;
            if (m.sexWanted != 0 && !String.valueOf(m.sexWanted).equals(c.sex)) continue;
            int age = Store.age(c.birthday);
            if (age < m.ageStart || age > m.ageEnd) continue;
            double km = Store.distanceKm(m, c);
            if (km > m.distance) continue;
            found.add(c);
        }
        // members on top first, then the ones who already liked the asker, then the oldest members
        final Store s = store;
        Collections.sort(found, new Comparator<Member>() {
            @Override
            public int compare(Member x, Member y) {
                if (x.top != y.top) return x.top ? -1 : 1;
                boolean lx = s.liked(x, m), ly = s.liked(y, m);
                if (lx != ly) return lx ? -1 : 1;
                return x.seq - y.seq;
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Member c : found.subList(0, Math.min(10, found.size()))) {
            Map<String, Object> item = Json.object();
            item.put("seq", String.valueOf(c.seq));
            item.put("profile", Store.profile(c));
            item.put("nickname", c.nickname);
            putPhotos(store, item, c, r.host);
            item.put("want", Store.keywordText(c.want));
            item.put("distance", Store.distanceText(m, c));
            item.put("introduction", c.introduction);
            item.put("is_like", store.liked(c, m) ? "1" : "0");
            item.put("is_want", Collections.disjoint(c.want, m.want) ? "0" : "1");
            list.add(item);
        }
        Map<String, Object> extra = Json.object();
        extra.put("not_data_msg", "There is no one new to meet right now. Try widening your matching settings.");
        // 1 asks the app for a location fix; it sends none until it has one
        extra.put("search_location", lat == null || lon == null ? 1 : 0);
        Map<String, Object> reply = ok("", list);
        reply.put("extra_data", extra);
        return reply;
    }

    private static Map<String, Object> connectList(Store store, Member m, Req r) {
        List<Store.Connection> mine = new ArrayList<Store.Connection>();
        for (Store.Connection c : store.connections) {
            if (!c.finished && (c.a == m || c.b == m) && store.members.containsValue(c.partner(m))) mine.add(c);
        }
        Collections.sort(mine, new Comparator<Store.Connection>() {
            @Override
            public int compare(Store.Connection x, Store.Connection y) {
                return Long.compare(y.lastActivity, x.lastActivity);
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Store.Connection c : mine) {
            Member p = c.partner(m);
            List<Store.Message> talk = store.conversation(m, p);
            int unread = 0;
            for (Store.Message msg : talk) if (msg.from == p && !msg.read) unread++;
            Map<String, Object> item = Json.object();
            item.put("seq", String.valueOf(p.seq));
            item.put("nickname", p.nickname);
            item.put("photo1", store.photoUrl(p.photos[0], r.host));
            item.put("message_count", String.valueOf(unread));
            item.put("message", talk.isEmpty() ? "" : talk.get(talk.size() - 1).text);
            list.add(item);
        }
        return ok("", list);
    }

    /** Page size of message_list. */
    static final int PAGE = 30;

    /**
     * list_type 0: the latest page, oldest first; 1: the page before seq_message, newest first (the
     * chat inserts each at the top); 2: everything after seq_message, oldest first.
     */
    private static Map<String, Object> messageList(Store store, Member m, Req r) {
        Member p = store.bySeq(r.p("seq"));
        if (p == null || store.connection(m, p) == null) return fail("This conversation has ended.");
        List<Store.Message> talk = store.conversation(m, p);
        for (Store.Message msg : talk) if (msg.to == m) msg.read = true;

        String type = r.p("list_type");
        int pivot = number(r.p("seq_message"), -1);
        List<Store.Message> page = new ArrayList<Store.Message>();
        if (type.equals("1")) {
            if (pivot >= 0) {
                for (Store.Message msg : talk) if (msg.seq < pivot) page.add(msg);
                page = new ArrayList<Store.Message>(page.subList(Math.max(0, page.size() - PAGE), page.size()));
                Collections.reverse(page);
            }
        } else if (type.equals("2") && pivot >= 0) {
            for (Store.Message msg : talk) if (msg.seq > pivot) page.add(msg);
        } else {
            page.addAll(talk.subList(Math.max(0, talk.size() - PAGE), talk.size()));
        }
        List<Object> list = new ArrayList<Object>();
        for (Store.Message msg : page) {
            Map<String, Object> item = Json.object();
            item.put("seq", String.valueOf(msg.seq));
            item.put("is_me", msg.from == m ? "1" : "0");
            item.put("is_view", msg.read ? "1" : "0");
            item.put("cdate", Store.formatTime(msg.time));
            item.put("message", msg.text);
            list.add(item);
        }
        Map<String, Object> extra = Json.object();
        extra.put("nickname", p.nickname);
        extra.put("photo1", store.photoUrl(p.photos[0], r.host));
        extra.put("total_count", String.valueOf(talk.size()));
        extra.put("list_type", type);
        Map<String, Object> reply = ok("", list);
        reply.put("extra_data", extra);
        return reply;
    }

    // ---- settings ----

    private static Map<String, Object> settingEdit(Member m, Req r) {
        String v1 = r.p("val1");
        int n1 = number(v1, -1), n2 = number(r.p("val2"), -1);
        switch (r.p("edit_type")) {
            case "1":
                if (n1 < Store.AGE_MIN || n2 > Store.AGE_MAX || n2 < 0) return fail("Please choose ages from " + Store.AGE_MIN + " to " + Store.AGE_MAX + ".");
                if (n1 > n2) return fail("The first age can't be above the second.");
                m.ageStart = n1;
                m.ageEnd = n2;
                return ok("");
            case "2":
                if (n1 < Store.DISTANCE_MIN || n1 > Store.DISTANCE_MAX) return fail("Please choose a distance from " + Store.DISTANCE_MIN + " to " + Store.DISTANCE_MAX + " km.");
                m.distance = n1;
                return ok("");
            case "3":
                if (n1 < 0 || n1 > 2) return fail("Please choose who you want to meet.");
                m.sexWanted = n1;
                return ok("");
            case "4":
                if (n1 < 1 || n1 > 3) return fail("Please choose a data saving level.");
                m.dataSaving = n1;
                return ok("");
            case "5":
                // ProfileInfoActivity's connect switch sends "1".
                if (!v1.equals("0") && !v1.equals("1")) return fail("Please choose on or off.");
                m.top = v1.equals("1");
                return ok("");
            case "8": {
                // LocationActivity's pick sends a location code.
                String[] location = Store.location(v1);
                if (location == null) return fail("Please choose a location.");
                if (!location[2].equals("0") && !m.premium) return fail("This location is only for premium members.");
                m.location = location[0];
                return ok("Your location has been changed to " + location[1] + ".");
            }
            case "6":
                m.hideAge = v1.equals("1");
                return ok("");
            case "7":
                m.hideDistance = v1.equals("1");
                return ok("");
            default:
                return fail("Unknown setting.");
        }
    }

    // ---- shared checks ----

    private static void step(Member m, int from, int to) {
        if (m.status == from) m.status = to;
    }

    private static String birthdayError(String birthday) {
        int age = Store.age(birthday);
        if (age < 0) return "Please enter your birthday.";
        if (age < 18) return "You must be at least 18 years old.";
        if (age > 100) return "Please check your birthday.";
        return null;
    }

    private static String introductionError(String text) {
        if (text.trim().isEmpty()) return "Please write an introduction.";
        if (text.length() > 500) return "An introduction can have at most 500 characters.";
        return null;
    }

    /** Checks a comma-separated keyword list of one code type (3 to 10 known codes) into codes. */
    private static String keywordsError(String value, String type, List<String> codes) {
        for (String code : value.split(",")) {
            code = code.trim();
            if (code.isEmpty()) continue;
            if (!type.equals(Store.keywordType(code))) return "Unknown keyword: " + code;
            if (!codes.contains(code)) codes.add(code);
        }
        if (codes.size() < 3) return "Please choose at least 3 keywords.";
        if (codes.size() > 10) return "You can choose at most 10 keywords.";
        return null;
    }

    private static void putPhotos(Store store, Map<String, Object> data, Member m, String host) {
        for (int slot = 1; slot <= 5; slot++) data.put("photo" + slot, store.photoUrl(m.photos[slot - 1], host));
    }

    /** A base64 JPEG as the app sends it (with line breaks), or null. */
    static byte[] decodePhoto(String base64) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64);
            return Store.isJpeg(data) ? data : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Double coordinate(String s, double limit) {
        try {
            double d = Double.parseDouble(s);
            return Double.isNaN(d) || Math.abs(d) > limit ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

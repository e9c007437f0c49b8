// Stand-in for the app's PHP backend (not part of the app): one method per .php script, each
// working on the in-memory Data and replying with the JSON shapes the app's classes read.
package stubserver;

import static stubserver.Data.*;
import static stubserver.Json.obj;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Scripts {
    private final Map<String, String> p;
    /** The logged-in user (the first user_id sent), or null. */
    private final User me;
    private final long now = System.currentTimeMillis();

    Scripts(Map<String, String> params) {
        p = params;
        me = user(n("user_id"));
    }

    /** The reply of a script, or null for an unknown script. Runs with the data locked. */
    Object run(String script) {
        return switch (script) {
            case "login.php" -> login();
            case "register_user.php" -> register();
            case "sendloginbyemail.php" -> sendLogin();
            case "settings.php" -> settings();
            case "categories.php" -> categories.stream().map(c -> obj("cat_id", c.id, "cat", c.name)).toList();
            case "items_sorting-lists.php" -> itemsList();
            case "top_items_sorting-lists.php" -> topItems();
            case "items_add-new.php" -> addItem();
            case "items_edit-name.php" -> renameItem();
            case "search_items_to_insert.php" -> searchItems(category(s("category")), 10);
            case "search.php" -> searchItems(null, 50);
            case "search_suggestions.php" -> searchItems(null, 10);
            case "ratings_insert-new.php" -> rate();
            case "ratings_item-list.php" -> ratings.stream().filter(r -> r.itemId == n("itemId"))
                    .sorted(Comparator.comparingLong((Rating r) -> r.date).reversed())
                    .map(r -> obj("rating", r.rating, "username", user(r.userId).name, "user_id", r.userId)).toList();
            case "ratings_blitz.php" -> me == null ? List.of() : items.stream()
                    .filter(i -> rating(me.id, i.id) == null)
                    .sorted(Comparator.comparingLong((Item i) -> i.created).reversed())
                    .limit(20).map(this::itemJson).toList();
            case "reviews_item-list.php" -> reviewList(newest(r -> r.itemId == n("itemId")), 100);
            case "reviews_insert-new.php" -> addReview();
            case "reviews_edit.php" -> editReview();
            case "reviews_delete.php" -> deleteReview();
            case "reviews_upvote.php" -> upvote();
            case "reviews_report-spam.php" -> reportSpam();
            case "comments.php" -> comments();
            case "featured_explore.php" -> reviewList(newest(r -> true).sorted(Comparator.comparingLong(
                    (Review r) -> votes(r.id) + comments(r.id)).reversed()), 20);
            case "featured_trending_only.php" -> newTopics();
            case "featured_watching.php" -> reviewList(newest(r -> me != null && follows(me.id, r.userId)), 30);
            case "profile_stats.php" -> profileStats();
            case "profile_user-reviews.php" -> reviewList(newest(r -> r.userId == n("profile_user_id")), 100);
            case "profile_user-items.php" -> items.stream().filter(i -> i.userId == n("profile_user_id"))
                    .sorted(Comparator.comparing((Item i) -> i.name.toLowerCase())).map(this::itemJson).toList();
            case "profile_follow-user.php" -> follow();
            case "profile_get-people-list.php" -> peopleList();
            case "profile_upload-new-image.php" -> uploadPicture();
            case "profile_delete-user-image.php" -> me == null ? fail("Please log in first.")
                    : profilePics.remove(me.id) != null ? ok("Your picture was deleted.") : fail("You have no picture.");
            case "topusers.php" -> users.stream().filter(u -> u.active)
                    .sorted(Comparator.comparingInt((User u) -> u.score).reversed()).limit(25).map(Scripts::userJson).toList();
            case "search_for_users.php" -> s("query").isBlank() ? List.of() : users.stream()
                    .filter(u -> u.active && u.name.toLowerCase().contains(s("query").trim().toLowerCase()))
                    .sorted(Comparator.comparing((User u) -> u.name.toLowerCase())).map(Scripts::userJson).toList();
            case "wiki.php" -> wiki();
            case "gcm_register.php" -> gcmRegister();
            case "profile_send-brief-message.php" -> briefMessage();
            default -> null;
        };
    }

    // ---- helpers ----

    private String s(String key) {
        return p.getOrDefault(key, "");
    }

    private long n(String key) {
        try {
            return Long.parseLong(s(key).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, Object> ok(String message) {
        return obj("success", true, "message", message);
    }

    private static Map<String, Object> fail(String message) {
        return obj("success", false, "message", message);
    }

    /** Only the author or the admin (user 1) may change or delete a row. */
    private boolean mayChange(long ownerId) {
        return me != null && (me.id == ownerId || me.id == 1);
    }

    private static boolean follows(long follower, long followed) {
        return follows.stream().anyMatch(f -> f.follower == follower && f.followed == followed);
    }

    private static long votes(long reviewId) {
        return votes.stream().filter(v -> v.reviewId == reviewId).count();
    }

    private static long comments(long reviewId) {
        return comments.stream().filter(c -> c.reviewId == reviewId).count();
    }

    private static List<Rating> ratingsOf(Item i) {
        return ratings.stream().filter(r -> r.itemId == i.id).toList();
    }

    private static long reviewCount(Item i) {
        return reviews.stream().filter(r -> r.itemId == i.id).count();
    }

    private static double avg(Item i) {
        double a = ratingsOf(i).stream().mapToDouble(r -> r.rating).average().orElse(0);
        return Math.round(a * 100) / 100.0;
    }

    /** The average as the app's Item.rate / TopItem.avgrating text; "50%" when nobody rated it. */
    private static String rateText(Item i) {
        return ratingsOf(i).isEmpty() ? "50%" : String.valueOf(avg(i));
    }

    /** Points for a review, by its length. */
    static int points(String review) {
        int len = review.length();
        return len <= 10 ? 1 : len < 60 ? 3 : len < 120 ? 5 : 10;
    }

    /** The rank title for a score: one per level of 75 points, the last one open-ended. */
    static String title(int score) {
        String[] titles = {"Newbie", "Regular", "Critic", "Connoisseur", "Oracle"};
        return titles[Math.min(Math.max(score, 0) / 75, titles.length - 1)];
    }

    private static Map<String, Object> userJson(User u) {
        return obj("user_id", u.id, "username", u.name, "score", String.valueOf(u.score), "title", title(u.score));
    }

    private Map<String, Object> itemJson(Item i) {
        User owner = user(i.userId);
        return obj("item_id", i.id, "item", i.name, "cat_id", i.catId, "category", category(i.catId).name,
                "user_id", i.userId, "username", owner == null ? "" : owner.name, "rate", rateText(i),
                "total", String.valueOf(ratingsOf(i).size()), "reviewTotal", String.valueOf(reviewCount(i)),
                "wasRated", me != null && rating(me.id, i.id) != null ? "1" : "0", "wiki", i.wiki);
    }

    private Map<String, Object> reviewJson(Review r) {
        Item i = item(r.itemId);
        User author = user(r.userId);
        Rating rated = rating(r.userId, r.itemId);
        long good = votes(r.id);
        boolean voted = me != null && votes.stream().anyMatch(v -> v.reviewId == r.id && v.userId == me.id);
        return obj("review_id", r.id, "item_id", i.id, "item", i.name, "cat_id", i.catId,
                "category", category(i.catId).name, "user_id", r.userId, "username", author.name,
                "review", r.text, "date", r.date, "rating", rated == null ? "0" : String.valueOf(rated.rating),
                "score", title(author.score), "good", good, "voteCount", good, "chatCount", comments(r.id),
                "wasVoted", voted ? 1 : 0, "wiki", i.wiki);
    }

    /** Reviews matching a filter, newest first. */
    private static Stream<Review> newest(Predicate<Review> filter) {
        return reviews.stream().filter(filter).sorted(Comparator.comparingLong((Review r) -> r.date).reversed());
    }

    private List<Object> reviewList(Stream<Review> rs, int limit) {
        return rs.limit(limit).map(this::reviewJson).collect(Collectors.toList());
    }

    /** The favourite category (most rows) among the given item ids, or "nothing yet". */
    private static String favourite(Stream<Long> itemIds) {
        Map<String, Long> counts = itemIds.map(id -> category(item(id).catId).name)
                .collect(Collectors.groupingBy(c -> c, Collectors.counting()));
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey).findFirst().orElse("nothing yet");
    }

    // ---- scripts ----

    private Object login() {
        User u;
        if (!s("gId").isBlank()) {
            u = googleUser();
        } else {
            u = user(s("username"));
            if (u != null && (!u.active || u.password == null || !u.password.equals(s("password")))) {
                u = null;
            }
        }
        return u == null ? obj("success", "0", "username", "", "user_id", 0, "score", 0)
                : obj("success", "1", "username", u.name, "user_id", u.id, "score", u.score);
    }

    /** The user of a Google id: known by that id, else by email (then linked), else created. */
    private User googleUser() {
        User u = users.stream().filter(x -> s("gId").equals(x.gId)).findFirst().orElse(null);
        if (u == null && !s("email").isBlank()) {
            u = userByEmail(s("email"));
        }
        if (u == null) {
            String base = s("username").isBlank() ? "user" : s("username").trim(), name = base;
            for (int k = 2; user(name) != null; k++) {
                name = base + k;
            }
            u = new User(newId(), name, null, s("email").trim(), "", 0);
            users.add(u);
        }
        u.gId = s("gId");
        return u.active ? u : null;
    }

    private Object register() {
        String name = s("username").trim(), email = s("email").trim(), pw = s("password");
        String code;
        if (name.isEmpty() || email.isEmpty() || pw.length() < 6) {
            code = "2";
        } else if (!pw.equals(s("passwordConfirm"))) {
            code = "3";
        } else if (user(name) != null) {
            code = "4";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            code = "6";
        } else if (userByEmail(email) != null) {
            code = "5";
        } else {
            users.add(new User(newId(), name, pw, email, s("hometown").trim(), 0));
            code = "1";
        }
        return obj("message", code);
    }

    private Object sendLogin() {
        User u = userByEmail(s("email"));
        if (u == null) {
            return fail("No account uses that email address.");
        }
        Mail m = new Mail(u.email, "Your login", "Hello " + u.name + ",\nyour username is " + u.name
                + ".\nYour password is not sent by mail: change it under Settings > Account once logged in.");
        mails.add(m);
        System.out.println("[stub mail] to " + m.to + ": " + m.subject + "\n" + m.body);
        return ok("Your login was sent to " + u.email + ".");
    }

    private Object settings() {
        if (me == null) {
            return p.containsKey("updateUsername") ? obj("message", "2") : fail("Please log in first.");
        }
        if (p.containsKey("updateUsername")) {
            String name = s("updateUsername").trim();
            User other = user(name);
            String code = name.isEmpty() ? "2" : other != null && other != me ? "3" : "1";
            if (code.equals("1")) {
                me.name = name;
            }
            return obj("message", code);
        }
        if (p.containsKey("newPassword")) {
            String pw = s("newPassword");
            if (pw.length() < 6 || !pw.equals(s("confirmPassword"))) {
                return fail("The passwords must match and have at least 6 characters.");
            }
            me.password = pw;
            return ok("Your password was changed.");
        }
        if (p.containsKey("newEmail")) {
            String email = s("newEmail").trim();
            User other = userByEmail(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return fail("That email address is not valid.");
            } else if (other != null && other != me) {
                return fail("That email address is already being used.");
            }
            me.email = email;
            return ok("Your email was changed.");
        }
        if (p.containsKey("newHometown") && !s("newHometown").isBlank()) {
            me.hometown = s("newHometown").trim();
            return ok("Your hometown was changed.");
        }
        if (s("nToggle").equals("0") || s("nToggle").equals("1")) {
            me.notify = s("nToggle").equals("1");
            return ok("");
        }
        if (s("deleteAccount").equals("true")) {
            me.active = false;
            return ok("Your account was deactivated.");
        }
        return fail("Nothing was changed.");
    }

    private Object itemsList() {
        Category c = category(s("category"));
        if (c == null) {
            return List.of();
        }
        Comparator<Item> byName = Comparator.comparing(i -> i.name.toLowerCase());
        Comparator<Item> order = switch (s("sortType")) {
            case "Discussed" -> Comparator.comparingLong(Scripts::reviewCount).reversed().thenComparing(byName);
            case "Popular" -> Comparator.comparingInt((Item i) -> ratingsOf(i).size()).reversed().thenComparing(byName);
            case "New" -> Comparator.comparingLong((Item i) -> i.created).reversed();
            default -> byName;
        };
        List<Object> out = new ArrayList<>();
        if (s("includeFeatured").equals("true")) {
            Review best = reviews.stream().filter(r -> item(r.itemId).catId == c.id)
                    .max(Comparator.comparingLong((Review r) -> votes(r.id)).thenComparingLong(r -> r.date)).orElse(null);
            out.add(best == null
                    ? obj("item", "", "item_id", 0, "cat_id", c.id, "username", "", "review", "No reviews in " + c.name + " yet.")
                    : obj("item", item(best.itemId).name, "item_id", best.itemId, "cat_id", c.id,
                            "username", user(best.userId).name, "user_id", best.userId, "review", best.text,
                            "review_id", best.id));
        }
        items.stream().filter(i -> i.catId == c.id).sorted(order).forEach(i -> out.add(itemJson(i)));
        return out;
    }

    private Object topItems() {
        String sort = s("sortType");
        Stream<Item> its = items.stream();
        its = switch (sort) {
            case "Top" -> its.filter(i -> !ratingsOf(i).isEmpty()).sorted(Comparator.comparingDouble(Scripts::avg).reversed());
            case "Hated" -> its.filter(i -> !ratingsOf(i).isEmpty()).sorted(Comparator.comparingDouble(Scripts::avg));
            case "Discussed" -> its.sorted(Comparator.comparingLong(Scripts::reviewCount).reversed()
                    .thenComparing(i -> i.name.toLowerCase()));
            case "Popular" -> its.sorted(Comparator.comparingInt((Item i) -> ratingsOf(i).size()).reversed()
                    .thenComparing(i -> i.name.toLowerCase()));
            case "New" -> its.sorted(Comparator.comparingLong((Item i) -> i.created).reversed());
            default -> Stream.empty();
        };
        return its.limit(25).map(i -> {
            Map<String, Object> m = obj("item_id", i.id, "item", i.name, "category", category(i.catId).name, "cat_id", i.catId);
            if (sort.equals("Discussed")) {
                m.put("count", String.valueOf(reviewCount(i)));
            } else if (sort.equals("Popular")) {
                m.put("count", String.valueOf(ratingsOf(i).size()));
            } else {
                m.put("avgrating", rateText(i));
            }
            return m;
        }).toList();
    }

    private Object addItem() {
        Category c = category(s("category"));
        String name = s("newItem").trim();
        if (me == null || c == null || name.isEmpty()) {
            return fail(me == null ? "Please log in first." : "The item could not be added.");
        }
        if (item(c.id, name) != null) {
            return obj("success", true, "message", "", "result", "Already Used");
        }
        Item i = new Item(newId(), c.id, name, me.id, now);
        items.add(i);
        me.score += 3;
        return obj("success", true, "message", "", "result", "Added", "item_id", String.valueOf(i.id));
    }

    private Object renameItem() {
        Item i = item(n("itemId"));
        String name = s("newName").trim();
        if (i == null || name.isEmpty() || !mayChange(i.userId)) {
            return fail("The item could not be renamed.");
        }
        Item same = item(i.catId, name);
        if (same != null && same != i) {
            return obj("success", true, "result", "Already Used");
        }
        i.name = name;
        return obj("success", true, "result", "Name Changed");
    }

    /** Items whose name contains the query (in one category when given), by name. */
    private Object searchItems(Category c, int limit) {
        String q = s("query").trim().toLowerCase();
        if (q.isEmpty() || (c == null && p.containsKey("category"))) {
            return List.of();
        }
        return items.stream().filter(i -> (c == null || i.catId == c.id) && i.name.toLowerCase().contains(q))
                .sorted(Comparator.comparing((Item i) -> i.name.toLowerCase())).limit(limit).map(this::itemJson).toList();
    }

    private Object rate() {
        Item i = item(n("itemId"));
        double value;
        try {
            value = Double.parseDouble(s("rating"));
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (me == null || i == null || !s("insert").equals("1") || !(value > 0 && value <= 5)) {
            return obj("success", "0", "message", me == null ? "Please log in first." : "The rating could not be saved.");
        }
        Rating old = rating(me.id, i.id);
        if (old != null) {
            old.rating = value;
            old.date = now;
            return obj("success", "2", "message", "Your rating was changed.", "avg", avg(i));
        }
        ratings.add(new Rating(me.id, i.id, value, now));
        me.score += 1;
        return obj("success", "1", "message", "Your rating was saved.", "avg", avg(i));
    }

    private Object addReview() {
        Item i = item(n("itemId"));
        String text = s("review");
        if (me == null || i == null || text.isBlank()) {
            return fail(me == null ? "Please log in first." : "The review could not be saved.");
        }
        reviews.add(new Review(newId(), i.id, me.id, text, now));
        me.score += points(text);
        return ok("Your review was saved.");
    }

    private Object editReview() {
        Review r = review(n("reviewId"));
        if (r == null || s("newReview").isBlank() || !mayChange(r.userId)) {
            return fail("The review could not be edited.");
        }
        r.text = s("newReview");
        return ok("Your review was edited.");
    }

    private Object deleteReview() {
        Review r = review(n("reviewId"));
        if (r == null || !mayChange(r.userId)) {
            return fail("The review could not be deleted.");
        }
        reviews.remove(r);
        comments.removeIf(c -> c.reviewId == r.id);
        votes.removeIf(v -> v.reviewId == r.id);
        spamReports.removeIf(v -> v.reviewId == r.id);
        user(r.userId).score -= points(r.text);
        return ok("Your review was deleted.");
    }

    private Object upvote() {
        Review r = review(n("reviewId"));
        if (me == null || r == null) {
            return fail(me == null ? "You must be logged in to vote." : "That review is gone.");
        }
        if (!votes.removeIf(v -> v.reviewId == r.id && v.userId == me.id)) {
            votes.add(new Vote(r.id, me.id));
        }
        return ok("");
    }

    private Object reportSpam() {
        Review r = review(n("reviewId"));
        if (me == null || r == null) {
            return fail(me == null ? "Please log in first." : "That review is gone.");
        }
        if (spamReports.stream().anyMatch(v -> v.reviewId == r.id && v.userId == me.id)) {
            return fail("You already reported this review.");
        }
        spamReports.add(new Vote(r.id, me.id));
        return ok("Thanks, the review was reported.");
    }

    private Object comments() {
        if (s("commentList").equals("true")) {
            return Data.comments.stream().filter(c -> c.reviewId == n("parentReviewId"))
                    .sorted(Comparator.comparingLong((Comment c) -> c.date))
                    .map(c -> obj("comment_id", c.id, "user_id", c.userId, "username", user(c.userId).name,
                            "comment", c.text, "date", String.valueOf(c.date))).toList();
        }
        if (s("get_user_vote").equals("true")) {
            Review r = review(n("reviewId"));
            return r == null ? List.of() : List.of(obj("wasVoted",
                    me != null && votes.stream().anyMatch(v -> v.reviewId == r.id && v.userId == me.id) ? 1 : 0,
                    "vote_count", votes(r.id)));
        }
        if (s("insertComment").equals("true")) {
            Review r = review(n("parentReviewId"));
            if (me == null || r == null || s("newComment").isBlank()) {
                return fail("The comment could not be saved.");
            }
            Data.comments.add(new Comment(newId(), r.id, me.id, s("newComment"), now));
            me.score += 2;
            return ok("Your comment was saved.");
        }
        Comment c = comment(n("commentId"));
        if (c == null || !mayChange(c.userId)) {
            return fail("The comment could not be changed.");
        }
        if (s("commentEdit").equals("true") && !s("updatedComment").isBlank()) {
            c.text = s("updatedComment");
            return ok("Your comment was edited.");
        }
        if (s("commentDelete").equals("true")) {
            Data.comments.remove(c);
            user(c.userId).score -= 2;
            return ok("The comment was deleted.");
        }
        return fail("The comment could not be changed.");
    }

    /** New Topics: the latest review of each item, newest first. */
    private Object newTopics() {
        Set<Long> seen = new HashSet<>();
        return reviewList(newest(r -> true).filter(r -> seen.add(r.itemId)), 20);
    }

    private Object profileStats() {
        User u = p.containsKey("profile_user_id") ? user(n("profile_user_id")) : me;
        if (u == null) {
            return fail("No such user.");
        }
        return obj("user_id", u.id, "username", u.name, "score", u.score, "rank", title(u.score),
                "hometown", u.hometown,
                "countFollowing", follows.stream().filter(f -> f.follower == u.id).count(),
                "countFans", follows.stream().filter(f -> f.followed == u.id).count(),
                "isFriend", me != null && follows(me.id, u.id) ? 1 : 0,
                "rate", favourite(ratings.stream().filter(r -> r.userId == u.id).map(r -> r.itemId)),
                "talk", favourite(reviews.stream().filter(r -> r.userId == u.id).map(r -> r.itemId)),
                "countItems", items.stream().filter(i -> i.userId == u.id).count(),
                "countRatings", ratings.stream().filter(r -> r.userId == u.id).count(),
                "countReviews", reviews.stream().filter(r -> r.userId == u.id).count());
    }

    private Object follow() {
        User target = user(s("followUsername"));
        if (me == null || target == null || target == me) {
            return obj("success", false, "result", "error", "message", "That user cannot be followed.");
        }
        if (follows.removeIf(f -> f.follower == me.id && f.followed == target.id)) {
            return obj("success", true, "result", "Unfollow");
        }
        follows.add(new Follow(me.id, target.id));
        return obj("success", true, "result", "Follow");
    }

    private Object peopleList() {
        long id = n("profile_user_id");
        Stream<Long> ids = switch (s("pageType")) {
            case "fans" -> follows.stream().filter(f -> f.followed == id).map(f -> f.follower);
            case "watching" -> follows.stream().filter(f -> f.follower == id).map(f -> f.followed);
            default -> Stream.empty();
        };
        return ids.map(Data::user).map(Scripts::userJson).toList();
    }

    private Object uploadPicture() {
        byte[] jpeg;
        try {
            jpeg = Base64.getMimeDecoder().decode(s("File"));
        } catch (IllegalArgumentException e) {
            jpeg = new byte[0];
        }
        if (me == null || jpeg.length == 0) {
            return fail("The picture could not be saved.");
        }
        profilePics.put(me.id, jpeg);
        return ok("Your picture was saved.");
    }

    private Object wiki() {
        Item i = item(n("item_id"));
        String link = s("new_link").trim();
        if (me == null || i == null || link.isEmpty()) {
            return fail(me == null ? "Please log in first." : "The page could not be saved.");
        }
        i.wiki = link;
        wikiLinks.add(new WikiLink(i.id, me.id, link));
        return ok("Thanks! This page is now used for " + i.name + ".");
    }

    private Object gcmRegister() {
        if (me == null || (!s("unregister").equals("true") && s("regId").isBlank())) {
            return fail(me == null ? "Please log in first." : "No registration id.");
        }
        me.regId = s("unregister").equals("true") ? null : s("regId");
        return ok("");
    }

    private Object briefMessage() {
        User from = user(s("message_from_user")), to = user(s("message_to_user"));
        if (from == null || to == null || s("message").isBlank()) {
            return fail("The message could not be sent.");
        }
        briefMessages.add(new BriefMessage(from.name, to.name, s("message")));
        return ok("Message sent.");
    }
}

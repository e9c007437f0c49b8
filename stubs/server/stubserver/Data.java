// Stand-in for the app's PHP backend (not part of the app): the stub server's in-memory data.
// Tests read these public lists to check what the server stored; StubServer.reset() reseeds them.
//
// Seeded users (id, username / password):
//   1 admin / adminpass1   (the admin the app checks for; follows alice and bob)
//   2 alice / alicepass2   (follows bob)
//   3 bob   / bobpass33    (follows alice)
//   4 carol / carolpass4   (follows nobody, has rated only Alien and Blue Moon)
//   5 dave  / davepass55   (follows bob; email notifications off)
// Emails are <username>@mail.example. Rows created while running get ids from 100 up.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Data {
    private Data() {}

    public static final class User {
        public long id;
        public String name, password, email, hometown, regId, gId;
        public int score;
        public boolean notify = true, active = true;

        User(long id, String name, String password, String email, String hometown, int score) {
            this.id = id; this.name = name; this.password = password; this.email = email;
            this.hometown = hometown; this.score = score;
        }
    }

    public static final class Category {
        public long id;
        public String name;
        Category(long id, String name) { this.id = id; this.name = name; }
    }

    public static final class Item {
        public long id, catId, userId, created;
        public String name, wiki = "";
        Item(long id, long catId, String name, long userId, long created) {
            this.id = id; this.catId = catId; this.name = name; this.userId = userId; this.created = created;
        }
    }

    public static final class Rating {
        public long userId, itemId, date;
        public double rating;
        Rating(long userId, long itemId, double rating, long date) {
            this.userId = userId; this.itemId = itemId; this.rating = rating; this.date = date;
        }
    }

    public static final class Review {
        public long id, itemId, userId, date;
        public String text;
        Review(long id, long itemId, long userId, String text, long date) {
            this.id = id; this.itemId = itemId; this.userId = userId; this.text = text; this.date = date;
        }
    }

    public static final class Comment {
        public long id, reviewId, userId, date;
        public String text;
        Comment(long id, long reviewId, long userId, String text, long date) {
            this.id = id; this.reviewId = reviewId; this.userId = userId; this.text = text; this.date = date;
        }
    }

    /** An upvote of a review (reviewId) by a user, or a spam report of one. */
    public static final class Vote {
        public long reviewId, userId;
        Vote(long reviewId, long userId) { this.reviewId = reviewId; this.userId = userId; }
    }

    /** follower follows followed. */
    public static final class Follow {
        public long follower, followed;
        Follow(long follower, long followed) { this.follower = follower; this.followed = followed; }
    }

    public static final class WikiLink {
        public long itemId, userId;
        public String link;
        WikiLink(long itemId, long userId, String link) { this.itemId = itemId; this.userId = userId; this.link = link; }
    }

    /** A mail the server would have sent (sendloginbyemail.php). */
    public static final class Mail {
        public String to, subject, body;
        Mail(String to, String subject, String body) { this.to = to; this.subject = subject; this.body = body; }
    }

    /** A message received by profile_send-brief-message.php (user names as the app sends them). */
    public static final class BriefMessage {
        public String from, to, message;
        BriefMessage(String from, String to, String message) { this.from = from; this.to = to; this.message = message; }
    }

    public static final List<User> users = new ArrayList<>();
    public static final List<Category> categories = new ArrayList<>();
    public static final List<Item> items = new ArrayList<>();
    public static final List<Rating> ratings = new ArrayList<>();
    public static final List<Review> reviews = new ArrayList<>();
    public static final List<Comment> comments = new ArrayList<>();
    public static final List<Vote> votes = new ArrayList<>();
    public static final List<Follow> follows = new ArrayList<>();
    public static final List<Vote> spamReports = new ArrayList<>();
    public static final List<WikiLink> wikiLinks = new ArrayList<>();
    public static final List<Mail> mails = new ArrayList<>();
    public static final List<BriefMessage> briefMessages = new ArrayList<>();
    /** The scripts called over plain HTTP, in order. */
    public static final List<String> cleartext = new ArrayList<>();
    /** Stored profile pictures (JPEG bytes) by user id. */
    public static final Map<Long, byte[]> profilePics = new HashMap<>();

    private static long nextId;

    static long newId() { return nextId++; }

    public static User user(long id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    /** By username, ignoring case. */
    public static User user(String name) {
        return users.stream().filter(u -> u.name.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    public static User userByEmail(String email) {
        return users.stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    public static Category category(long id) {
        return categories.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    public static Category category(String name) {
        return categories.stream().filter(c -> c.name.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    public static Item item(long id) {
        return items.stream().filter(i -> i.id == id).findFirst().orElse(null);
    }

    /** The item of that name (ignoring case) in a category. */
    public static Item item(long catId, String name) {
        return items.stream().filter(i -> i.catId == catId && i.name.equalsIgnoreCase(name.trim()))
                .findFirst().orElse(null);
    }

    public static Review review(long id) {
        return reviews.stream().filter(r -> r.id == id).findFirst().orElse(null);
    }

    public static Comment comment(long id) {
        return comments.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    public static Rating rating(long userId, long itemId) {
        return ratings.stream().filter(r -> r.userId == userId && r.itemId == itemId).findFirst().orElse(null);
    }

    static synchronized void seed() {
        for (List<?> l : List.of(users, categories, items, ratings, reviews, comments, votes, follows,
                spamReports, wikiLinks, mails, briefMessages, cleartext)) {
            l.clear();
        }
        profilePics.clear();
        nextId = 100;
        long now = System.currentTimeMillis(), day = 86_400_000L;

        users.add(new User(1, "admin", "adminpass1", "admin@mail.example", "Springfield", 160));
        users.add(new User(2, "alice", "alicepass2", "alice@mail.example", "Portland", 95));
        users.add(new User(3, "bob", "bobpass33", "bob@mail.example", "Austin", 48));
        users.add(new User(4, "carol", "carolpass4", "carol@mail.example", "Denver", 12));
        users.add(new User(5, "dave", "davepass55", "dave@mail.example", "Boston", 30));
        user(5).notify = false;

        String[] cats = {"1 Movies", "2 Music", "3 Television", "4 Restaurants", "5 Games", "9 Beer",
            "10 Hot Sauces", "17 Whisky", "18 Celebrities", "32 Companies", "51 Recipes", "58 Cocktails"};
        for (String c : cats) {
            String[] p = c.split(" ", 2);
            categories.add(new Category(Long.parseLong(p[0]), p[1]));
        }

        // id, category, name, owner, days ago
        Object[][] its = {
            {1, 1, "The Matrix", 1, 60}, {2, 1, "Alien", 2, 40}, {3, 1, "Casablanca", 3, 30},
            {4, 1, "Up", 2, 5}, {5, 1, "Jaws", 4, 2},
            {6, 9, "Guinness", 1, 50}, {7, 9, "Pilsner Urquell", 3, 20}, {8, 9, "Blue Moon", 2, 10},
            {9, 9, "Duvel", 5, 1},
            {10, 2, "Abbey Road", 3, 15}, {11, 5, "Tetris", 5, 8}, {12, 17, "Lagavulin 16", 1, 3}};
        for (Object[] i : its) {
            items.add(new Item((int) i[0], (int) i[1], (String) i[2], (int) i[3], now - (int) i[4] * day));
        }
        item(1).wiki = "The_Matrix";

        // user, item, rating
        double[][] rs = {
            {1, 1, 5}, {2, 1, 4.5}, {3, 1, 4}, {5, 1, 5},            // The Matrix 4.625
            {2, 2, 4}, {3, 2, 3.5}, {4, 2, 4},                       // Alien 3.83
            {1, 3, 4.5}, {3, 3, 5},                                  // Casablanca 4.75
            {2, 4, 2},                                               // Up 2.0
            {1, 6, 4}, {2, 6, 3}, {3, 6, 4.5}, {5, 6, 2.5},          // Guinness 3.5
            {3, 7, 4}, {1, 7, 4},                                    // Pilsner Urquell 4.0
            {2, 8, 1.5}, {4, 8, 2}, {5, 8, 1},                       // Blue Moon 1.5
            {3, 10, 5}, {2, 10, 4}, {5, 11, 3}, {1, 12, 5}};         // 4.5, 3.0, 5.0
        for (int i = 0; i < rs.length; i++) {
            ratings.add(new Rating((long) rs[i][0], (long) rs[i][1], rs[i][2], now - (40 - i) * day));
        }

        // id, item, author, text, days ago
        Object[][] rv = {
            {1, 1, 1, "Still the best action movie ever made.", 55},
            {2, 1, 2, "Mind-bending; the lobby scene still holds up after all these years.", 20},
            {3, 1, 3, "Great.", 3},
            {4, 2, 2, "In space no one can hear you scream. Terrifying and beautiful.", 35},
            {5, 2, 5, "Slow start, brilliant finale.", 6},
            {6, 3, 3, "Here's looking at you, kid. A classic.", 25},
            {7, 6, 2, "Creamy and smooth, best on tap.", 45},
            {8, 6, 3, "A meal in a glass.", 12},
            {9, 7, 3, "Crisp, clean and bitter in the right way.", 18},
            {10, 7, 1, "The original pilsner.", 9},
            {11, 7, 5, "Good with food.", 0},
            {12, 8, 4, "Too sweet for me.", 4},
            {13, 10, 3, "Side two is perfect.", 14},
            {14, 11, 5, "Hours disappear.", 7},
            {15, 12, 1, "Smoky, peaty, long finish.", 2}};
        for (Object[] r : rv) {
            reviews.add(new Review((int) r[0], (int) r[1], (int) r[2], (String) r[3],
                    now - (int) r[4] * day - 3_600_000L));
        }

        // id, review, author, text, days ago
        Object[][] cs = {
            {1, 1, 2, "Agreed, totally.", 50}, {2, 1, 3, "The sequels though...", 40},
            {3, 4, 3, "Never watching it alone.", 30}, {4, 9, 1, "Try it in Pilsen.", 15},
            {5, 7, 5, "Nitro tap is the way.", 10}};
        for (Object[] c : cs) {
            comments.add(new Comment((int) c[0], (int) c[1], (int) c[2], (String) c[3], now - (int) c[4] * day));
        }

        int[][] vs = {{1, 2}, {1, 3}, {1, 5}, {4, 1}, {4, 3}, {7, 3}, {9, 2}, {6, 2}};
        for (int[] v : vs) {
            votes.add(new Vote(v[0], v[1]));
        }
        int[][] fs = {{2, 3}, {3, 2}, {1, 2}, {1, 3}, {5, 3}};
        for (int[] f : fs) {
            follows.add(new Follow(f[0], f[1]));
        }
    }
}

// Stands in for the app's cloud server (its accounts, robots and content, kept in memory); written for this project, not the real server.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The cloud's data and rules. Every endpoint is a method that takes the signed-in account (null
 * for the endpoints without ROBOT-AUTHORIZATION) and the request's parameters and returns the
 * reply {code, msg, data}. Callers hold the store's lock; nothing here is thread-safe alone.
 */
final class CloudStore {

    static final int OK = 200;
    static final int BAD_REQUEST = 400;
    static final int TOKEN_EXPIRED = 401;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;
    static final int CONFLICT = 409;
    static final int GONE = 410;

    static final long CODE_LIFETIME_MS = 10 * 60_000L;
    static final int CODE_ATTEMPTS = 5;
    static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600_000L;
    static final long TWO_STEP_WINDOW_MS = 10 * 60_000L;
    static final long STORAGE_TOTAL = 10L * 1024 * 1024 * 1024;
    static final int RECORD_KEEP_DAYS = 30;

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** The app sends picked days unpadded ("2024-3-5"). */
    private static final DateTimeFormatter QUERY_DAY = DateTimeFormatter.ofPattern("y-M-d");

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,20}$");
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{8,20}$");

    /** A reply before it is written as JSON. */
    static final class Reply {
        final int code;
        final String msg;
        final Object data;

        Reply(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("msg", msg);
            m.put("data", data);
            return m;
        }
    }

    static final class Account {
        String id;
        String username;
        String email;
        String salt;
        String passwordHash;
        LocalDateTime created;
        int badge;
        int cloud;
        int tfa;
        int totp;
        String totpSecret;
        String pendingTotpSecret;
        LocalDate dueDay;
        long twoStepUntil;
        final Map<String, int[]> pushSettings = new HashMap<>();
        final Map<Integer, Integer> skills = new TreeMap<>();
        final List<String> trials = new ArrayList<>();
        final List<Map<String, Object>> questionnaires = new ArrayList<>();
    }

    static final class Robot {
        String sn;
        String bindKey;
        CloudServer.Creds creds;
        String owner;
        long boundSeq;
        int isFirst;
    }

    static final class EmailCode {
        String email;
        String code;
        long expiresAt;
        int wrongAttempts;
        boolean used;
    }

    static final class Mail {
        final String to;
        final String subject;
        final String body;
        final String code;
        final String msgNo;
        final String password;

        Mail(String to, String subject, String body, String code, String msgNo, String password) {
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.code = code;
            this.msgNo = msgNo;
            this.password = password;
        }
    }

    static final class Message {
        long id;
        String owner;
        String title;
        String content;
        LocalDateTime date;
        long size;
        String url;
        String thumbUrl;
    }

    static final class Video {
        long id;
        String owner;
        String name;
        String url;
        String thumbUrl;
        long size;
        int fileType;
        long duration;
        LocalDateTime date;
        final List<String> filePaths = new ArrayList<>();
    }

    static final class Scratch {
        long id;
        String owner;
        String name;
        String scratch;
        LocalDateTime date;
        String author;
        String description;
    }

    static final class Product {
        final String id;
        final String name;
        final int price;
        final int duration;
        final String description;

        Product(String id, String name, int price, int duration, String description) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.duration = duration;
            this.description = description;
        }
    }

    static final class Order {
        long id;
        String owner;
        Product product;
        LocalDateTime date;
        LocalDate expireDate;
        int status;
        String clientSecret;
    }

    /** A file the server hands out under files/. */
    static final class StoredFile {
        final byte[] body;
        final String contentType;

        StoredFile(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    static final int ORDER_UNPAID = 1;
    static final int ORDER_PAID = 4;
    static final int ORDER_CLOSED = 6;

    private final SecureRandom random = new SecureRandom();
    String baseUrl = "";

    private long accountSeq = 10000;
    private long robotSeq;
    private long messageSeq = 100000;
    private long videoSeq;
    private long scratchSeq;
    private long orderSeq = 100000;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    final Map<String, Robot> robots = new LinkedHashMap<>();
    private final Map<String, EmailCode> codes = new HashMap<>();
    private final Map<String, List<Mail>> mails = new HashMap<>();
    private final NavigableMap<Long, Message> messages = new TreeMap<>();
    private final NavigableMap<Long, Message> notices = new TreeMap<>();
    private final NavigableMap<Long, Video> videos = new TreeMap<>();
    private final NavigableMap<Long, Scratch> scratches = new TreeMap<>();
    private final NavigableMap<Long, Order> orders = new TreeMap<>();
    final List<Product> products = new ArrayList<>();
    final Map<String, StoredFile> files = new HashMap<>();

    CloudStore() {
        products.add(new Product("1", "Free trial", 0, 7,
                "7 days of cloud recording with 10 GB of storage, once per account"));
        products.add(new Product("2", "Monthly plan", 499, 30,
                "30 days of cloud recording with 10 GB of storage"));
        products.add(new Product("3", "Yearly plan", 4999, 365,
                "365 days of cloud recording with 10 GB of storage"));
    }

    /*------------------------------ helpers ------------------------------*/

    static Reply ok(String msg, Object data) {
        return new Reply(OK, msg, data);
    }

    static Reply fail(int code, String msg) {
        return new Reply(code, msg, null);
    }

    /** Thrown by the parameter readers; the server answers it as {code: 400, msg}. */
    static final class BadRequest extends RuntimeException {
        BadRequest(String msg) {
            super(msg);
        }
    }

    static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? null : v.trim();
    }

    static String required(Map<String, String> p, String name) {
        String v = str(p, name);
        if (v == null || v.isEmpty()) {
            throw new BadRequest("Missing parameter: " + name);
        }
        return v;
    }

    static long number(Map<String, String> p, String name) {
        String v = required(p, name);
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new BadRequest("Invalid parameter: " + name);
        }
    }

    static int flag(Map<String, String> p, String name) {
        long v = number(p, name);
        if (v != 0 && v != 1) {
            throw new BadRequest("Invalid parameter: " + name);
        }
        return (int) v;
    }

    /** The optional day filter, or null when the request has none. */
    static LocalDate queryDay(Map<String, String> p) {
        String v = str(p, "date");
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(v.length() > 10 ? v.substring(0, 10).trim() : v, QUERY_DAY);
        } catch (DateTimeParseException e) {
            throw new BadRequest("Invalid parameter: date");
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" from a test hook; null means now. */
    static LocalDateTime hookDate(String date) {
        if (date == null) {
            return LocalDateTime.now().withNano(0);
        }
        if (date.length() <= 10) {
            return LocalDate.parse(date, QUERY_DAY).atStartOfDay();
        }
        return LocalDateTime.parse(date, DATE_TIME);
    }

    String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    String randomHex(int length) {
        return randomString("0123456789abcdef", length);
    }

    private String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(Account a, String password) {
        a.salt = randomHex(16);
        a.passwordHash = hash(a.salt, password);
    }

    Account byName(String username) {
        if (username == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(username)) {
                return a;
            }
        }
        return null;
    }

    Account byEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    Account require(String username) {
        Account a = byName(username);
        if (a == null) {
            throw new IllegalArgumentException("No account " + username);
        }
        return a;
    }

    /**
     * Pages a list kept in id order. num > 0 gives up to num items older than the cursor id (or
     * the newest ones when the cursor is 0); num < 0 gives up to -num items next newer than the
     * cursor; 0 gives none. Pages are newest first either way.
     */
    static <T> List<T> page(NavigableMap<Long, T> all, long cursor, long num, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        if (num == 0) {
            return out;
        }
        long n = Math.abs(num);
        if (num > 0 || cursor <= 0) {
            NavigableMap<Long, T> older = cursor > 0 ? all.headMap(cursor, false) : all;
            for (T t : older.descendingMap().values()) {
                if (keep.test(t)) {
                    out.add(t);
                    if (out.size() >= n) {
                        break;
                    }
                }
            }
        } else {
            for (T t : all.tailMap(cursor, false).values()) {
                if (keep.test(t)) {
                    out.add(t);
                    if (out.size() >= n) {
                        break;
                    }
                }
            }
            Collections.reverse(out);
        }
        return out;
    }

    /*------------------------------ mail ------------------------------*/

    private void sendMail(Mail mail) {
        mails.computeIfAbsent(mail.to.toLowerCase(), k -> new ArrayList<>()).add(mail);
        System.out.println("[cloud mail] To: " + mail.to + "\n[cloud mail] Subject: " + mail.subject
                + "\n[cloud mail] " + mail.body);
    }

    Mail lastMail(String email) {
        List<Mail> list = mails.get(email.toLowerCase());
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    Mail lastMailWith(String email, boolean withCode) {
        List<Mail> list = mails.get(email.toLowerCase());
        if (list == null) {
            return null;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Mail m = list.get(i);
            if (withCode ? m.code != null : m.password != null) {
                return m;
            }
        }
        return null;
    }

    /** Makes a code, keeps it under a new msgNo and mails it; returns the msgNo. */
    private String mailCode(String email) {
        EmailCode c = new EmailCode();
        c.email = email;
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.expiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;
        String msgNo = randomHex(16);
        codes.put(msgNo, c);
        sendMail(new Mail(email, "Your verification code",
                "Your verification code is " + c.code + " (request " + msgNo + "). It is valid for "
                        + (CODE_LIFETIME_MS / 60_000) + " minutes.", c.code, msgNo, null));
        return msgNo;
    }

    /** Null when msgNo holds this code for this e-mail; else the reply to give. Uses the code up. */
    private Reply checkCode(String email, String msgNo, String code) {
        EmailCode c = msgNo == null ? null : codes.get(msgNo);
        if (c == null || !c.email.equalsIgnoreCase(email)) {
            return fail(FORBIDDEN, "The verification code is incorrect");
        }
        if (c.used || System.currentTimeMillis() > c.expiresAt || c.wrongAttempts >= CODE_ATTEMPTS) {
            return fail(GONE, "The verification code has expired, please request a new one");
        }
        if (!c.code.equals(code)) {
            c.wrongAttempts++;
            return fail(FORBIDDEN, "The verification code is incorrect");
        }
        c.used = true;
        return null;
    }

    void expireCodes(String email) {
        for (EmailCode c : codes.values()) {
            if (c.email.equalsIgnoreCase(email)) {
                c.expiresAt = 0;
            }
        }
    }

    /*------------------------------ tokens ------------------------------*/

    private String issueToken(Account a) {
        String token = randomHex(40);
        tokens.put(token, new String[]{a.id, String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME_MS)});
        return token;
    }

    /** The account a live token belongs to, or null for a missing, unknown or expired one. */
    Account authorize(String token) {
        if (token == null) {
            return null;
        }
        String[] t = tokens.get(token.trim());
        if (t == null) {
            return null;
        }
        if (System.currentTimeMillis() >= Long.parseLong(t[1])) {
            tokens.remove(token.trim());
            return null;
        }
        return accounts.get(t[0]);
    }

    void expireTokens(Account a) {
        for (String[] t : tokens.values()) {
            if (t[0].equals(a.id)) {
                t[1] = "0";
            }
        }
    }

    private void dropTokens(Account a) {
        tokens.values().removeIf(t -> t[0].equals(a.id));
    }

    private Map<String, Object> loginData(Account a, String token) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", a.id);
        d.put("token", token);
        d.put("username", a.username);
        d.put("email", a.email);
        d.put("badge", String.valueOf(a.badge));
        return d;
    }

    /*------------------------------ sign-up and sign-in ------------------------------*/

    /** Null when the sign-up fields are acceptable and free; else the reply to give. */
    private Reply checkSignUp(String email, String username, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail(BAD_REQUEST, "Please enter a valid e-mail address");
        }
        if (username == null || !USERNAME.matcher(username).matches()) {
            return fail(BAD_REQUEST, "A user name has 3 to 20 letters, digits or underscores");
        }
        if (password == null || !PASSWORD.matcher(password).matches()) {
            return fail(BAD_REQUEST, "A password has 8 to 20 characters and no spaces");
        }
        if (byEmail(email) != null) {
            return fail(CONFLICT, "This e-mail address is already registered");
        }
        if (byName(username) != null) {
            return fail(CONFLICT, "This user name is already taken");
        }
        return null;
    }

    Reply verifyEmail(Account none, Map<String, String> p) {
        String password = p.get("password");
        Reply bad = checkSignUp(str(p, "email"), str(p, "username"), password);
        if (bad != null) {
            return bad;
        }
        if (!password.equals(p.get("rePassword"))) {
            return fail(BAD_REQUEST, "The passwords do not match");
        }
        return ok("The e-mail address can be registered", null);
    }

    Reply sendEmailCode(Account none, Map<String, String> p) {
        String email = str(p, "sendNo");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail(BAD_REQUEST, "Please enter a valid e-mail address");
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("msgNo", mailCode(email));
        return ok("The verification code has been sent", d);
    }

    Account createAccount(String email, String username, String password) {
        Account a = new Account();
        a.id = String.valueOf(++accountSeq);
        a.username = username;
        a.email = email;
        setPassword(a, password);
        a.created = LocalDateTime.now().withNano(0);
        a.skills.put(1, 0);
        a.skills.put(2, 0);
        accounts.put(a.id, a);
        return a;
    }

    Reply emailRegister(Account none, Map<String, String> p) {
        String email = str(p, "email");
        String username = str(p, "username");
        String password = p.get("password");
        Reply bad = checkSignUp(email, username, password);
        if (bad == null) {
            bad = checkCode(email, str(p, "msgNo"), str(p, "code"));
        }
        if (bad != null) {
            return bad;
        }
        Account a = createAccount(email, username, password);
        return ok("Registered", loginData(a, issueToken(a)));
    }

    Reply login(Account none, Map<String, String> p) {
        String name = str(p, "username");
        String password = p.get("password");
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return fail(BAD_REQUEST, "Please enter your user name or e-mail and your password");
        }
        Account a = name.contains("@") ? byEmail(name) : byName(name);
        if (a == null || !a.passwordHash.equals(hash(a.salt, password))) {
            return fail(FORBIDDEN, "Incorrect user name or password");
        }
        if (a.tfa == 1) {
            a.twoStepUntil = System.currentTimeMillis() + TWO_STEP_WINDOW_MS;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("msgNo", mailCode(a.email));
            d.put("email", a.email);
            return ok("Two-step verification: a code has been sent to your e-mail", d);
        }
        return ok("Signed in", loginData(a, issueToken(a)));
    }

    /**
     * Second step of a sign-in whose password was right: the code mailed under msgNo (the one
     * login sent or a newer one from sendEmailCode), or the authenticator app's current code when
     * one is set up.
     */
    Reply tfa(Account none, Map<String, String> p) {
        String email = str(p, "email");
        String code = str(p, "code");
        Account a = byEmail(email);
        if (a == null) {
            return fail(NOT_FOUND, "No account uses this e-mail address");
        }
        if (System.currentTimeMillis() > a.twoStepUntil) {
            return fail(FORBIDDEN, "Please sign in with your password first");
        }
        boolean byApp = a.totp == 1 && Totp.verify(a.totpSecret, code, System.currentTimeMillis());
        if (!byApp) {
            Reply bad = checkCode(email, str(p, "msgNo"), code);
            if (bad != null) {
                return bad;
            }
        }
        a.twoStepUntil = 0;
        return ok("Signed in", loginData(a, issueToken(a)));
    }

    /** Sets a new random password and mails it; the sessions signed in so far end. */
    Reply resetPassword(Account none, Map<String, String> p) {
        String name = str(p, "username");
        if (name == null || name.isEmpty()) {
            return fail(BAD_REQUEST, "Please enter your user name or e-mail");
        }
        Account a = name.contains("@") ? byEmail(name) : byName(name);
        if (a == null) {
            return fail(NOT_FOUND, "No account has this user name or e-mail address");
        }
        String password = randomString("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789", 12);
        setPassword(a, password);
        dropTokens(a);
        sendMail(new Mail(a.email, "Your password has been reset",
                "Hello " + a.username + ", your new password is " + password
                        + " . Sign in with it and change it in the app's account settings.",
                null, null, password));
        return ok("A new password has been sent to your e-mail", null);
    }

    /*------------------------------ account ------------------------------*/

    Reply info(Account a, Map<String, String> p) {
        long scratchCount = scratches.values().stream().filter(s -> a.id.equals(s.owner)).count();
        long videoCount = videos.values().stream().filter(v -> a.id.equals(v.owner)).count();
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", a.id);
        d.put("username", a.username);
        d.put("email", a.email);
        d.put("create_time", a.created.format(DATE_TIME));
        d.put("level", "1");
        d.put("scratch_num", String.valueOf(scratchCount));
        d.put("scratch_star", "0");
        d.put("monitoring_num", String.valueOf(videoCount));
        d.put("member", isMember(a) ? 1 : 0);
        d.put("dueDay", a.dueDay == null ? null : a.dueDay.format(DAY));
        d.put("cloud", a.cloud);
        d.put("tfa", a.tfa);
        d.put("totp", a.totp);
        return ok("OK", d);
    }

    static boolean isMember(Account a) {
        return a.dueDay != null && !a.dueDay.isBefore(LocalDate.now());
    }

    Reply changePassword(Account a, Map<String, String> p) {
        String old = p.get("oldPassword");
        String password = p.get("password");
        if (old == null || !a.passwordHash.equals(hash(a.salt, old))) {
            return fail(FORBIDDEN, "The old password is incorrect");
        }
        if (password == null || !PASSWORD.matcher(password).matches()) {
            return fail(BAD_REQUEST, "A password has 8 to 20 characters and no spaces");
        }
        setPassword(a, password);
        return ok("The password has been changed", null);
    }

    Reply deleteAccount(Account a, Map<String, String> p) {
        dropTokens(a);
        for (Robot r : robots.values()) {
            if (a.id.equals(r.owner)) {
                r.owner = null;
            }
        }
        messages.values().removeIf(m -> a.id.equals(m.owner));
        for (Iterator<Video> it = videos.values().iterator(); it.hasNext(); ) {
            Video v = it.next();
            if (a.id.equals(v.owner)) {
                v.filePaths.forEach(files::remove);
                it.remove();
            }
        }
        scratches.values().removeIf(s -> a.id.equals(s.owner));
        orders.values().removeIf(o -> a.id.equals(o.owner));
        accounts.remove(a.id);
        return ok("The account has been deleted", null);
    }

    Reply tfaSettings(Account a, Map<String, String> p) {
        a.tfa = flag(p, "flag");
        return ok(a.tfa == 1 ? "Two-step verification is on" : "Two-step verification is off", null);
    }

    Reply totpKey(Account a, Map<String, String> p) {
        a.pendingTotpSecret = Totp.newSecret(random);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("secretKey", a.pendingTotpSecret);
        return ok("OK", d);
    }

    Reply verifyTotp(Account a, Map<String, String> p) {
        String secret = required(p, "secretKey");
        String code = str(p, "code");
        if (!secret.equals(a.pendingTotpSecret) && !secret.equals(a.totpSecret)) {
            return fail(BAD_REQUEST, "This key is not the one handed out, please fetch a new key");
        }
        if (!Totp.verify(secret, code, System.currentTimeMillis())) {
            return fail(FORBIDDEN, "The verification code is incorrect");
        }
        a.totpSecret = secret;
        a.pendingTotpSecret = null;
        a.totp = 1;
        return ok("The authenticator app is set up", null);
    }

    Reply deleteTotp(Account a, Map<String, String> p) {
        a.totp = 0;
        a.totpSecret = null;
        a.pendingTotpSecret = null;
        return ok("The authenticator app has been removed", null);
    }

    Reply questionNaire(Account a, Map<String, String> p) {
        String s = str(p, "score");
        Integer score = null;
        if (s != null && !s.isEmpty()) {
            score = (int) number(p, "score");
            if (score < 0 || score > 5) {
                throw new BadRequest("Invalid parameter: score");
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("score", score);
        answer.put("comment", p.get("comment"));
        answer.put("remark", p.get("remark"));
        answer.put("date", LocalDateTime.now().withNano(0).format(DATE_TIME));
        a.questionnaires.add(answer);
        return ok("Thank you for your feedback", null);
    }

    /*------------------------------ robots ------------------------------*/

    CloudServer.Creds addRobot(String sn, String bindKey) {
        Robot r = robots.get(sn);
        if (r == null) {
            r = new Robot();
            r.sn = sn;
            r.creds = new CloudServer.Creds(sn,
                    randomString("ABCDEFGHJKLMNPRSTUVWXYZ123456789", 20),
                    "u" + randomString("abcdefghijkmnpqrstuvwxyz23456789", 7),
                    randomString("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789", 12),
                    randomHex(16));
            robots.put(sn, r);
        }
        r.bindKey = bindKey;
        return r.creds;
    }

    private static Map<String, Object> credsData(CloudServer.Creds c, boolean withSn) {
        Map<String, Object> d = new LinkedHashMap<>();
        if (withSn) {
            d.put("sn", c.sn);
        }
        d.put("uid", c.uid);
        d.put("user", c.user);
        d.put("passwd", c.passwd);
        d.put("key", c.key);
        return d;
    }

    private Robot ownRobot(Account a, String sn) {
        Robot r = sn == null ? null : robots.get(sn);
        return r != null && a.id.equals(r.owner) ? r : null;
    }

    /**
     * Binds when the key is right and nobody else has the robot. A robot the server has not met
     * yet answers 404 (the app keeps polling); a wrong key or another owner answers 200 with data
     * null, which the app shows as "no permission".
     */
    Reply bind(Account a, Map<String, String> p) {
        String sn = required(p, "sn");
        String bindKey = str(p, "bindKey");
        int isFirst = (int) number(p, "isFirst");
        Robot r = robots.get(sn);
        if (r == null) {
            return fail(NOT_FOUND, "The robot has not connected to the cloud yet");
        }
        if (r.bindKey == null || !r.bindKey.equals(bindKey)) {
            return ok("No permission to bind this robot", null);
        }
        if (r.owner != null && !r.owner.equals(a.id)) {
            return ok("This robot is bound to another account", null);
        }
        if (r.owner == null) {
            r.owner = a.id;
            r.boundSeq = ++robotSeq;
            r.isFirst = isFirst;
            a.pushSettings.put(sn, new int[]{1, 1});
            return ok("The robot is bound", credsData(r.creds, false));
        }
        return ok("The robot is already bound to this account", credsData(r.creds, false));
    }

    Reply unbind(Account a, Map<String, String> p) {
        Robot r = ownRobot(a, required(p, "sn"));
        if (r == null) {
            return fail(NOT_FOUND, "This robot is not bound to your account");
        }
        r.owner = null;
        a.pushSettings.remove(r.sn);
        return ok("The robot is unbound", null);
    }

    private List<Robot> robotsOf(Account a) {
        List<Robot> list = new ArrayList<>();
        for (Robot r : robots.values()) {
            if (a.id.equals(r.owner)) {
                list.add(r);
            }
        }
        list.sort((x, y) -> Long.compare(x.boundSeq, y.boundSeq));
        return list;
    }

    Reply queryRobot(Account a, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Robot r : robotsOf(a)) {
            list.add(credsData(r.creds, true));
        }
        return ok("OK", list);
    }

    Reply queryPushMsgSettings(Account a, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Robot r : robotsOf(a)) {
            int[] s = a.pushSettings.computeIfAbsent(r.sn, k -> new int[]{1, 1});
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("sn", r.sn);
            d.put("appPush", s[0]);
            d.put("emailPush", s[1]);
            list.add(d);
        }
        return ok("OK", list);
    }

    Reply pushMsgSettings(Account a, Map<String, String> p) {
        Robot r = ownRobot(a, required(p, "sn"));
        int app = flag(p, "appPush");
        int email = flag(p, "emailPush");
        if (r == null) {
            return fail(NOT_FOUND, "This robot is not bound to your account");
        }
        a.pushSettings.put(r.sn, new int[]{app, email});
        return ok("Saved", null);
    }

    /*------------------------------ messages ------------------------------*/

    Message addMessage(Account owner, String title, String content, String date, long size, String url,
                       String thumbUrl) {
        Message m = new Message();
        m.id = ++messageSeq;
        m.owner = owner == null ? null : owner.id;
        m.title = title;
        m.content = content;
        m.date = hookDate(date);
        m.size = size;
        m.url = url;
        m.thumbUrl = thumbUrl;
        (owner == null ? notices : messages).put(m.id, m);
        return m;
    }

    private static Map<String, Object> messageData(Message m, boolean withExt) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", String.valueOf(m.id));
        d.put("title", m.title);
        d.put("content", m.content);
        d.put("date", m.date.format(DATE_TIME));
        if (withExt) {
            Map<String, Object> ext = new LinkedHashMap<>();
            ext.put("size", m.size);
            ext.put("url", m.url);
            ext.put("thumbUrl", m.thumbUrl);
            d.put("ext", ext);
        }
        return d;
    }

    Reply queryPushMessage(Account a, Map<String, String> p) {
        String idText = str(p, "id");
        long cursor;
        try {
            cursor = idText == null || idText.isEmpty() ? 0 : Long.parseLong(idText);
        } catch (NumberFormatException e) {
            throw new BadRequest("Invalid parameter: id");
        }
        long num = number(p, "num");
        LocalDate day = queryDay(p);
        List<Object> list = new ArrayList<>();
        for (Message m : page(messages, cursor, num,
                m -> a.id.equals(m.owner) && (day == null || m.date.toLocalDate().equals(day)))) {
            list.add(messageData(m, true));
        }
        return ok("OK", list);
    }

    Reply queryNotice(Account a, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Message m : notices.descendingMap().values()) {
            list.add(messageData(m, false));
        }
        return ok("OK", list);
    }

    Reply queryEarliestPushMessage(Account a, Map<String, String> p) {
        for (Message m : messages.values()) {
            if (a.id.equals(m.owner)) {
                return ok("OK", String.valueOf(m.id));
            }
        }
        return ok("OK", "");
    }

    Reply deleteAllPushMessage(Account a, Map<String, String> p) {
        messages.values().removeIf(m -> a.id.equals(m.owner));
        return ok("All messages have been deleted", null);
    }

    /*------------------------------ cloud videos ------------------------------*/

    /** Keeps a body under files/ and returns its path below the base URL. */
    String putFile(String name, byte[] body) {
        String path = "files/" + randomHex(24) + "/" + name;
        files.put(path, new StoredFile(body, contentType(name)));
        return path;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    Video addVideo(Account owner, String name, int fileType, long duration, String date, byte[] body,
                   byte[] thumb) {
        Video v = new Video();
        v.id = ++videoSeq;
        v.owner = owner.id;
        v.name = name;
        v.fileType = fileType;
        v.duration = duration;
        v.date = hookDate(date);
        v.size = body.length;
        v.filePaths.add(putFile(name, body));
        v.url = baseUrl + v.filePaths.get(0);
        if (thumb != null) {
            int dot = name.lastIndexOf('.');
            v.filePaths.add(putFile((dot > 0 ? name.substring(0, dot) : name) + "_thumb.jpg", thumb));
            v.thumbUrl = baseUrl + v.filePaths.get(1);
        }
        videos.put(v.id, v);
        return v;
    }

    private void removeVideo(Video v) {
        v.filePaths.forEach(files::remove);
        videos.remove(v.id);
    }

    Reply queryVideos(Account a, Map<String, String> p) {
        long cursor = number(p, "id");
        long num = number(p, "num");
        LocalDate day = queryDay(p);
        List<Object> list = new ArrayList<>();
        for (Video v : page(videos, cursor, num,
                v -> a.id.equals(v.owner) && (day == null || v.date.toLocalDate().equals(day)))) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", v.id);
            d.put("name", v.name);
            d.put("url", v.url);
            d.put("thumb_url", v.thumbUrl);
            d.put("file_size", v.size);
            d.put("file_type", v.fileType);
            d.put("duration", v.duration);
            d.put("date", v.date.format(DATE_TIME));
            d.put("expire_date", v.date.toLocalDate().plusDays(RECORD_KEEP_DAYS).format(DAY));
            list.add(d);
        }
        return ok("OK", list);
    }

    Reply deleteVideos(Account a, Map<String, String> p) {
        String text = required(p, "ids");
        JsonArray ids;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonArray()) {
                throw new BadRequest("Invalid parameter: ids");
            }
            ids = e.getAsJsonArray();
        } catch (RuntimeException e) {
            throw new BadRequest("Invalid parameter: ids");
        }
        int deleted = 0;
        for (JsonElement e : ids) {
            long id;
            try {
                id = e.getAsLong();
            } catch (RuntimeException ex) {
                throw new BadRequest("Invalid parameter: ids");
            }
            Video v = videos.get(id);
            if (v != null && a.id.equals(v.owner)) {
                removeVideo(v);
                deleted++;
            }
        }
        return ok(deleted + " files deleted", null);
    }

    Reply deleteAllVideos(Account a, Map<String, String> p) {
        List<Video> own = new ArrayList<>();
        for (Video v : videos.values()) {
            if (a.id.equals(v.owner)) {
                own.add(v);
            }
        }
        own.forEach(this::removeVideo);
        return ok(own.size() + " files deleted", null);
    }

    Reply memoryStatistics(Account a, Map<String, String> p) {
        long used = 0;
        for (Video v : videos.values()) {
            if (a.id.equals(v.owner)) {
                used += v.size;
            }
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("size", used);
        d.put("totalSize", STORAGE_TOTAL);
        return ok("OK", d);
    }

    Reply cloudServiceSettings(Account a, Map<String, String> p) {
        a.cloud = flag(p, "flag");
        return ok(a.cloud == 1 ? "Cloud upload is on" : "Cloud upload is off", null);
    }

    /*------------------------------ scratch ------------------------------*/

    Scratch addExample(String name, String author, String description, String scratch) {
        Scratch s = new Scratch();
        s.id = ++scratchSeq;
        s.name = name;
        s.author = author;
        s.description = description;
        s.scratch = scratch;
        s.date = LocalDateTime.now().withNano(0);
        scratches.put(s.id, s);
        return s;
    }

    /** A name the account already saved is overwritten (same id); a new name gets a new entry. */
    Reply saveScratch(Account a, Map<String, String> p) {
        String name = required(p, "name");
        String scratch = p.get("scratch");
        if (scratch == null || scratch.isEmpty()) {
            throw new BadRequest("Missing parameter: scratch");
        }
        for (Scratch s : scratches.values()) {
            if (a.id.equals(s.owner) && s.name.equals(name)) {
                s.scratch = scratch;
                s.date = LocalDateTime.now().withNano(0);
                return ok("Saved", null);
            }
        }
        Scratch s = new Scratch();
        s.id = ++scratchSeq;
        s.owner = a.id;
        s.name = name;
        s.scratch = scratch;
        s.date = LocalDateTime.now().withNano(0);
        scratches.put(s.id, s);
        return ok("Saved", null);
    }

    Reply queryScratch(Account a, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Scratch s : page(scratches, number(p, "id"), number(p, "num"), s -> a.id.equals(s.owner))) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", s.id);
            d.put("name", s.name);
            d.put("date", s.date.format(DATE_TIME));
            list.add(d);
        }
        return ok("OK", list);
    }

    Reply queryExampleScratch(Account a, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Scratch s : page(scratches, number(p, "id"), number(p, "num"), s -> s.owner == null)) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", s.id);
            d.put("name", s.name);
            d.put("date", s.date.format(DATE_TIME));
            d.put("author", s.author);
            d.put("description", s.description);
            list.add(d);
        }
        return ok("OK", list);
    }

    /** The account's own programs and the examples can be downloaded. */
    Reply downloadScratch(Account a, Map<String, String> p) {
        Scratch s = scratches.get(number(p, "id"));
        if (s == null || (s.owner != null && !a.id.equals(s.owner))) {
            return fail(NOT_FOUND, "No such program");
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("scratch", s.scratch);
        return ok("OK", d);
    }

    Reply deleteScratch(Account a, Map<String, String> p) {
        Scratch s = scratches.get(number(p, "id"));
        if (s == null || !a.id.equals(s.owner)) {
            return fail(NOT_FOUND, "No such program");
        }
        scratches.remove(s.id);
        return ok("Deleted", null);
    }

    /*------------------------------ skills ------------------------------*/

    Reply querySkills(Account a, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : a.skills.entrySet()) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", e.getKey());
            d.put("status", e.getValue());
            d.put("url", baseUrl + "skills/" + e.getKey() + "/signin");
            list.add(d);
        }
        return ok("OK", list);
    }

    /** The voice-assistant sign-in's authorization code for a skill named as the app's link types name it. */
    Reply enableSkill(Account a, Map<String, String> p) {
        String skill = required(p, "skill");
        required(p, "code");
        int id = "amazon_alexa_custom".equals(skill) ? 1 : "google_home".equals(skill) ? 2 : 0;
        if (id == 0) {
            return fail(NOT_FOUND, "No such skill");
        }
        a.skills.put(id, 1);
        return ok("Linked", null);
    }

    /*------------------------------ products and orders ------------------------------*/

    Product product(String id) {
        for (Product pr : products) {
            if (pr.id.equals(id)) {
                return pr;
            }
        }
        return null;
    }

    Reply queryProducts(Account a, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Product pr : products) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", pr.id);
            d.put("name", pr.name);
            d.put("price", pr.price);
            d.put("duration", pr.duration);
            d.put("description", pr.description);
            list.add(d);
        }
        return ok("OK", list);
    }

    /** Records the request only; it grants no membership. */
    Reply trial(Account a, Map<String, String> p) {
        Product pr = product(required(p, "productId"));
        if (pr == null) {
            return fail(NOT_FOUND, "No such product");
        }
        if (pr.price != 0) {
            return fail(BAD_REQUEST, "This product is not a free trial");
        }
        if (a.trials.contains(pr.id)) {
            return fail(CONFLICT, "You have already requested this trial");
        }
        a.trials.add(pr.id);
        return ok("Your trial request has been received", null);
    }

    Order findOrder(String id) {
        try {
            return id == null ? null : orders.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A new unpaid order, or the unpaid order given by id, with the secret the payment form uses. */
    Reply payment(Account a, Map<String, String> p) {
        Product pr = product(required(p, "productId"));
        if (pr == null) {
            return fail(NOT_FOUND, "No such product");
        }
        if (pr.price == 0) {
            return fail(BAD_REQUEST, "A free trial is not paid for");
        }
        String orderId = str(p, "id");
        Order o;
        if (orderId != null && !orderId.isEmpty()) {
            o = findOrder(orderId);
            if (o == null || !a.id.equals(o.owner)) {
                return fail(NOT_FOUND, "No such order");
            }
            if (o.status >= ORDER_PAID) {
                return fail(BAD_REQUEST, "This order is already paid or closed");
            }
            if (o.product != pr) {
                return fail(BAD_REQUEST, "This order is for another product");
            }
        } else {
            o = new Order();
            o.id = ++orderSeq;
            o.owner = a.id;
            o.product = pr;
            o.date = LocalDateTime.now().withNano(0);
            o.expireDate = o.date.toLocalDate().plusDays(pr.duration);
            o.status = ORDER_UNPAID;
            o.clientSecret = "pi_" + randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 24)
                    + "_secret_" + randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 24);
            orders.put(o.id, o);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("clientSecret", o.clientSecret);
        return ok("Order " + o.id + " is waiting for payment", d);
    }

    Reply queryOrders(Account a, Map<String, String> p) {
        String idText = required(p, "id");
        long cursor;
        try {
            cursor = Long.parseLong(idText);
        } catch (NumberFormatException e) {
            throw new BadRequest("Invalid parameter: id");
        }
        List<Object> list = new ArrayList<>();
        for (Order o : page(orders, cursor, number(p, "num"), o -> a.id.equals(o.owner))) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", String.valueOf(o.id));
            d.put("productId", o.product.id);
            d.put("name", o.product.name);
            d.put("amount", o.product.price);
            d.put("duration", o.product.duration);
            d.put("date", o.date.format(DATE_TIME));
            d.put("expireDate", o.expireDate.format(DAY));
            d.put("status", o.status);
            list.add(d);
        }
        return ok("OK", list);
    }

    Reply cancelOrder(Account a, Map<String, String> p) {
        Order o = findOrder(required(p, "id"));
        if (o == null || !a.id.equals(o.owner)) {
            return fail(NOT_FOUND, "No such order");
        }
        if (o.status >= ORDER_PAID) {
            return fail(BAD_REQUEST, "Only an unpaid order can be cancelled");
        }
        o.status = ORDER_CLOSED;
        return ok("The order is cancelled", null);
    }
}

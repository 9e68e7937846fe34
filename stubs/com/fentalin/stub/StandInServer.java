// Stand-in for the exchange's backend (UserApi, FormUtils) and the MoEngage in-app and integration-verifier routes: state in memory, mails and texts in an outbox.
package com.fentalin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on 127.0.0.1 and answers the routes the app and the SDK call from what it holds: users,
 * codes, tokens, KYC data, bank accounts, in-app campaigns and device registrations. Codes and
 * links that a real backend would mail or text go into an outbox. Routes under stub/ are its own.
 */
public class StandInServer {

    /** The web app, which the mailed links open (the app takes them as deep links). */
    static final String WEB_URL = "https://m.exchange.example/";
    static final long CODE_TTL_MILLIS = 10 * 60 * 1000L;
    static final long LINK_TTL_MILLIS = 60 * 60 * 1000L;
    /** More codes than this to one person for one purpose within the window answer 429. */
    static final int SENDS_PER_WINDOW = 5;
    static final long SEND_WINDOW_MILLIS = 10 * 60 * 1000L;

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Pattern PASSWORD = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[\\S]{8,}");
    static final Pattern PHONE = Pattern.compile("\\d{6,14}");
    static final Pattern ACCOUNT_NUMBER = Pattern.compile("\\d{9,18}");
    static final Pattern IFSC = Pattern.compile("[A-Z]{4}0[A-Z0-9]{6}");
    static final Pattern KYC_ROUTE = Pattern.compile("api/(v1|v2)/kycs/(settings|update_images|update_kyc)");
    static final Pattern KYC_IMAGE_PART = Pattern.compile("kyc_image\\[(.+)]");
    static final String[] LINK_ACTIONS = {"reset_password", "verify_set_withdrawal_password",
            "verify_unset_withdrawal_password", "verify_withdrawal_request"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private boolean log;

    private final JSONArray countries;
    private final JSONObject kycSettings;
    private final JSONObject banks;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, List<Long>> sends = new HashMap<>();
    private final List<JSONObject> outbox = new ArrayList<>();
    private final Map<String, JSONObject> campaigns = new LinkedHashMap<>();
    private final JSONObject inAppSettings = new JSONObject();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private long lastId = 0;

    private static class User {
        long id;
        String firstName, lastName, email, mobileNumber, countryCode, countryShortName, referral;
        byte[] salt, passwordHash;
        byte[] totpSecret;
        String authenticationVia = "via_otp";
        String verificationSource = "internal";
        String kycStatus = "not_submitted";
        JSONObject kycDetails;
        /** Set while a sign-in waits for its codes: whether the device must be verified by mail. */
        Boolean loginVerifiesDevice;
        final Set<String> devices = new HashSet<>();
        final Map<String, JSONObject> kycImages = new LinkedHashMap<>();
        final Map<String, String> onfidoTokens = new LinkedHashMap<>();
        final Set<String> onfidoCaptures = new HashSet<>();
        final List<Bank> bankAccounts = new ArrayList<>();
    }

    private static class Bank {
        long id;
        String accountNumber, ifsc, status;
        JSONObject cheque;
    }

    private static class Code {
        String value, subject;
        long expires;
    }

    private static class Link {
        String action;
        User user;
        long expires;
    }

    /** An answer with an error status. Its body is {"code", "message"}, or raw text for 429. */
    static class Fail extends RuntimeException {
        final int status;
        final String body;

        Fail(int status, String message) {
            super(message);
            this.status = status;
            this.body = status == 429 ? message : error(status, message).toString();
        }

        Fail(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body.toString();
        }
    }

    private StandInServer(int port) throws IOException {
        try {
            countries = new JSONArray(resource("countries.json"));
            kycSettings = new JSONObject(resource("kyc_settings.json"));
            banks = new JSONObject(resource("banks.json"));
            inAppSettings.put("sync_interval", 900).put("min_delay_btw_inapps", 0);
        } catch (JSONException e) {
            throw new IOException("Bad data file: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 takes any free one). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** Runs the server until the process ends: args[0] is the port (default 0, any free one). */
    public static void main(String[] args) throws IOException {
        StandInServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.log = true;
        System.out.println(stub.baseUrl());
    }

    /** The base URL every route hangs on, ending in "/", e.g. http://127.0.0.1:8080/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- The server's own routes, also called in-process by tests ----

    /** The mails and texts sent to an email address or phone number (+<dial code><number>), oldest first; all of them for null. */
    public synchronized List<JSONObject> outbox(String to) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : outbox) {
            if (to == null || message.optString("to").equalsIgnoreCase(to.trim())) found.add(message);
        }
        return found;
    }

    /** The last mail or text sent to the address or number, or null. */
    public synchronized JSONObject lastMessage(String to) {
        List<JSONObject> found = outbox(to);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Mails the user a link with a new token for the action, standing in for the web app's request
     * (verify_set_withdrawal_password, verify_unset_withdrawal_password, verify_withdrawal_request).
     */
    public synchronized JSONObject issueVerificationToken(String email, String action) throws JSONException {
        if (action.equals("reset_password") || !List.of(LINK_ACTIONS).contains(action))
            throw new Fail(422, "Unknown action " + action);
        User user = user(email);
        issueLink(user, action);
        return message("Verification link sent to " + user.email);
    }

    /** Changes a user's authentication_via (via_otp, via_two_factor, via_any, via_none_2fa) or verification_source (internal, external). */
    public synchronized JSONObject updateUser(JSONObject changes) throws JSONException {
        User user = user(changes.optString("email"));
        String via = changes.optString("authentication_via", user.authenticationVia);
        if (!List.of("via_otp", "via_two_factor", "via_any", "via_none_2fa").contains(via))
            throw new Fail(422, "Unknown authentication_via " + via);
        String source = changes.optString("verification_source", user.verificationSource);
        if (!source.equals("internal") && !source.equals("external"))
            throw new Fail(422, "Unknown verification_source " + source);
        user.authenticationVia = via;
        user.verificationSource = source;
        return userJson(user);
    }

    /** The code the user's authenticator app shows now. */
    public synchronized String authenticatorCode(String email) {
        return totp(user(email).totpSecret, System.currentTimeMillis() / 30000);
    }

    /**
     * Keeps an in-app campaign: {"campaign_id", "meta": <the entry the meta sync lists>, "payload":
     * <the answer to its payload request>, "test": <true to keep it out of the sync>}.
     */
    public synchronized JSONObject putCampaign(JSONObject campaign) throws JSONException {
        String id = campaign.getString("campaign_id");
        campaign.getJSONObject("meta");
        campaign.getJSONObject("payload");
        campaigns.put(id, campaign);
        return message("Campaign " + id + " saved");
    }

    /** Sets what the in-app meta sync answers besides the campaigns: sync_interval, min_delay_btw_inapps. */
    public synchronized JSONObject putInAppSettings(JSONObject settings) throws JSONException {
        for (String key : new String[]{"sync_interval", "min_delay_btw_inapps"}) {
            if (settings.has(key)) inAppSettings.put(key, settings.getLong(key));
        }
        return inAppSettings;
    }

    /** The devices registered for integration verification: their query_params and registered_at. */
    public synchronized List<JSONObject> registrations() {
        return new ArrayList<>(devices.values());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        Request request = null;
        try {
            request = new Request(exchange);
            Object answer;
            synchronized (this) {
                answer = route(request);
            }
            body = answer.toString();
        } catch (Fail fail) {
            status = fail.status;
            body = fail.body;
        } catch (JSONException e) {
            status = 422;
            body = error(422, e.getMessage()).toString();
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e)).toString();
        }
        if (log) System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 429 ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(Request r) throws JSONException {
        switch (r.method + " " + r.path) {
            case "GET countries":
                return countries;
            case "POST api/v2/registration":
                return registration(r.json().getJSONObject("user"));
            case "POST api/v2/authenticate":
                return authenticate(r);
            case "POST api/v1/request_reset_password":
                return requestResetPassword(r.json());
            case "POST api/v1/reset_password":
                return resetPassword(r.json());
            case "POST api/v1/verifications/verify_set_withdrawal_password":
                return verifyLink(r.json(), "verify_set_withdrawal_password", "Your withdrawal password is set");
            case "POST api/v1/verifications/verify_unset_withdrawal_password":
                return verifyLink(r.json(), "verify_unset_withdrawal_password", "Your withdrawal password is removed");
            case "POST api/v1/withdrawals/verify_withdrawal_request":
                return verifyLink(r.json(), "verify_withdrawal_request", "Your withdrawal request is verified");
            case "GET api/v1/user_details":
                return userJson(signedIn(r));
            case "GET api/v2/onfido/get_tokens":
                return onfidoTokens(signedIn(r));
            case "POST api/v2/onfido/save_uploads":
                return saveOnfidoUploads(signedIn(r), r.json().getJSONArray("uploads"));
            case "POST api/v2/bank_accounts/request_add_otp":
                return requestBankOtp(signedIn(r), r.json().getJSONObject("bank_account"));
            case "POST api/v2/bank_accounts/add":
                if (r.isMultipart()) return addBankAccountForReview(signedIn(r), r);
                return addBankAccount(signedIn(r), r.json().getJSONObject("bank_account"));
            case "POST v3/campaigns/inapp/live":
                return campaignMeta();
            case "POST integration/register_device":
                return registerDevice(r.json().getJSONObject("query_params"));
            case "POST integration/unregister_device":
                return unregisterDevice(r.json().getJSONObject("query_params"));
            case "GET stub/outbox":
                return new JSONObject().put("messages", new JSONArray(outbox(r.query.get("to"))));
            case "POST stub/verification_tokens":
                return issueVerificationToken(r.json().optString("email"), r.json().optString("action"));
            case "POST stub/users":
                return updateUser(r.json());
            case "GET stub/authenticator_code":
                return new JSONObject().put("code", authenticatorCode(r.query.get("email")));
            case "POST stub/inapp/campaigns":
                return putCampaign(r.json());
            case "POST stub/inapp/settings":
                return putInAppSettings(r.json());
            case "GET stub/registrations":
                return new JSONObject().put("registrations", new JSONArray(registrations()));
        }
        Matcher kyc = KYC_ROUTE.matcher(r.path);
        if (kyc.matches()) {
            User user = signedIn(r);
            String version = kyc.group(1);
            switch (r.method + " " + kyc.group(2)) {
                case "GET settings":
                    return new JSONObject().put("settings", kycSettings.getJSONArray(version));
                case "POST update_images":
                    return updateKycImages(user, version, r);
                case "POST update_kyc":
                    return updateKyc(user, version, r.json().getJSONObject("kyc"));
            }
        }
        if (r.method.equals("POST") && r.path.startsWith("v3/campaigns/inapp/live/"))
            return campaignPayload(r.path.substring("v3/campaigns/inapp/live/".length()), false);
        if (r.method.equals("GET") && r.path.startsWith("v3/campaigns/inapp/test/"))
            return campaignPayload(r.path.substring("v3/campaigns/inapp/test/".length()), true);
        throw new Fail(404, "No route " + r.method + " " + r.path);
    }

    // ---- Sign-up and sign-in ----

    private JSONObject registration(JSONObject details) throws JSONException {
        String email = details.optString("email").trim().toLowerCase(Locale.ROOT);
        String purpose = details.optString("purpose");
        if (purpose.equals("registration")) {
            checkNewUser(details);
            JSONObject pending = new JSONObject(details.toString()).put("email", email);
            registrations.put(email, pending);
            sendCode("registration", "email", email, null);
            sendCode("registration", "sms", phoneOf(pending), null);
            return message("OTP sent to " + email + " and " + phoneOf(pending));
        }
        JSONObject pending = registrations.get(email);
        if (pending == null) throw new Fail(422, "No registration in progress for " + email);
        if (purpose.equals("resend_email_otp")) {
            sendCode("registration", "email", email, null);
            return message("OTP sent to " + email);
        }
        if (purpose.equals("resend_phone_otp")) {
            sendCode("registration", "sms", phoneOf(pending), null);
            return message("OTP sent to " + phoneOf(pending));
        }
        if (!purpose.isEmpty()) throw new Fail(422, "Unknown purpose " + purpose);
        if (!codeMatches("registration", email, null, details.optString("email_otp"))
                || !codeMatches("registration", phoneOf(pending), null, details.optString("phone_otp")))
            throw invalidOtp();
        checkNewUser(pending);
        codes.remove("registration " + email);
        codes.remove("registration " + phoneOf(pending));
        registrations.remove(email);
        return session(createUser(pending));
    }

    private void checkNewUser(JSONObject details) {
        String email = details.optString("email").trim().toLowerCase(Locale.ROOT);
        if (details.optString("first_name").trim().isEmpty()) throw new Fail(422, "First name can't be blank");
        if (details.optString("last_name").trim().isEmpty()) throw new Fail(422, "Last name can't be blank");
        if (!EMAIL.matcher(email).matches()) throw new Fail(422, "Email is invalid");
        if (users.containsKey(email)) throw new Fail(422, "Email has already been taken");
        if (!PASSWORD.matcher(details.optString("password")).matches())
            throw new Fail(422, "Password needs at least 8 characters with an uppercase letter, a lowercase letter and a number");
        if (country(details.optString("country_short_name")) == null) throw new Fail(422, "Country is invalid");
        String number = details.optString("phone_number");
        if (!PHONE.matcher(number).matches() || (details.optString("country_short_name").equals("IN") && number.length() != 10))
            throw new Fail(422, "Phone number is invalid");
        for (User user : users.values()) {
            if ((user.countryCode + user.mobileNumber).equals(phoneOf(details)))
                throw new Fail(422, "Phone number has already been taken");
        }
        String referral = details.optString("referral");
        if (!referral.isEmpty() && findByFentalinId(referral) == null) throw new Fail(422, "Referral code is invalid");
    }

    private User createUser(JSONObject details) {
        User user = new User();
        user.id = ++lastId;
        user.firstName = details.optString("first_name").trim();
        user.lastName = details.optString("last_name").trim();
        user.email = details.optString("email");
        user.countryShortName = details.optString("country_short_name");
        user.countryCode = country(user.countryShortName).optString("code");
        user.mobileNumber = details.optString("phone_number");
        user.referral = details.optString("referral");
        user.totpSecret = randomBytes(20);
        setPassword(user, details.optString("password"));
        users.put(user.email, user);
        return user;
    }

    private JSONObject authenticate(Request r) throws JSONException {
        String email = r.param("email").trim().toLowerCase(Locale.ROOT);
        User user = users.get(email);
        if (user == null || !passwordMatches(user, r.param("password")))
            throw new Fail(401, "Invalid email or password");
        if (r.param("validate_authentication").equals("true")) return finishSignIn(user, r);
        switch (r.param("purpose")) {
            case "authenticate":
                return startSignIn(user, r.param("device_id"));
            case "resend_email_otp":
                if (user.loginVerifiesDevice == null || !user.loginVerifiesDevice)
                    throw new Fail(422, "No email OTP is awaited");
                sendCode("sign_in", "email", user.email, null);
                return message("OTP sent to " + user.email);
            case "resend_phone_otp":
                if (user.loginVerifiesDevice == null || !usesSms(user)) throw new Fail(422, "No SMS OTP is awaited");
                sendCode("sign_in", "sms", phoneOf(user), null);
                return message("OTP sent to " + phoneOf(user));
        }
        throw new Fail(422, "Unknown purpose " + r.param("purpose"));
    }

    private JSONObject startSignIn(User user, String deviceId) throws JSONException {
        if (user.authenticationVia.equals("via_none_2fa")) {
            user.devices.add(deviceId);
            return session(user).put("verify_device", false);
        }
        boolean verifyDevice = !user.devices.contains(deviceId);
        user.loginVerifiesDevice = verifyDevice;
        if (verifyDevice) sendCode("sign_in", "email", user.email, null);
        if (usesSms(user)) sendCode("sign_in", "sms", phoneOf(user), null);
        JSONObject brief = new JSONObject().put("email", user.email).put("authentication_via", user.authenticationVia);
        return new JSONObject().put("user", brief).put("verify_device", verifyDevice);
    }

    private JSONObject finishSignIn(User user, Request r) throws JSONException {
        if (user.loginVerifiesDevice == null) throw new Fail(422, "No sign-in in progress");
        boolean deviceOk = !user.loginVerifiesDevice || codeMatches("sign_in", user.email, null, r.param("email_otp"));
        if (!deviceOk || !secondFactor(user, "sign_in", null, r.param("otp"))) throw invalidOtp();
        codes.remove("sign_in " + user.email);
        codes.remove("sign_in " + phoneOf(user));
        user.loginVerifiesDevice = null;
        user.devices.add(r.param("device_id"));
        return session(user);
    }

    /** The SMS code, or the authenticator code for via_two_factor; via_any takes either. */
    private boolean secondFactor(User user, String purpose, String subject, String otp) {
        boolean sms = usesSms(user) && codeMatches(purpose, phoneOf(user), subject, otp);
        boolean app = !usesSms(user) || user.authenticationVia.equals("via_any");
        return sms || (app && totpMatches(user, otp));
    }

    private boolean usesSms(User user) {
        return !user.authenticationVia.equals("via_two_factor");
    }

    private JSONObject session(User user) throws JSONException {
        String token = hex(randomBytes(24));
        sessions.put(token, user);
        return new JSONObject().put("auth_token", token).put("user", userJson(user));
    }

    private User signedIn(Request r) {
        String header = r.header("Authorization");
        User user = header.startsWith("Bearer ") ? sessions.get(header.substring(7).trim()) : null;
        if (user == null) throw new Fail(401, "You need to sign in");
        return user;
    }

    // ---- Password reset and mailed links ----

    private JSONObject requestResetPassword(JSONObject body) throws JSONException {
        User user = user(body.optString("email"));
        if (!body.has("otp")) {
            sendCode("reset_password", "sms", phoneOf(user), null);
            return message("OTP sent to your registered mobile number");
        }
        if (!codeMatches("reset_password", phoneOf(user), null, body.optString("otp"))) throw invalidOtp();
        codes.remove("reset_password " + phoneOf(user));
        issueLink(user, "reset_password");
        return message("A link to reset your password has been sent to " + user.email);
    }

    private JSONObject resetPassword(JSONObject body) throws JSONException {
        Link link = takeLink(body.optString("token"), "reset_password", false);
        String password = body.optString("password");
        if (!password.equals(body.optString("password_confirmation")))
            throw new Fail(422, "Password confirmation doesn't match Password");
        if (!PASSWORD.matcher(password).matches())
            throw new Fail(422, "Password needs at least 8 characters with an uppercase letter, a lowercase letter and a number");
        takeLink(body.optString("token"), "reset_password", true);
        setPassword(link.user, password);
        sessions.values().removeIf(user -> user == link.user);
        return message("Your password has been reset");
    }

    private JSONObject verifyLink(JSONObject body, String action, String done) throws JSONException {
        takeLink(body.optString("token"), action, true);
        return message(done);
    }

    private void issueLink(User user, String action) throws JSONException {
        String token = hex(randomBytes(20));
        Link link = new Link();
        link.action = action;
        link.user = user;
        link.expires = System.currentTimeMillis() + LINK_TTL_MILLIS;
        links.put(token, link);
        String url = action.equals("verify_withdrawal_request")
                ? WEB_URL + "verify-withdrawal-request?token=" + token
                : WEB_URL + "?action=" + action + "&token=" + token;
        mail("email", user.email, action, "Open this link to continue: " + url).put("link", url).put("token", token);
    }

    private Link takeLink(String token, String action, boolean use) {
        Link link = links.get(token);
        if (link == null || !link.action.equals(action) || link.expires < System.currentTimeMillis())
            throw new Fail(422, "The link is invalid or has expired");
        if (use) links.remove(token);
        return link;
    }

    // ---- KYC ----

    private JSONObject updateKycImages(User user, String version, Request r) throws JSONException {
        JSONObject stored = new JSONObject();
        for (Part part : r.parts) {
            Matcher name = KYC_IMAGE_PART.matcher(part.name);
            if (part.fileName == null || !name.matches()) continue;
            JSONObject field = kycField(version, name.group(1));
            if (field == null || !field.getString("type").equals("image"))
                throw new Fail(422, "Unknown document " + part.name);
            JSONObject validations = field.getJSONObject("validations");
            if (!allowedTypes(validations.getJSONArray("types")).contains(part.contentType))
                throw new Fail(422, field.getString("label") + " must be of type " + validations.getJSONArray("types").join(", ").replace("\"", ""));
            if (part.data.length == 0 || part.data.length > validations.getLong("max_size_in_mb") * 1024 * 1024)
                throw new Fail(422, field.getString("label") + " must be more than 0 and at most " + validations.getLong("max_size_in_mb") + " MB");
            String reference = "kyc/" + user.id + "/" + name.group(1) + "/" + hex(randomBytes(6)) + "-" + part.fileName;
            user.kycImages.put(name.group(1), new JSONObject().put("reference", reference)
                    .put("content_type", part.contentType).put("size", part.data.length));
            stored.put(name.group(1), reference);
        }
        if (stored.length() == 0) throw new Fail(422, "No document was uploaded");
        // The external source's KYC is its documents alone.
        if (version.equals("v2") && missingKycValue(user, version, new JSONObject()) == null) user.kycStatus = "submitted";
        return stored;
    }

    private JSONObject updateKyc(User user, String version, JSONObject kyc) throws JSONException {
        JSONObject details = new JSONObject(kyc.getString("details"));
        String missing = missingKycValue(user, version, details);
        if (missing != null) throw new Fail(422, missing);
        user.kycDetails = details;
        user.kycStatus = "submitted";
        return message("Your KYC details are submitted for verification");
    }

    /** Checks the details against the settings' required fields and the uploaded documents; null when complete. */
    private String missingKycValue(User user, String version, JSONObject details) throws JSONException {
        JSONArray fields = kycSettings.getJSONArray(version);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            JSONObject validations = field.getJSONObject("validations");
            String name = field.getString("name");
            String value = details.optString(name);
            if (field.getString("type").equals("image")) {
                JSONObject image = user.kycImages.get(name);
                boolean uploaded = image != null && (version.equals("v2") || image.getString("reference").equals(value));
                if (!validations.getBoolean("optional") && !uploaded) return field.getString("label") + " is not uploaded";
            } else if (!validations.getBoolean("optional")) {
                if (value.trim().isEmpty()) return field.getString("label") + " can't be blank";
                if (validations.has("java_regex") && !value.matches(validations.getString("java_regex")))
                    return validations.getString("error_message");
            }
        }
        return null;
    }

    private JSONObject kycField(String version, String name) throws JSONException {
        JSONArray fields = kycSettings.getJSONArray(version);
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("name").equals(name)) return fields.getJSONObject(i);
        }
        return null;
    }

    private static List<String> allowedTypes(JSONArray types) throws JSONException {
        Map<String, String> mimeTypes = Map.of("jpeg", "image/jpeg", "png", "image/png", "pdf", "application/pdf");
        List<String> allowed = new ArrayList<>();
        for (int i = 0; i < types.length(); i++) {
            if (mimeTypes.containsKey(types.getString(i))) allowed.add(mimeTypes.get(types.getString(i)));
        }
        return allowed;
    }

    private JSONObject onfidoTokens(User user) throws JSONException {
        JSONArray tokens = new JSONArray();
        for (String type : new String[]{"national_identity_card", "tax_id"}) {
            user.onfidoTokens.put(type, hex(randomBytes(24)));
            tokens.put(new JSONObject().put("kycId", "kyc-" + user.id).put("type", type).put("token", user.onfidoTokens.get(type)));
        }
        return new JSONObject().put("tokens", tokens);
    }

    private JSONObject saveOnfidoUploads(User user, JSONArray uploads) throws JSONException {
        if (uploads.length() == 0) throw new Fail(422, "No documents to save");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < uploads.length(); i++) {
            JSONObject upload = uploads.getJSONObject(i);
            for (Iterator<String> keys = upload.keys(); keys.hasNext(); ) {
                JSONObject capture = upload.getJSONObject(keys.next());
                if (!user.onfidoTokens.containsKey(capture.optString("type")))
                    throw new Fail(422, "Unknown document type " + capture.optString("type"));
                ids.add(capture.getString("id"));
            }
        }
        for (String id : ids) {
            if (user.onfidoCaptures.contains(id)) {
                JSONObject inner = new JSONObject().put("error_code", "KYC_DOC_01").put("error_message", "These documents are already saved");
                throw new Fail(422, error(422, inner.toString()));
            }
        }
        user.onfidoCaptures.addAll(ids);
        user.kycStatus = "submitted";
        return message("Your documents are saved for verification");
    }

    // ---- Bank accounts ----

    private JSONObject requestBankOtp(User user, JSONObject account) throws JSONException {
        String number = account.optString("account_number");
        String ifsc = account.optString("ifsc").toUpperCase(Locale.ROOT);
        checkBankAccount(user, account, number, ifsc);
        if (!usesSms(user)) return message("Enter the OTP from your authenticator app");
        sendCode("bank_account", "sms", phoneOf(user), number + " " + ifsc);
        return message("OTP sent to your registered mobile number");
    }

    private JSONObject addBankAccount(User user, JSONObject account) throws JSONException {
        String number = account.optString("account_number");
        String ifsc = account.optString("ifsc").toUpperCase(Locale.ROOT);
        Bank bank = checkBankAccount(user, account, number, ifsc);
        if (!secondFactor(user, "bank_account", number + " " + ifsc, account.optString("otp"))) throw invalidOtp();
        codes.remove("bank_account " + phoneOf(user));
        JSONObject known = banks.optJSONObject(ifsc.substring(0, 4));
        String status = known == null ? "pending_document_upload"
                : known.getString("verification").equals("instant") ? "verified" : "pending";
        saveBankAccount(user, bank, number, ifsc, status, null);
        if (known == null) throw new Fail(422, "Bank account could not be verified, upload a cancelled cheque");
        return message(status.equals("verified") ? "success" : "Your bank account is under review");
    }

    private JSONObject addBankAccountForReview(User user, Request r) throws JSONException {
        JSONObject account = new JSONObject();
        Part cheque = null;
        for (Part part : r.parts) {
            Matcher name = Pattern.compile("bank_account\\[(.+)]").matcher(part.name);
            if (!name.matches()) continue;
            if (part.fileName != null) cheque = part;
            else account.put(name.group(1), new String(part.data, StandardCharsets.UTF_8));
        }
        String number = account.optString("account_number");
        String ifsc = account.optString("ifsc").toUpperCase(Locale.ROOT);
        Bank bank = checkBankAccount(user, account, number, ifsc);
        if (cheque == null || cheque.data.length == 0) throw new Fail(422, "Upload a cancelled cheque");
        if (!secondFactor(user, "bank_account", number + " " + ifsc, account.optString("otp"))) throw invalidOtp();
        codes.remove("bank_account " + phoneOf(user));
        JSONObject file = new JSONObject().put("file_name", cheque.fileName).put("content_type", cheque.contentType).put("size", cheque.data.length);
        saveBankAccount(user, bank, number, ifsc, "pending", file);
        return message("success");
    }

    /** Checks the number and IFSC; returns the user's account the request names by id, or null for a new one. */
    private Bank checkBankAccount(User user, JSONObject account, String number, String ifsc) {
        if (!ACCOUNT_NUMBER.matcher(number).matches()) throw new Fail(422, "Account number must have 9 to 18 digits");
        if (!IFSC.matcher(ifsc).matches()) throw new Fail(422, "IFSC code is invalid");
        String id = account.optString("id");
        if (id.isEmpty()) return null;
        for (Bank bank : user.bankAccounts) {
            if (String.valueOf(bank.id).equals(id)) return bank;
        }
        throw new Fail(404, "Bank account not found");
    }

    /** The account saved last comes first, as the app reads the first one. */
    private void saveBankAccount(User user, Bank bank, String number, String ifsc, String status, JSONObject cheque) {
        if (bank == null) {
            bank = new Bank();
            bank.id = ++lastId;
        }
        bank.accountNumber = number;
        bank.ifsc = ifsc;
        bank.status = status;
        bank.cheque = cheque;
        user.bankAccounts.remove(bank);
        user.bankAccounts.add(0, bank);
    }

    // ---- In-app campaigns and integration verification (the SDK's routes) ----

    private JSONObject campaignMeta() throws JSONException {
        JSONArray metas = new JSONArray();
        for (JSONObject campaign : campaigns.values()) {
            if (!campaign.optBoolean("test")) metas.put(campaign.getJSONObject("meta"));
        }
        return new JSONObject(inAppSettings.toString()).put("campaigns", metas);
    }

    private JSONObject campaignPayload(String id, boolean test) throws JSONException {
        JSONObject campaign = campaigns.get(id);
        if (campaign == null || (!test && campaign.optBoolean("test"))) throw new Fail(404, "No campaign " + id);
        return campaign.getJSONObject("payload");
    }

    private JSONObject registerDevice(JSONObject params) throws JSONException {
        String id = params.optString("unique_id");
        if (id.isEmpty()) throw new Fail(400, "unique_id is required");
        if (params.optString("push_id").isEmpty()) throw new Fail(400, "push_id is required to verify the integration");
        devices.put(id, new JSONObject().put("query_params", params).put("registered_at", System.currentTimeMillis()));
        return message("Device registered for integration verification");
    }

    private JSONObject unregisterDevice(JSONObject params) {
        if (devices.remove(params.optString("unique_id")) == null) throw new Fail(404, "Device is not registered");
        return message("Device unregistered");
    }

    // ---- Codes, outbox, helpers ----

    /** Sends a new 6-digit code for the purpose by mail or text; a code is kept per purpose and recipient. */
    private void sendCode(String purpose, String channel, String to, String subject) throws JSONException {
        String key = purpose + " " + to;
        List<Long> times = sends.computeIfAbsent(key, k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        times.removeIf(time -> time < now - SEND_WINDOW_MILLIS);
        if (times.size() >= SENDS_PER_WINDOW) throw new Fail(429, "Too many OTP requests. Try again in a few minutes.");
        times.add(now);
        Code code = new Code();
        code.value = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        code.subject = subject;
        code.expires = now + CODE_TTL_MILLIS;
        codes.put(key, code);
        mail(channel, to, purpose, code.value + " is your Fentalin OTP for " + purpose.replace('_', ' ') + ". It is valid for 10 minutes.")
                .put("code", code.value);
    }

    private boolean codeMatches(String purpose, String to, String subject, String given) {
        Code code = codes.get(purpose + " " + to);
        return code != null && code.expires >= System.currentTimeMillis() && code.value.equals(given)
                && (subject == null || subject.equals(code.subject));
    }

    private JSONObject mail(String channel, String to, String purpose, String text) throws JSONException {
        JSONObject message = new JSONObject().put("to", to).put("channel", channel).put("purpose", purpose)
                .put("text", text).put("sent_at", System.currentTimeMillis());
        outbox.add(message);
        return message;
    }

    private JSONObject userJson(User user) throws JSONException {
        JSONArray accounts = new JSONArray();
        for (Bank bank : user.bankAccounts) {
            accounts.put(new JSONObject().put("id", bank.id).put("account_number", bank.accountNumber)
                    .put("ifsc", bank.ifsc).put("status", bank.status));
        }
        JSONObject kyc = new JSONObject().put("id", "kyc-" + user.id).put("verification_source", user.verificationSource)
                .put("status", user.kycStatus);
        return new JSONObject().put("id", user.id).put("fentalin_id", fentalinId(user)).put("first_name", user.firstName)
                .put("last_name", user.lastName).put("email", user.email).put("mobile_number", user.mobileNumber)
                .put("country_code", user.countryCode).put("country_short_name", user.countryShortName)
                .put("referral", user.referral).put("authentication_via", user.authenticationVia)
                .put("kyc", kyc).put("bank_accounts", accounts);
    }

    private User user(String email) {
        User user = users.get(String.valueOf(email).trim().toLowerCase(Locale.ROOT));
        if (user == null) throw new Fail(404, "No account with this email");
        return user;
    }

    private User findByFentalinId(String fentalinId) {
        for (User user : users.values()) {
            if (fentalinId(user).equalsIgnoreCase(fentalinId)) return user;
        }
        return null;
    }

    private static String fentalinId(User user) {
        return String.format(Locale.ROOT, "FL%06d", user.id);
    }

    private JSONObject country(String shortName) {
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.optJSONObject(i);
            if (country.optString("short_name").equals(shortName)) return country;
        }
        return null;
    }

    private String phoneOf(JSONObject details) {
        JSONObject country = country(details.optString("country_short_name"));
        return (country == null ? "" : country.optString("code")) + details.optString("phone_number");
    }

    private static String phoneOf(User user) {
        return user.countryCode + user.mobileNumber;
    }

    private static Fail invalidOtp() {
        return new Fail(422, "Invalid OTP");
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String text) {
        try {
            return new JSONObject().put("code", code).put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(User user, String password) {
        user.salt = randomBytes(16);
        user.passwordHash = hash(user.salt, password);
    }

    private static boolean passwordMatches(User user, String password) {
        return MessageDigest.isEqual(user.passwordHash, hash(user.salt, password));
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 6238: 6 digits from HMAC-SHA1 over the 30-second step. */
    private static String totp(byte[] secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = h[h.length - 1] & 0xf;
            int value = ((h[offset] & 0x7f) << 24 | (h[offset + 1] & 0xff) << 16 | (h[offset + 2] & 0xff) << 8 | (h[offset + 3] & 0xff)) % 1000000;
            return String.format(Locale.ROOT, "%06d", value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the code of this step or the one before or after, as clocks drift. */
    private static boolean totpMatches(User user, String otp) {
        long step = System.currentTimeMillis() / 30000;
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(user.totpSecret, s).equals(otp)) return true;
        }
        return false;
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b));
        return text.toString();
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    /** A request: its path without slashes at the ends, query, headers and body (JSON, form or multipart). */
    private static class Request {
        final String method, path, contentType;
        final HttpExchange exchange;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final List<Part> parts = new ArrayList<>();
        final String text;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.contentType = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            // A "+" in the query stays a "+", as in ?to=+919876543210.
            String rawQuery = exchange.getRequestURI().getRawQuery();
            decodeForm(rawQuery == null ? null : rawQuery.replace("+", "%2B"), query);
            byte[] body = exchange.getRequestBody().readAllBytes();
            text = new String(body, StandardCharsets.UTF_8);
            if (this.contentType.startsWith("application/x-www-form-urlencoded")) decodeForm(text, form);
            if (isMultipart()) readParts(body, contentType);
        }

        boolean isMultipart() {
            return contentType.startsWith("multipart/");
        }

        JSONObject json() throws JSONException {
            return new JSONObject(text.trim().isEmpty() ? "{}" : text);
        }

        /** A form field or a text part; "" when absent. */
        String param(String name) {
            String value = form.get(name);
            return value == null ? "" : value;
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        private static void decodeForm(String encoded, Map<String, String> into) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** Splits a multipart body; ISO-8859-1 maps each byte to one char, so file bytes come back unchanged. */
        private void readParts(byte[] body, String contentType) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!boundary.find()) return;
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : all.split(Pattern.quote("--" + boundary.group(1)))) {
                int headerEnd = chunk.indexOf("\r\n\r\n");
                if (chunk.startsWith("--") || headerEnd < 0) continue;
                String headers = chunk.substring(0, headerEnd);
                Part part = new Part();
                Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
                part.name = name.find() ? name.group(1) : "";
                part.fileName = fileName.find() ? fileName.group(1) : null;
                part.contentType = type.find() ? type.group(1).trim().toLowerCase(Locale.ROOT) : "text/plain";
                String data = chunk.substring(headerEnd + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                part.data = data.getBytes(StandardCharsets.ISO_8859_1);
                parts.add(part);
            }
        }
    }
}

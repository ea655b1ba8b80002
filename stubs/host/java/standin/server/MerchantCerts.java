/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cert (real-name) server: registration of a new merchant's operator by SMS code
 * (GET_VALID_CODE, REGISTER_OPERATOR) and the merchant's details with their review
 * (MER_CATEGORY, REGISTER_STEP1, SELECT_HEADBANKNO, SELECT_CHILDBANKNO, REGISTER_STEP2,
 * AUTOREGISTER_STATUS, SELECT_CREDIT_REGISTER, UPLOAD_REGISTERSTATUS on {@link ServerStandIn#CERT};
 * the signature and ID photo uploads, and the photos served back, on
 * {@link ServerStandIn#CERT_UPLOAD}). Lists come from /standin/server/certs.json.
 *
 * An application's status follows the app's steps: 91 signed, 92 identity given, 93 bank card
 * given, 94 waiting for review; a reviewer ({@link #review}) sets 98 passed, 97 photos failed,
 * 96 bank card failed or 95 both; 90 once the app reports the pass (UPLOAD_REGISTERSTATUS). Each
 * submission overwrites the earlier one, so the details can be given again from the start.
 */
public final class MerchantCerts {

    /** Class-path name of the lists. */
    public static final String LISTS = "/standin/server/certs.json";

    /** 手机号格式错误 */
    public static final String BAD_PHONE = "200101";
    /** 手机号已注册 */
    public static final String PHONE_TAKEN = "200102";
    /** 验证码错误 */
    public static final String WRONG_CODE = "200103";
    /** 密码不符合要求或两次不一致 */
    public static final String BAD_PASSWORD = "200104";
    /** 商户不存在 */
    public static final String UNKNOWN_MERCHANT = "200105";
    /** 前一步资料未提交，或当前状态不允许该操作 */
    public static final String OUT_OF_ORDER = "200106";
    /** 所选类目、银行或支行不在列表中 */
    public static final String NOT_LISTED = "200107";

    /** How long serving a stored photo takes (a download over a phone's network). */
    static final long PHOTO_DOWNLOAD_MS = 250;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static JSONObject lists;

    private MerchantCerts() {
    }

    static void install(final ServerStandIn server) {
        server.json(ServerStandIn.CERT)
                .op("GET_VALID_CODE", MerchantCerts::sendCode)
                .op("REGISTER_OPERATOR", MerchantCerts::register)
                .op("MER_CATEGORY", MerchantCerts::categories)
                .op("REGISTER_STEP1", MerchantCerts::identity)
                .op("SELECT_HEADBANKNO", MerchantCerts::headBanks)
                .op("SELECT_CHILDBANKNO", MerchantCerts::branches)
                .op("REGISTER_STEP2", MerchantCerts::bank)
                .op("AUTOREGISTER_STATUS", c -> status(server, c))
                .op("SELECT_CREDIT_REGISTER", MerchantCerts::limits)
                .op("UPLOAD_REGISTERSTATUS", MerchantCerts::done);
        server.raw(ServerStandIn.CERT_UPLOAD).handler(MerchantCerts::upload);
    }

    // ---------------------------------------------------------------- the book

    /** One text message sent to a phone. */
    public static final class Sms {
        public final String phone;
        public final String bizCode;
        public final String code;
        public final String text;

        Sms(String phone, String bizCode, String code, String text) {
            this.phone = phone;
            this.bizCode = bizCode;
            this.code = code;
            this.text = text;
        }
    }

    /** A merchant's real-name application. */
    public static final class Application {
        public final String merId;
        public int status;
        public byte[] signature;
        public String name = "";
        public String certificateNo = "";
        public String settleRate = "";
        /** REGISTER_STEP2 fields as sent (BANK_CARD, HEAD_BANKNO, …, CITY_NAME). */
        public final Map<String, String> bank = new LinkedHashMap<String, String>();
        public byte[] picFront;
        public byte[] picBack;
        public String authTime = "";
        public String memo = "";
        long submitted;

        Application(String merId) {
            this.merId = merId;
        }
    }

    /** The cert server's data in the state (see {@link State#certs()}); read under the state's lock. */
    public static final class Book {
        private final List<Sms> outbox = new ArrayList<Sms>();
        private final Map<String, Application> applications = new LinkedHashMap<String, Application>();
        private long submissions;

        /** The last text sent to the phone (any phone when null or empty), or null. */
        public Sms lastSms(String phone) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                Sms sms = outbox.get(i);
                if (phone == null || phone.isEmpty() || sms.phone.equals(phone)) {
                    return sms;
                }
            }
            return null;
        }

        /** The merchant's application, or null when it never submitted anything. */
        public Application application(String merId) {
            return applications.get(merId);
        }

        Application applicationOf(String merId) {
            Application app = applications.get(merId);
            if (app == null) {
                app = new Application(merId);
                applications.put(merId, app);
            }
            return app;
        }

        /** The application waiting for review that was submitted last, or null. */
        Application lastWaiting() {
            Application last = null;
            for (Application app : applications.values()) {
                if (app.status == 94 && (last == null || app.submitted > last.submitted)) {
                    last = app;
                }
            }
            return last;
        }

        void submit(Application app) {
            app.status = 94;
            app.authTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            app.memo = "";
            app.submitted = ++submissions;
        }
    }

    // ---------------------------------------------------------------- a person's side

    /** What a phone shows of the last SMS (to phone, or to any phone when empty). */
    public static String lastSms(State state, String phone) {
        synchronized (state) {
            Sms sms = state.certs().lastSms(phone);
            return sms == null ? "no SMS sent" + (phone.isEmpty() ? "" : " to " + phone)
                    : "to " + sms.phone + ": " + sms.text;
        }
    }

    /**
     * A reviewer's decision on an application waiting for review (status 94): "pass" → 98,
     * "bank" → 96, "photo" → 97, "both" → 95, with a reason (MEMO) for the failures. args:
     * OUTCOME [MER_ID]; without MER_ID the application submitted last. Returns what was done.
     */
    public static String review(State state, String args) {
        String[] p = args.trim().split("\\s+");
        int status;
        String memo;
        switch (p[0]) {
            case "pass":
                status = 98;
                memo = "";
                break;
            case "bank":
                status = 96;
                memo = "银行卡号与开户名不符";
                break;
            case "photo":
                status = 97;
                memo = "手持身份证照片不清晰";
                break;
            case "both":
                status = 95;
                memo = "银行卡号与开户名不符，身份证照片不清晰";
                break;
            default:
                throw new IllegalArgumentException("review pass|bank|photo|both [MER_ID]");
        }
        synchronized (state) {
            Book book = state.certs();
            Application app = p.length > 1 ? book.application(p[1]) : book.lastWaiting();
            if (app == null || app.status != 94) {
                throw new IllegalStateException(p.length > 1 ? "merchant " + p[1] + " has no application waiting for review"
                        : "no application is waiting for review");
            }
            app.status = status;
            app.memo = memo;
            return "merchant " + app.merId + " (" + app.name + "): status " + status
                    + (memo.isEmpty() ? "" : ", " + memo);
        }
    }

    // ---------------------------------------------------------------- registration

    /**
     * GET_VALID_CODE {PHONE, BIZ_CODE ("200" registration)} → texts a 6-digit code to the phone;
     * a registration code for a phone already registered is refused.
     */
    static Reply sendCode(Call call) {
        String phone = call.need("PHONE");
        String biz = call.str("BIZ_CODE");
        if (!phone.matches("^1\\d{10}$")) {
            return Reply.fail(BAD_PHONE, "手机号格式错误");
        }
        if ("200".equals(biz) && call.state().operator(phone) != null) {
            return Reply.fail(PHONE_TAKEN, "该手机号已注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        // No text message leaves this code: the code is only appended to the book's outbox, where
        // lastSms and Book.lastSms read it back, whereas the real cert server sends it to the
        // phone by SMS.
        call.state().certs().outbox.add(new Sms(phone, biz, code,
                "【商户收款】您的验证码是" + code + "，请勿告诉他人。"));
        return Reply.ok();
    }

    /**
     * REGISTER_OPERATOR {PHONE, PASSWORD, REPASSWORD, CODE} → a new merchant with one outlet and
     * the phone as its store manager, who can log in with the password; the code must be the last
     * registration code texted to the phone (used up here).
     */
    static Reply register(Call call) {
        State state = call.state();
        String phone = call.need("PHONE");
        String password = call.str("PASSWORD");
        if (!phone.matches("^1\\d{10}$")) {
            return Reply.fail(BAD_PHONE, "手机号格式错误");
        }
        if (state.operator(phone) != null) {
            return Reply.fail(PHONE_TAKEN, "该手机号已注册");
        }
        Sms sms = state.certs().lastSms(phone);
        if (sms == null || !"200".equals(sms.bizCode) || sms.code == null || !sms.code.equals(call.str("CODE"))) {
            return Reply.fail(WRONG_CODE, "验证码错误");
        }
        if (!password.matches("^[\\x21-\\x7E]{6,20}$") || !password.equals(call.str("REPASSWORD"))) {
            return Reply.fail(BAD_PASSWORD, "密码需为6-20位字符且两次输入一致");
        }
        state.certs().outbox.set(state.certs().outbox.indexOf(sms), new Sms(sms.phone, sms.bizCode, null, sms.text));

        long merId = 0;
        long merchantCode = 0;
        for (Merchant m : state.merchants()) {
            merId = Math.max(merId, Long.parseLong(m.merId()));
            merchantCode = Math.max(merchantCode, Long.parseLong(m.merchantCode()));
        }
        long netId = 0;
        for (Net n : state.nets()) {
            netId = Math.max(netId, Long.parseLong(n.netId()));
        }
        long operatorId = 0;
        long userId = 0;
        for (Operator o : state.operators()) {
            operatorId = Math.max(operatorId, Long.parseLong(o.operatorId()));
            userId = Math.max(userId, Long.parseLong(o.userId()));
        }
        Merchant merchant = new Merchant(String.valueOf(merId + 1), String.valueOf(merchantCode + 1),
                phone, phone, "", "0");
        Net net = new Net(String.valueOf(netId + 1), phone, merchant.merId(), "2,3,4,5,6", "0");
        Operator operator = new Operator(phone, password, phone, "1", String.valueOf(operatorId + 1),
                String.valueOf(userId + 1), merchant.merId(), net.netId(), "1", null);
        state.addMerchant(merchant, net, operator);
        return Reply.ok();
    }

    // ---------------------------------------------------------------- the merchant's details

    /** MER_CATEGORY {} → MER_CATEGORY [{classification, hqyCategorys [{classification, settleRate}]}]. */
    static Reply categories(Call call) throws JSONException {
        return Reply.ok(new JSONObject().put("MER_CATEGORY", lists().getJSONArray("MER_CATEGORY")));
    }

    /**
     * REGISTER_STEP1 {NAME, CERTIFICATENUM, MERCHANT_ID, SETTLE_RATE} after the signature → status 92.
     * SETTLE_RATE must be one of the listed business kinds'.
     */
    static Reply identity(Call call) throws JSONException {
        Application app = signedUp(call);
        if (app == null) {
            return unknownMerchant();
        }
        if (app.signature == null) {
            return Reply.fail(OUT_OF_ORDER, "请先签署服务协议");
        }
        String rate = call.need("SETTLE_RATE");
        boolean listed = false;
        JSONArray cats = lists().getJSONArray("MER_CATEGORY");
        for (int i = 0; i < cats.length() && !listed; i++) {
            JSONArray kinds = cats.getJSONObject(i).getJSONArray("hqyCategorys");
            for (int j = 0; j < kinds.length() && !listed; j++) {
                listed = rate.equals(kinds.getJSONObject(j).getString("settleRate"));
            }
        }
        if (!listed) {
            return Reply.fail(NOT_LISTED, "经营类目不存在");
        }
        app.name = call.need("NAME");
        app.certificateNo = call.need("CERTIFICATENUM");
        app.settleRate = rate;
        app.status = 92;
        return Reply.ok();
    }

    /** SELECT_HEADBANKNO {MERCHANT_ID} → HEAD_BANKNO [{NAME, CODE}]. */
    static Reply headBanks(Call call) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray heads = lists().getJSONArray("HEAD_BANKNO");
        for (int i = 0; i < heads.length(); i++) {
            JSONObject head = heads.getJSONObject(i);
            list.put(new JSONObject().put("NAME", head.getString("NAME")).put("CODE", head.getString("CODE")));
        }
        return Reply.ok(new JSONObject().put("HEAD_BANKNO", list));
    }

    /** SELECT_CHILDBANKNO {HEAD_BANK_CODE, BANK_NAME keyword} → HEAD_BANKNO [{NAME, CODE}] of the branches whose name holds it. */
    static Reply branches(Call call) throws JSONException {
        String keyword = call.need("BANK_NAME");
        JSONArray list = new JSONArray();
        JSONObject head = head(call.need("HEAD_BANK_CODE"));
        if (head != null) {
            JSONArray branches = head.getJSONArray("branches");
            for (int i = 0; i < branches.length(); i++) {
                if (branches.getJSONObject(i).getString("NAME").contains(keyword)) {
                    list.put(branches.getJSONObject(i));
                }
            }
        }
        return Reply.ok(new JSONObject().put("HEAD_BANKNO", list));
    }

    /**
     * REGISTER_STEP2 {BANK_CARD, MERCHANT_ID, HEAD_BANKNO, HEAD_NAME, CHILD_BANKNO, CHILD_NAME,
     * PROVINCE_CODE, PROVINCE_NAME, CITY_CODE, CITY_NAME} after the identity → status 93 (photos
     * due); a bank card given again after a bank-card failure (96) goes back to review (94, AUTH_TIME).
     */
    static Reply bank(Call call) throws JSONException {
        Application app = signedUp(call);
        if (app == null) {
            return unknownMerchant();
        }
        if (app.name.isEmpty()) {
            return Reply.fail(OUT_OF_ORDER, "请先填写身份信息");
        }
        JSONObject head = head(call.need("HEAD_BANKNO"));
        boolean listed = false;
        if (head != null) {
            JSONArray branches = head.getJSONArray("branches");
            for (int i = 0; i < branches.length() && !listed; i++) {
                listed = call.need("CHILD_BANKNO").equals(branches.getJSONObject(i).getString("CODE"));
            }
        }
        if (!listed) {
            return Reply.fail(NOT_LISTED, "开户支行不存在");
        }
        for (String key : new String[] { "BANK_CARD", "HEAD_BANKNO", "HEAD_NAME", "CHILD_BANKNO", "CHILD_NAME",
                "PROVINCE_CODE", "PROVINCE_NAME", "CITY_CODE", "CITY_NAME" }) {
            app.bank.put(key, call.need(key));
        }
        JSONObject info = new JSONObject();
        if (app.status == 96) {
            call.state().certs().submit(app);
            info.put("AUTH_TIME", app.authTime);
        } else {
            app.status = 93;
        }
        return Reply.ok(info);
    }

    /**
     * AUTOREGISTER_STATUS {MERCHANT_ID} → STATUS, MEMO, LEGAL_NAME, AUTH_TIME, PIC_FRONT and
     * PIC_BACK (URLs the photos are served at).
     */
    static Reply status(ServerStandIn server, Call call) throws JSONException {
        Application app = submitted(call);
        if (app == null) {
            return Reply.fail(OUT_OF_ORDER, "商户尚未提交资料");
        }
        String pics = server.url(ServerStandIn.CERT_UPLOAD) + "?MERCHANT_ID=" + app.merId + "&PIC=";
        JSONObject info = new JSONObject();
        info.put("STATUS", String.valueOf(app.status));
        info.put("MEMO", app.memo);
        info.put("LEGAL_NAME", app.name);
        info.put("AUTH_TIME", app.authTime);
        info.put("PIC_FRONT", app.picFront == null ? "" : pics + "PIC_FRONT");
        info.put("PIC_BACK", app.picBack == null ? "" : pics + "PIC_BACK");
        return Reply.ok(info);
    }

    /** SELECT_CREDIT_REGISTER {MERCHANT_ID} → DEBIT_PER_MONEY_MAX, CREDIT_PER_MONEY_MAX, CREDIT_MONTH_MONEY_MAX once passed. */
    static Reply limits(Call call) throws JSONException {
        Application app = submitted(call);
        if (app == null || (app.status != 98 && app.status != 90)) {
            return Reply.fail(OUT_OF_ORDER, "商户资料尚未审核通过");
        }
        return Reply.ok(new JSONObject(lists().getJSONObject("limits").toString()));
    }

    /** UPLOAD_REGISTERSTATUS {STATUS "90", MERCHANT_ID} → a passed application (98) is done (90). */
    static Reply done(Call call) {
        Application app = submitted(call);
        if (app == null || !"90".equals(call.str("STATUS")) || (app.status != 98 && app.status != 90)) {
            return Reply.fail(OUT_OF_ORDER, "商户资料尚未审核通过");
        }
        app.status = 90;
        return Reply.ok();
    }

    // ---------------------------------------------------------------- uploads

    /**
     * CERT_UPLOAD: multipart POST {MERCHANT_ID, SIGN_IMAGE} → the signature, status 91; {MERCHANT_ID,
     * PIC_FRONT, PIC_BACK} after the bank card → the photos, status 94 (review), ACTION_INFO
     * {AUTH_TIME}. GET ?MERCHANT_ID=…&amp;PIC=PIC_FRONT|PIC_BACK → the stored JPEG.
     */
    static RawServer.Response upload(RawServer.Request request) throws Exception {
        Book book = request.state().certs();
        if ("GET".equals(request.method())) {
            Map<String, String> query = query(request.query());
            Application app = book.application(query.get("MERCHANT_ID"));
            byte[] pic = app == null ? null
                    : "PIC_FRONT".equals(query.get("PIC")) ? app.picFront
                    : "PIC_BACK".equals(query.get("PIC")) ? app.picBack : null;
            if (pic == null) {
                return RawServer.Response.text(404, "no such photo");
            }
            // A photo comes down a phone's network in a while: the screen that asked for it in
            // onCreate is laid out by then (on the loopback at once, it would not be yet).
            Thread.sleep(PHOTO_DOWNLOAD_MS);
            return new RawServer.Response(200, "image/jpeg", pic);
        }
        Map<String, byte[]> parts = multipart(request);
        byte[] merIdBytes = parts.get("MERCHANT_ID");
        String merId = merIdBytes == null ? "" : new String(merIdBytes, StandardCharsets.UTF_8);
        if (request.state().merchant(merId) == null) {
            return answer(UNKNOWN_MERCHANT, "商户不存在", null);
        }
        if (parts.containsKey("SIGN_IMAGE")) {
            if (!isImage(parts.get("SIGN_IMAGE"))) {
                return answer(Reply.BAD_REQUEST, "签名图片无效", null);
            }
            Application app = book.applicationOf(merId);
            app.signature = parts.get("SIGN_IMAGE");
            app.status = 91;
            return answer(Reply.OK, "", new JSONObject());
        }
        if (!isImage(parts.get("PIC_FRONT")) || !isImage(parts.get("PIC_BACK"))) {
            return answer(Reply.BAD_REQUEST, "请上传身份证正面照和手持身份证照", null);
        }
        Application app = book.application(merId);
        if (app == null || app.bank.isEmpty()) {
            return answer(OUT_OF_ORDER, "请先填写银行卡信息", null);
        }
        app.picFront = parts.get("PIC_FRONT");
        app.picBack = parts.get("PIC_BACK");
        book.submit(app);
        return answer(Reply.OK, "", new JSONObject().put("AUTH_TIME", app.authTime));
    }

    private static RawServer.Response answer(String code, String tips, JSONObject info) throws JSONException {
        JSONObject out = new JSONObject().put("ACTION_RETURN_CODE", code).put("ACTION_RETURN_TIPS", tips)
                .put("ACTION_INFO", info == null ? new JSONObject() : info);
        return RawServer.Response.json(out.toString());
    }

    /** JPEG or PNG bytes. */
    private static boolean isImage(byte[] b) {
        return b != null && b.length > 8 && ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8
                || (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G');
    }

    /** The parts of a multipart/form-data body by name (text fields and files alike, as bytes). */
    static Map<String, byte[]> multipart(RawServer.Request request) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = request.contentType();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] body = request.body();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length;
            if (headers + 2 > body.length || body[headers] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, headers);
            if (next < 0) {
                break;
            }
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            if (content > 0 && content < next) {
                String head = new String(body, headers, content - headers, StandardCharsets.UTF_8);
                int name = head.indexOf("name=\"");
                int end = next - 2; // the CRLF before the delimiter
                if (name >= 0 && end >= content + 4) {
                    String key = head.substring(name + 6, head.indexOf('"', name + 6));
                    byte[] value = new byte[end - (content + 4)];
                    System.arraycopy(body, content + 4, value, 0, value.length);
                    parts.put(key, value);
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    // ---------------------------------------------------------------- helpers

    /** The application of an existing MERCHANT_ID (created when needed), or null for an unknown merchant. */
    private static Application signedUp(Call call) {
        String merId = call.str("MERCHANT_ID");
        if (call.state().merchant(merId) == null) {
            return null;
        }
        return call.state().certs().applicationOf(merId);
    }

    /** The application of MERCHANT_ID, or null when there is none. */
    private static Application submitted(Call call) {
        return call.state().certs().application(call.str("MERCHANT_ID"));
    }

    private static Reply unknownMerchant() {
        return Reply.fail(UNKNOWN_MERCHANT, "商户不存在");
    }

    /** The head bank with this CODE in the lists (with its branches), or null. */
    private static JSONObject head(String code) throws JSONException {
        JSONArray heads = lists().getJSONArray("HEAD_BANKNO");
        for (int i = 0; i < heads.length(); i++) {
            if (heads.getJSONObject(i).getString("CODE").equals(code)) {
                return heads.getJSONObject(i);
            }
        }
        return null;
    }

    private static synchronized JSONObject lists() throws JSONException {
        if (lists == null) {
            lists = State.resource(LISTS);
        }
        return lists;
    }
}

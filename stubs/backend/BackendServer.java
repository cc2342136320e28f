/* Stand-in for the app's backend server (not reachable from here), written from the app's callers: a loopback
 * HTTP server whose in-memory state is seeded from /backend/seed.json; every answer is computed from that state. */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class BackendServer {
	private static final String JSON = "application/json;charset=UTF-8";
	/** profile fields that POST /api/user/update may change */
	private static final String[] PROFILE = { "userName", "realName", "displayName", "hospital", "department", "title", "gender", "userType" };

	private final HttpServer server;
	private final String seedText;
	private final Random random = new Random();
	// state
	private JsonArray users, orders, consults, queue, prescriptions;
	private JsonObject live, invite, version;
	private final Map<String, JsonObject> cases = new HashMap<>();
	private final Map<String, String> outbox = new HashMap<>();
	private final Map<String, Boolean> online = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int nextMeeting = 5000;

	private BackendServer(int port) throws IOException {
		try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
			seedText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1 (port 0 = a free port). */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("backend stand-in could not start", e);
		}
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("backend stand-in at " + s.address());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String address() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Puts the state back to the seed. */
	public synchronized void reset() {
		JsonObject seed = JsonParser.parseString(seedText).getAsJsonObject();
		users = seed.getAsJsonArray("users");
		orders = seed.getAsJsonArray("orders");
		consults = seed.getAsJsonArray("consults");
		queue = seed.getAsJsonArray("queue");
		prescriptions = new JsonArray();
		live = seed.has("live") ? seed.getAsJsonObject("live") : null;
		invite = seed.getAsJsonObject("invite");
		version = seed.getAsJsonObject("version");
		cases.clear();
		outbox.clear();
		online.clear();
		images.clear();
		seedImages(seed);
	}

	// ---- accessors for tests (copies of the state) ----

	/** The last verification code sent to that phone, or null. */
	public synchronized String lastCode(String phoneNum) {
		return outbox.get(phoneNum);
	}

	public synchronized void setLatestVersion(int code, String name) {
		version.addProperty("versionCode", code);
		version.addProperty("versionName", name);
	}

	public synchronized boolean isOnline(String doctorGuid) {
		return Boolean.TRUE.equals(online.get(doctorGuid));
	}

	/** Queues one more patient (a copy of the first seeded case) for that doctor; returns the case guid. */
	public synchronized String addWaiting(String doctorGuid) {
		JsonObject c = JsonParser.parseString(seedText).getAsJsonObject().getAsJsonArray("queue").get(0).getAsJsonObject();
		String guid = newGuid();
		c.addProperty("guid", guid);
		c.addProperty("doctorGuid", doctorGuid);
		c.addProperty("meetingId", ++nextMeeting);
		c.addProperty("meetingPwd", "sig-" + guid);
		queue.add(c);
		return guid;
	}

	/** The user with that phone (password included), or null. */
	public synchronized JsonObject user(String phoneNum) {
		return copy(find(users, "phoneNum", phoneNum));
	}

	public synchronized JsonObject order(String guid) {
		return copy(find(orders, "guid", guid));
	}

	/** The consultation with its replyList, or null. */
	public synchronized JsonObject consult(String guid) {
		return copy(find(consults, "guid", guid));
	}

	/** A case taken off the queue or stored by /api/user/case/addOrUpdate, or null. */
	public synchronized JsonObject savedCase(String guid) {
		return copy(cases.get(guid));
	}

	public synchronized JsonArray prescriptions() {
		return prescriptions.deepCopy();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = JSON;
		byte[] out;
		// "//api/x" would be read as host "api" by URI, so the path comes from the raw request target
		String target = ex.getRequestURI().toString();
		int qm = target.indexOf('?');
		String path = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/{2,}", "/");
		try {
			Object answer;
			synchronized (this) {
				answer = route(ex, path, query(qm < 0 ? null : target.substring(qm + 1)));
			}
			if (answer == null) {
				code = 404;
				type = "text/plain";
				out = "not found".getBytes(StandardCharsets.UTF_8);
			} else if (answer instanceof byte[]) {
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
				out = (byte[]) answer;
			} else {
				if (answer instanceof String) {
					type = "text/plain;charset=UTF-8";
				}
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			code = 500;
			type = "text/plain";
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The answer: a JsonObject, a plain String, image/file bytes, or null (404). */
	private Object route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		JsonObject in = new JsonObject();
		if (!contentType.startsWith("multipart/") && body.length > 0) {
			JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			if (e.isJsonObject()) {
				in = e.getAsJsonObject();
			}
		}
		String key = ex.getRequestMethod() + " " + path;
		switch (key) {
		case "POST /api/user/login":
			return login(in);
		case "POST /appLogin.do": {
			String doctorGuid = q.get("doctorGuid");
			if (find(users, "doctorGuid", doctorGuid) == null) {
				return fail("医生不存在");
			}
			online.put(doctorGuid, Boolean.parseBoolean(q.get("online")));
			return ok(null);
		}
		case "GET /api/user/getVerificationCode":
			return sendCode(q.get("phoneNum"), q.get("type"));
		case "GET /api/user/verificationCode":
			return checkCode(q.get("phoneNum"), q.get("code"), q.get("type"));
		case "POST /api/user/register":
			return register(in);
		case "POST /api/user/update": {
			JsonObject u = find(users, "guid", str(in, "guid"));
			if (u == null) {
				return fail("用户不存在");
			}
			for (String f : PROFILE) {
				if (in.has(f) && !in.get(f).isJsonNull()) {
					u.add(f, in.get(f));
				}
			}
			return ok(open(u));
		}
		case "POST /api/user/password/forget":
		case "POST /api/user/password/update": {
			JsonObject u = find(users, "guid", str(in, "guid"));
			if (u == null) {
				return fail("用户不存在");
			}
			if (path.endsWith("update") && !str(u, "password").equals(str(in, "oldPassword"))) {
				return fail("原密码错误");
			}
			if (str(in, "password") == null || str(in, "password").isEmpty()) {
				return fail("密码不能为空");
			}
			u.addProperty("password", str(in, "password"));
			return ok(null);
		}
		case "GET /api/order/countUnhandledOrder":
			return ok(new JsonPrimitive(count(orders, q.get("userGuid"), 1)));
		case "GET /api/user/consult/countUnhandledConsult":
			return ok(new JsonPrimitive(count(consults, q.get("userGuid"), 2)));
		case "GET /waitingNum.do":
			return String.valueOf(count(queue, q.get("guid"), -1));
		case "GET /firstCase.do":
			for (JsonElement e : queue) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("doctorGuid").getAsString().equals(q.get("doctorGuid"))) {
					queue.remove(e);
					cases.put(str(c, "guid"), c);
					return c.deepCopy();
				}
			}
			return new JsonObject();
		case "GET /api/order":
			return ok(page(orders, q.get("guid"), q.get("status"), q, "createTime"));
		case "GET /api/user/consult/list":
			return ok(page(consults, q.get("userGuid"), null, q, "time"));
		case "POST /api/user/consult/send":
			return reply(in);
		case "POST /api/user/case/addOrUpdate": {
			String guid = str(in, "guid") != null ? str(in, "guid") : newGuid();
			JsonObject c = cases.computeIfAbsent(guid, g -> new JsonObject());
			for (Map.Entry<String, JsonElement> e : in.entrySet()) {
				c.add(e.getKey(), e.getValue());
			}
			c.addProperty("guid", guid);
			return ok(new JsonPrimitive(guid));
		}
		case "POST /api/prescription": {
			String guid = newGuid();
			in.addProperty("guid", guid);
			if (in.has("prescriptionDrugList")) {
				for (JsonElement d : in.getAsJsonArray("prescriptionDrugList")) {
					d.getAsJsonObject().addProperty("guid", newGuid());
					d.getAsJsonObject().addProperty("prescriptionGuid", guid);
				}
			}
			prescriptions.add(in);
			return ok(new JsonPrimitive(guid));
		}
		case "GET /api/live/info":
			return ok(live == null ? null : live.deepCopy());
		case "GET /api/news/invite":
			return ok(invite.deepCopy());
		case "GET /api/app/latestVersion": {
			JsonObject v = version.deepCopy();
			v.addProperty("url", apkPath());
			return ok(v);
		}
		}
		String[] p = path.substring(1).split("/");
		String last = p[p.length - 1];
		if (key.equals("GET " + apkPath())) {
			return ("stand-in package of version " + str(version, "versionName")).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/images/") && "GET".equals(ex.getRequestMethod())) {
			return images.get(path);
		} else if (key.startsWith("GET /api/doctor/") && p.length == 3) {
			return doctor(last);
		} else if (key.startsWith("GET /api/user/tencentsig/") && p.length == 4) {
			return find(users, "guid", last) == null ? fail("用户不存在") : ok(new JsonPrimitive(sign(last)));
		} else if (key.startsWith("GET /api/user/consult/") && p.length == 4) {
			JsonObject c = find(consults, "guid", last);
			return c == null ? fail("咨询不存在") : ok(c.deepCopy());
		} else if (path.startsWith("/api/order/") && p.length == 3) {
			JsonObject o = find(orders, "guid", last);
			if (o == null) {
				return fail("订单不存在");
			}
			if ("POST".equals(ex.getRequestMethod()) && in.has("status")) {
				o.add("status", in.get("status"));
			}
			return ok(o.deepCopy());
		} else if (key.startsWith("POST /api/userIcon/") && p.length == 3) {
			return upload(last, contentType, body);
		}
		return null;
	}

	private JsonObject login(JsonObject in) {
		JsonObject u = find(users, "phoneNum", str(in, "phoneNum"));
		if (u == null) {
			return fail("该手机号未注册");
		}
		if (!str(u, "password").equals(str(in, "password"))) {
			return fail("密码错误");
		}
		return ok(open(u));
	}

	private JsonObject sendCode(String phoneNum, String type) {
		boolean known = find(users, "phoneNum", phoneNum) != null;
		if ("1".equals(type) && known) {
			return fail("该手机号已注册");
		}
		if ("2".equals(type) && !known) {
			return fail("该手机号未注册");
		}
		outbox.put(phoneNum, String.format("%06d", random.nextInt(1000000)));
		return ok(null);
	}

	private JsonObject checkCode(String phoneNum, String code, String type) {
		if (code == null || !code.equals(outbox.get(phoneNum))) {
			return fail("验证码错误");
		}
		if (!"2".equals(type)) {
			return ok(null);
		}
		JsonObject u = find(users, "phoneNum", phoneNum);
		if (u == null) {
			return fail("该手机号未注册");
		}
		JsonObject data = new JsonObject();
		data.addProperty("guid", str(u, "guid"));
		return ok(data);
	}

	private JsonObject register(JsonObject in) {
		String phoneNum = str(in, "phoneNum");
		if (phoneNum == null || phoneNum.isEmpty() || str(in, "password") == null) {
			return fail("手机号和密码不能为空");
		}
		if (find(users, "phoneNum", phoneNum) != null) {
			return fail("该手机号已注册");
		}
		JsonObject u = new JsonObject();
		u.addProperty("guid", newGuid());
		u.addProperty("phoneNum", phoneNum);
		u.addProperty("password", str(in, "password"));
		u.addProperty("userName", str(in, "userName") != null ? str(in, "userName") : phoneNum);
		u.addProperty("userType", in.has("userType") ? in.get("userType").getAsInt() : 2);
		u.addProperty("gender", in.has("gender") ? in.get("gender").getAsInt() : 1);
		u.addProperty("inviteCode", String.format("%6s", Long.toString((random.nextLong() >>> 1) % 2176782336L, 36)).replace(' ', '0'));
		users.add(u);
		return ok(open(u));
	}

	private JsonObject doctor(String doctorGuid) {
		JsonObject u = find(users, "doctorGuid", doctorGuid);
		if (u == null) {
			return fail("医生不存在");
		}
		JsonObject d = new JsonObject();
		d.addProperty("guid", doctorGuid);
		d.add("displayName", u.get("displayName"));
		d.add("hospitalName", u.get("hospital"));
		d.add("departmentName", u.get("department"));
		for (String f : new String[] { "introduction", "authSpeciality", "certification", "academicTitle", "gender", "iconPath" }) {
			d.add(f, u.get(f));
		}
		return ok(d);
	}

	/** Appends a reply to consultation replyTo; a doctor's reply marks it replied (1), a patient's asking (2). */
	private JsonObject reply(JsonObject in) {
		JsonObject c = find(consults, "guid", str(in, "replyTo"));
		if (c == null) {
			return fail("咨询不存在");
		}
		int sendType = in.has("sendType") ? in.get("sendType").getAsInt() : 2;
		JsonObject r = new JsonObject();
		r.addProperty("guid", newGuid());
		r.addProperty("replyTo", str(c, "guid"));
		r.addProperty("sendType", sendType);
		r.addProperty("content", str(in, "content"));
		r.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		c.getAsJsonArray("replyList").add(r);
		c.addProperty("status", sendType == 2 ? 1 : 2);
		return ok(r.deepCopy());
	}

	/** Stores the multipart part named "file" as the user's new icon. */
	private JsonObject upload(String userGuid, String contentType, byte[] body) {
		JsonObject u = find(users, "guid", userGuid);
		if (u == null) {
			return fail("用户不存在");
		}
		int b = contentType.indexOf("boundary=");
		// ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int name = b < 0 ? -1 : text.indexOf("name=\"file\"");
		if (name < 0) {
			return fail("没有上传文件");
		}
		String boundary = contentType.substring(b + 9).replace("\"", "");
		int start = text.indexOf("\r\n\r\n", name) + 4;
		int end = text.indexOf("\r\n--" + boundary, start);
		String path = "/images/icon/" + userGuid + "_" + System.currentTimeMillis() + ".jpg";
		images.put(path, text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
		u.addProperty("iconPath", path);
		JsonObject data = new JsonObject();
		data.addProperty("iconPath", path);
		return ok(data);
	}

	/** data {totalSize, data} of the owner's items (newest first), filtered by status when given; firstIndex is the page from 1. */
	private JsonObject page(JsonArray all, String doctorGuid, String status, Map<String, String> q, String sortKey) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : all) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("doctorGuid").getAsString().equals(doctorGuid) && (status == null || o.get("status").getAsString().equals(status))) {
				list.add(o);
			}
		}
		list.sort((a, b) -> b.get(sortKey).getAsString().compareTo(a.get(sortKey).getAsString()));
		int size = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 10;
		int first = (q.containsKey("firstIndex") ? Integer.parseInt(q.get("firstIndex")) - 1 : 0) * size;
		JsonArray data = new JsonArray();
		for (int i = Math.max(first, 0); i < Math.min(first + size, list.size()); i++) {
			data.add(list.get(i).deepCopy());
		}
		JsonObject pageData = new JsonObject();
		pageData.addProperty("totalSize", list.size());
		pageData.add("data", data);
		return pageData;
	}

	/** Items of that doctor with that status (any status when status < 0). */
	private static int count(JsonArray all, String doctorGuid, int status) {
		int n = 0;
		for (JsonElement e : all) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("doctorGuid").getAsString().equals(doctorGuid) && (status < 0 || o.get("status").getAsInt() == status)) {
				n++;
			}
		}
		return n;
	}

	private String apkPath() {
		return "/download/doctor_" + str(version, "versionName") + ".apk";
	}

	/** A small solid PNG for every image path the seed mentions. */
	private void seedImages(JsonElement e) {
		if (e.isJsonObject()) {
			e.getAsJsonObject().entrySet().forEach(en -> seedImages(en.getValue()));
		} else if (e.isJsonArray()) {
			e.getAsJsonArray().forEach(this::seedImages);
		} else if (e.isJsonPrimitive() && e.getAsString().contains("/images/")) {
			String path = e.getAsString().substring(e.getAsString().indexOf("/images/"));
			int[] pixels = new int[48 * 48];
			Arrays.fill(pixels, 0xFF000000 | (path.hashCode() & 0x7F7F7F) | 0x404040);
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
			img.setRGB(0, 0, 48, 48, pixels, 0, 48);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", bytes);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
			images.put(path, bytes.toByteArray());
		}
	}

	// ---- helpers ----

	private static JsonObject ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("returnCode", 0);
		if (data != null) {
			o.add("data", data);
		}
		return o;
	}

	private static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("returnCode", 1);
		o.addProperty("message", message);
		return o;
	}

	/** A user as the app sees it: without the password. */
	private static JsonObject open(JsonObject user) {
		JsonObject u = user.deepCopy();
		u.remove("password");
		return u;
	}

	private static JsonObject find(JsonArray all, String field, String value) {
		for (JsonElement e : all) {
			if (value != null && value.equals(str(e.getAsJsonObject(), field))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static String str(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
	}

	private static JsonObject copy(JsonObject o) {
		return o == null ? null : o.deepCopy();
	}

	private static String newGuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The video login signature of a user: hex of a hash of the guid. */
	private static String sign(String guid) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(("tls:" + guid).getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}
}

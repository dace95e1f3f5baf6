/*
 * Stand-in for the tracking server (a server that commands the trackers, not to be had here).
 * A plain HTTP server on port 80 of the loopback, built on the JDK's com.sun.net.httpserver. Every
 * answer is computed from stubs/server/data.json and the request; what a request changes
 * (commands, deleted warnings, passwords, photos, fences) is kept in memory until reset().
 */
package stub;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {
	private static HttpServer server;
	private static JSONObject data;
	private static final List<JSONObject> commands = new ArrayList<JSONObject>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static String host = "localhost";

	/** Starts the server once; each call reloads the data. */
	public static synchronized void start() throws IOException {
		reset();
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", TrackingServer::handle);
			server.start();
		}
	}

	public static synchronized void reset() throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
					StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		commands.clear();
		images.clear();
	}

	/** The data the server answers from; a test may change it. */
	public static JSONObject data() {
		return data;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
		}
		host = exchange.getRequestHeaders().getFirst("Host");
		byte[] reply;
		int code = 200;
		try {
			synchronized (TrackingServer.class) {
				if (path.startsWith("/images/") && images.containsKey(method)) {
					reply = images.get(method);
				} else if (path.startsWith("/voices/") && find("voices", "file", method) != null) {
					reply = wav(find("voices", "file", method).getInt("seconds"));
				} else if (method.equals("upload.aspx")) {
					images.put(p.get("ID") + "_" + p.get("Img") + ".jpg", multipartFile(body, type));
					reply = "1".getBytes(StandardCharsets.UTF_8);
				} else {
					Object answer = answer(method, p);
					if (answer == null) {
						code = 404;
						answer = "";
					}
					reply = answer.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private static Object answer(String method, Map<String, String> p) throws Exception {
		switch (method) {
		case "getapp.aspx":
			return "http://" + host + "/service\n";
		case "Login2":
			return login(p);
		case "GetDeviceList":
			return deviceList(p);
		case "GetDeviceStatus":
			return deviceStatus(p);
		case "GetWarnList":
			return warnList(p);
		case "ClearExceptionMessageByID":
			data.getJSONArray("warnings").remove(list("warnings").indexOf(find("warnings", "id", p.get("ExceptionID"))));
			return state(0);
		case "GetTracking":
			return tracking(p);
		case "GetAddressByLatlng":
			return nearestPlace(Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng")));
		case "SendCommandByAPP":
			return sendCommand(p);
		case "GetResponse":
			return response(p);
		case "GetDeviceSetInfo":
			return new JSONObject(device(p).getJSONObject("settings").toString()).put("state", 0);
		case "GetDeviceDetail":
			return deviceDetail(p);
		case "GetDeviceAnzhuangImg":
			return installImages(p);
		case "ChangePassword":
			return changePassword(p);
		case "GetCommandList":
			return commandList(p);
		case "GetUserInfo":
			return new JSONObject(find("users", "id", p.get("ID")).toString()).put("state", 0);
		case "GetUserList":
			return userList(p);
		case "GetDevicesHistory":
			List<JSONObject> points = history(p.get("DeviceID"), p.get("Start"), p.get("End"));
			return points.isEmpty() ? state(2002) : state(0).put("arr", new JSONArray(points));
		case "GetParkingList":
			return parkingList(p);
		case "GetMileage":
			return mileage(p);
		case "GetGeofence":
			JSONObject fence = find("fences", "deviceId", p.get("DeviceID"));
			return fence == null ? state(2002) : new JSONObject(fence.toString()).put("state", 0);
		case "SaveGeofence":
			JSONObject kept = find("fences", "deviceId", p.get("DeviceID"));
			if (kept == null) {
				data.getJSONArray("fences").put(kept = new JSONObject().put("deviceId", Integer.parseInt(p.get("DeviceID"))));
			}
			kept.put("lat", Double.parseDouble(p.get("Lat"))).put("lng", Double.parseDouble(p.get("Lng")))
					.put("radius", Integer.parseInt(p.get("Radius")));
			return state(0);
		case "GetVoiceList":
			JSONArray voices = new JSONArray();
			for (JSONObject voice : list("voices")) {
				if (voice.getString("deviceId").equals(p.get("DeviceID"))) {
					voices.put(new JSONObject(voice.toString()).put("url", "http://" + host + "/voices/" + voice.getString("file")));
				}
			}
			return voices.length() == 0 ? state(2002) : state(0).put("arr", voices);
		default:
			return null;
		}
	}

	// ---- requests

	private static JSONObject login(Map<String, String> p) throws JSONException {
		String name = p.get("Name"), pass = p.get("Pass");
		if ("0".equals(p.get("LoginType"))) {
			for (JSONObject user : list("users")) {
				if (user.getString("name").equals(name) && user.getString("pass").equals(pass)) {
					JSONObject info = new JSONObject().put("userID", user.getInt("id"))
							.put("timeZone", user.getString("timeZone")).put("userType", user.getInt("userType"))
							.put("permission", user.getString("permission"));
					return state(0).put("userInfo", info.toString());
				}
			}
		} else {
			for (JSONObject device : list("devices")) {
				if ((device.getString("name").equals(name) || device.getString("sn").equals(name))
						&& device.getString("pass").equals(pass)) {
					JSONObject info = new JSONObject().put("deviceID", device.getInt("id"))
							.put("deviceName", device.getString("name")).put("model", device.getInt("model"))
							.put("voice", device.getInt("voice")).put("sendCommand", device.getString("sendCommand"))
							.put("timeZone", device.getString("timeZone"));
					return state(0).put("deviceInfo", info.toString());
				}
			}
		}
		return state(1);
	}

	private static JSONObject deviceList(Map<String, String> p) throws JSONException {
		JSONObject user = find("users", "id", p.get("ID"));
		JSONArray arr = new JSONArray();
		if (user != null) {
			JSONArray ids = user.getJSONArray("devices");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject device = find("devices", "id", ids.getString(i));
				arr.put(new JSONObject().put("id", device.getInt("id")).put("name", device.getString("name"))
						.put("sn", device.getString("sn")).put("status", device.getString("status"))
						.put("model", device.getInt("model")).put("voice", device.getInt("voice"))
						.put("sendCommand", device.getString("sendCommand")));
			}
		}
		return arr.length() == 0 ? state(2002) : state(0).put("arr", arr).put("resSize", arr.length());
	}

	/** The device's status and its newest warning whose type is not in FilterWarn. */
	private static JSONObject deviceStatus(Map<String, String> p) throws JSONException {
		JSONObject device = find("devices", "id", p.get("DeviceID"));
		if (device == null) {
			return state(3001);
		}
		List<String> filtered = Arrays.asList(String.valueOf(p.get("FilterWarn")).split(","));
		String warnTxt = "", warnTime = "";
		for (JSONObject warning : warnings(device.getInt("id"))) {
			if (!filtered.contains(warning.getString("type"))) {
				warnTxt = warning.getString("warn");
				warnTime = warning.getString("createDate");
				break;
			}
		}
		return state(0).put("status", device.getString("status")).put("yinshen", "0")
				.put("warnTxt", warnTxt).put("warnTime", warnTime);
	}

	/** Page PageNo of PageCount warnings of the device ID, newest first. */
	private static JSONObject warnList(Map<String, String> p) throws JSONException {
		List<JSONObject> all = warnings(Integer.parseInt(p.get("ID")));
		int count = Integer.parseInt(p.get("PageCount"));
		int from = (Integer.parseInt(p.get("PageNo")) - 1) * count;
		if (from >= all.size()) {
			return state(2002);
		}
		return state(0).put("resSize", all.size())
				.put("arr", new JSONArray(all.subList(from, Math.min(all.size(), from + count))));
	}

	private static JSONObject tracking(Map<String, String> p) throws JSONException {
		JSONObject device = device(p);
		JSONObject position = device.getJSONObject("position");
		return new JSONObject(position.toString()).put("state", 0).put("status", device.getString("status"))
				.put("isStop", device.getString("status").startsWith("2") ? 1 : 0);
	}

	/** The name of the place of the data nearest to the point (a geocoder is not rebuilt). */
	private static String nearestPlace(double lat, double lng) throws JSONException {
		String name = "";
		double best = Double.MAX_VALUE;
		for (JSONObject place : list("places")) {
			double distance = DistanceUtil.getDistance(new LatLng(lat, lng),
					new LatLng(place.getDouble("lat"), place.getDouble("lng")));
			if (distance < best) {
				best = distance;
				name = place.getString("name");
			}
		}
		return name;
	}

	/** -1 unknown device, -2 offline, else the id of the kept command. */
	private static String sendCommand(Map<String, String> p) throws JSONException {
		JSONObject device = device(p);
		if (device == null) {
			return "-1";
		}
		if (device.getString("status").startsWith("3")) {
			return "-2";
		}
		JSONObject command = new JSONObject().put("id", commands.size() + 1).put("deviceId", device.getInt("id"))
				.put("commandType", p.get("CommandType")).put("paramter", p.get("Paramter")).put("sendTime", now())
				.put("response", "");
		commands.add(command);
		if (device.getBoolean("replies")) {
			answerCommand(device, command);
		}
		return String.valueOf(command.getInt("id"));
	}

	/** A device that replies takes the command at once: the settings it names change. */
	private static void answerCommand(JSONObject device, JSONObject command) throws JSONException {
		JSONObject settings = device.getJSONObject("settings");
		String param = command.getString("paramter");
		switch (command.getString("commandType")) {
		case "S7101":
			settings.put("centerPhone", param);
			break;
		case "S7102":
			settings.put("sos1", param.split("-", 2)[0]).put("sos2", param.split("-", 2)[1]);
			break;
		case "TIM":
		case "VOX":
			settings.put(command.getString("commandType"), param);
			break;
		}
		command.put("response", command.getString("commandType") + ":OK");
	}

	private static JSONObject response(Map<String, String> p) throws JSONException {
		int id = Integer.parseInt(p.get("CommandID"));
		if (id < 1 || id > commands.size()) {
			return state(2002);
		}
		String response = commands.get(id - 1).getString("response");
		return state(0).put("isResponse", response.isEmpty() ? 0 : 1).put("response", response);
	}

	private static JSONObject deviceDetail(Map<String, String> p) throws JSONException {
		JSONObject device = device(p);
		return state(0).put("name", device.getString("name")).put("sn", device.getString("sn"))
				.put("model", device.getInt("model")).put("sim", device.getString("sim"))
				.put("expiry", device.getString("expiry"));
	}

	/** The URLs of the device's uploaded installation photos, "" for a slot without one. */
	private static JSONObject installImages(Map<String, String> p) throws JSONException {
		JSONObject reply = state(0);
		String sn = device(p).getString("sn");
		for (int slot = 1; slot <= 4; slot++) {
			String file = sn + "_" + slot + ".jpg";
			reply.put("img" + slot, images.containsKey(file) ? "http://" + host + "/images/" + file : "");
		}
		return reply;
	}

	/** TypeID 0: the user ID's password, 1: the device ID's; kept when OldPass is right. */
	private static JSONObject changePassword(Map<String, String> p) throws JSONException {
		JSONObject owner = find("0".equals(p.get("TypeID")) ? "users" : "devices", "id", p.get("ID"));
		if (owner == null || !owner.getString("pass").equals(p.get("OldPass"))) {
			return state(1);
		}
		owner.put("pass", p.get("NewPass"));
		return state(0);
	}

	/** The commands kept for the device, newest first. */
	private static JSONObject commandList(Map<String, String> p) throws JSONException {
		JSONArray arr = new JSONArray();
		for (int i = commands.size() - 1; i >= 0; i--) {
			if (String.valueOf(commands.get(i).getInt("deviceId")).equals(p.get("DeviceID"))) {
				arr.put(commands.get(i));
			}
		}
		return arr.length() == 0 ? state(2002) : state(0).put("arr", arr);
	}

	private static JSONObject userList(Map<String, String> p) throws JSONException {
		JSONArray arr = new JSONArray();
		for (JSONObject user : list("users")) {
			if (user.getString("parent").equals(p.get("ID"))) {
				arr.put(new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")));
			}
		}
		return arr.length() == 0 ? state(2002) : state(0).put("arr", arr);
	}

	/** The device's history points from start to end ("yyyy-MM-dd HH:mm:ss"), in time order. */
	private static List<JSONObject> history(String deviceId, String start, String end) throws JSONException {
		List<JSONObject> points = new ArrayList<JSONObject>();
		for (JSONObject point : list("history")) {
			String time = point.getString("time");
			if (point.getString("deviceId").equals(deviceId) && time.compareTo(start) >= 0 && time.compareTo(end) <= 0) {
				points.add(point);
			}
		}
		points.sort((a, b) -> a.optString("time").compareTo(b.optString("time")));
		return points;
	}

	/** The runs of points at speed 0; a stop ends at the next point that moves, or the last. */
	private static JSONObject parkingList(Map<String, String> p) throws Exception {
		List<JSONObject> points = history(p.get("DeviceID"), p.get("Start"), p.get("End"));
		JSONArray arr = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).getDouble("speed") == 0) {
				int end = i;
				while (end + 1 < points.size() && points.get(end).getDouble("speed") == 0) {
					end++;
				}
				String from = points.get(i).getString("time"), to = points.get(end).getString("time");
				long minutes = (format.parse(to).getTime() - format.parse(from).getTime()) / 60000;
				arr.put(new JSONObject().put("start", from).put("end", to).put("minutes", minutes)
						.put("lat", points.get(i).getDouble("lat")).put("lng", points.get(i).getDouble("lng")));
				i = end;
			}
		}
		return arr.length() == 0 ? state(2002) : state(0).put("arr", arr);
	}

	/** Each day from Start to End ("yyyy-MM-dd") with the great-circle distance between its points, in km. */
	private static JSONObject mileage(Map<String, String> p) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray arr = new JSONArray();
		double total = 0;
		for (Date day = format.parse(p.get("Start")); !day.after(format.parse(p.get("End")));
				day = new Date(day.getTime() + 86400000L)) {
			String date = format.format(day);
			List<JSONObject> points = history(p.get("DeviceID"), date + " 00:00:00", date + " 23:59:59");
			double metres = 0;
			for (int i = 1; i < points.size(); i++) {
				metres += DistanceUtil.getDistance(
						new LatLng(points.get(i - 1).getDouble("lat"), points.get(i - 1).getDouble("lng")),
						new LatLng(points.get(i).getDouble("lat"), points.get(i).getDouble("lng")));
			}
			arr.put(new JSONObject().put("day", date).put("mileage", String.format("%.2f", metres / 1000)));
			total += metres / 1000;
		}
		return state(0).put("arr", arr).put("total", String.format("%.2f", total));
	}

	// ---- helpers

	/** A silent 8 kHz, 8-bit mono WAV recording of that many seconds. */
	private static byte[] wav(int seconds) {
		int samples = seconds * 8000;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(samples);
		while (wav.hasRemaining()) {
			wav.put((byte) 128);
		}
		return wav.array();
	}

	private static JSONObject device(Map<String, String> p) throws JSONException {
		return find("devices", "id", p.get("DeviceID"));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JSONObject state(int state) throws JSONException {
		return new JSONObject().put("state", state);
	}

	private static List<JSONObject> list(String name) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray arr = data.getJSONArray(name);
		for (int i = 0; i < arr.length(); i++) {
			items.add(arr.getJSONObject(i));
		}
		return items;
	}

	private static JSONObject find(String name, String key, String value) throws JSONException {
		for (JSONObject item : list(name)) {
			if (item.getString(key).equals(value)) {
				return item;
			}
		}
		return null;
	}

	/** The device's warnings, newest first. */
	private static List<JSONObject> warnings(int deviceId) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject warning : list("warnings")) {
			if (warning.getInt("deviceId") == deviceId) {
				found.add(warning);
			}
		}
		found.sort((a, b) -> b.optInt("id") - a.optInt("id"));
		return found;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The bytes of the first file part of a multipart/form-data body. */
	private static byte[] multipartFile(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		return Arrays.copyOfRange(body, start, end);
	}
}

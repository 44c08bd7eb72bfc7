/*
 * Stand-in for the app's property server, which can't be had here. It serves every endpoint of
 * res/raw/settings on 127.0.0.1:8765 from its own data file, stubs/data.tsv, and the placeholder
 * images of stubs/images: pages of the property list, the properties nearest a point, the week
 * and month picks, and a user table that REGISTER adds to and LOGIN checks (kept in memory).
 * Start it from the project's folder: java stubs/PropertyServer.java
 */
package com.valbero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyServer {

	public static final int PORT = 8765;
	static final int PAGE_SIZE = 5;

	private final List<String[]> properties = new ArrayList<>();
	private final List<String[]> users = new ArrayList<>();
	private final Path dir;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		start(Paths.get("stubs"));
		System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/");
	}

	public static PropertyServer start(Path dir) throws IOException {
		return new PropertyServer(dir);
	}

	private PropertyServer(Path dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(dir.resolve("data.tsv"))) {
			String[] fields = line.split("\t");
			if (fields[0].equals("property"))
				properties.add(fields);
			else if (fields[0].equals("user"))
				users.add(fields);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body;
		int status = 200;
		if (path.startsWith("/images/") && Files.isRegularFile(dir.resolve("images").resolve(path.substring(8)))) {
			body = Files.readAllBytes(dir.resolve("images").resolve(path.substring(8)));
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			String answer = answer(path, query);
			if (answer == null) {
				status = 404;
				answer = "{\"status\":\"1\",\"statusdescription\":\"Not found\"}";
			}
			body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(String path, Map<String, String> query) {
		switch (path) {
		case "/property_list":
			return page(properties, Integer.parseInt(query.getOrDefault("page", "1")));
		case "/nearest_property":
		case "/notifications":
			if (user(query.get("userid"), 1) == null)
				return refused("Unknown user");
			try {
				double latitude = Double.parseDouble(query.getOrDefault("latitude", query.get("lattitude")));
				double longitude = Double.parseDouble(query.get("longitude"));
				List<String[]> nearest = new ArrayList<>(properties);
				nearest.sort(Comparator.comparingDouble(p -> distance(p, latitude, longitude)));
				return page(nearest, 1);
			} catch (RuntimeException e) {
				return refused("No location");
			}
		case "/week_property":
		case "/month_property":
			if (user(query.get("userid"), 1) == null)
				return refused("Unknown user");
			String pick = path.substring(1, path.indexOf('_'));
			for (String[] p : properties)
				if (p[12].equals(pick))
					return "{\"status\":\"0\",\"statusdescription\":\"Success\",\"property_details\":" + property(p) + "}";
			return "{\"status\":\"0\",\"statusdescription\":\"Success\",\"property_details\":[]}";
		case "/login":
			String[] user = user(query.get("email"), 3);
			if (user == null || !user[4].equals(query.get("password")))
				return "{\"status\":\"1\",\"statusdescription\":\"Wrong email or password\"}";
			return "{\"status\":\"0\",\"statusdescription\":" + text("Welcome " + user[2]) + ",\"user_details\":[" + userJson(user) + "]}";
		case "/register":
			String email = query.getOrDefault("email", "");
			if (user(email, 3) != null)
				return "{\"status\":\"1\",\"statusdescription\":\"This email is already registered\"}";
			String[] added = { "user", "" + (users.size() + 1), query.getOrDefault("username", ""), email, query.getOrDefault("password", "") };
			users.add(added);
			return "{\"status\":\"0\",\"statusdescription\":\"Registered\",\"user_details\":" + userJson(added) + "}";
		default:
			return null;
		}
	}

	// Fields of a user: 1 user id, 2 username, 3 email, 4 password.
	private String[] user(String value, int field) {
		for (String[] user : users)
			if (user[field].equalsIgnoreCase(value))
				return user;
		return null;
	}

	private static String userJson(String[] user) {
		return "{\"user_id\":" + text(user[1]) + ",\"username\":" + text(user[2]) + ",\"email\":" + text(user[3]) + "}";
	}

	private static String refused(String reason) {
		return "{\"status\":\"1\",\"statusdescription\":" + text(reason) + ",\"total_pages\":\"0\",\"property_details\":[]}";
	}

	private static String page(List<String[]> list, int page) {
		StringBuilder json = new StringBuilder("{\"status\":\"0\",\"statusdescription\":\"Success\",\"total_pages\":\"");
		json.append((list.size() + PAGE_SIZE - 1) / PAGE_SIZE).append("\",\"property_details\":[");
		for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(list.size(), page * PAGE_SIZE); i++)
			json.append(i > (page - 1) * PAGE_SIZE ? "," : "").append(property(list.get(i)));
		return json.append("]}").toString();
	}

	// Fields of a property: 1 id, 2 name, 3 price, 4 address, 5 description, 6 latitude,
	// 7 longitude, 8 agent, 9 office phone, 10 email, 11 image, 12 pick.
	private static String property(String[] p) {
		return "{\"property_id\":" + text(p[1]) + ",\"propertyname\":" + text(p[2]) + ",\"price\":" + text(p[3])
				+ ",\"address\":" + text(p[4]) + ",\"description\":" + text(p[5]) + ",\"latitude\":" + text(p[6])
				+ ",\"longitude\":" + text(p[7]) + ",\"image_name\":" + text(p[11])
				+ ",\"property_image_details\":[{\"image_id\":" + text(p[1]) + ",\"image_name\":" + text(p[11]) + "}]"
				+ ",\"agent_details\":{\"lname\":" + text(p[8]) + ",\"office_phone\":" + text(p[9]) + ",\"email\":" + text(p[10]) + "}"
				+ ",\"HREF\":" + text("http://127.0.0.1:" + PORT + "/property/" + p[1]) + "}";
	}

	// Kilometres on the earth's surface (haversine).
	private static double distance(String[] p, double latitude, double longitude) {
		double dLat = Math.toRadians(Double.parseDouble(p[6]) - latitude);
		double dLon = Math.toRadians(Double.parseDouble(p[7]) - longitude);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
				* Math.cos(Math.toRadians(Double.parseDouble(p[6]))) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private static String text(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}
}

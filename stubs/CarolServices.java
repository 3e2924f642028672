// Stand-in for TOTVS RAC (sign-in), the TOTVS provisioning service and TOTVS Carol, which this machine lacks.
// Run it from the project's root with the JDK alone: java stubs/CarolServices.java <port>
// It serves, on 127.0.0.1, only what RestServicesConnector calls, at the paths that stubs/settings.json gives;
// the entities of a source come from stubs/entities/<source>.json, and the data posted to Carol is appended,
// one JSON array a line, to run/carol/<entity>.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarolServices {

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final String connectorId = UUID.randomUUID().toString();
	private static final String apiToken = UUID.randomUUID().toString();
	private static String settings;

	public static void main(String[] args) throws IOException {
		settings = Files.readString(Path.of("stubs", "settings.json"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", CarolServices::handle);
		server.start();
		System.out.println("stand-in do RAC, do provisionamento e da Carol na porta " + args[0]);
	}

	private static String setting(String key) {
		Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(settings);
		return matcher.find() ? matcher.group(1) : "";
	}

	/** the path of an endpoint as the service calls it: its base url's path and the endpoint, each {name} one segment */
	private static Matcher route(String service, String endpointKey, String path) {
		String endpoint = URI.create(setting("connectedservices.baseurl." + service)).getPath() + setting(endpointKey);
		return Pattern.compile(Pattern.quote(endpoint).replaceAll("\\{\\w+\\}", "\\\\E([^/]+)\\\\Q")).matcher(path);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean signedIn = tokens.stream().anyMatch(token -> ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")));
		Matcher matcher;
		if (post && route("rac", "rac.auth.url", path).matches()) {
			Map<String, String> form = new HashMap<>();
			for (String field : body.split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			// Sign-in here accepts any non-empty value for each field named in
			// rac.auth.bodyfields. A real token endpoint checks the credentials and refuses wrong
			// ones.
			for (String field : setting("rac.auth.bodyfields").split(";")) {
				if (form.getOrDefault(field, "").isEmpty()) {
					answer(exchange, 400, null);
					return;
				}
			}
			String token = UUID.randomUUID().toString();
			// Tokens stay valid for as long as this process runs, even though the answer states
			// expires_in 120.
			tokens.add(token);
			answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":120}");
		} else if (!post && route("provisioning", "carol.accesses.url", path).matches()) {
			answer(exchange, signedIn ? 200 : 401, "{\"connectorId\":\"" + connectorId + "\",\"apiToken\":\"" + apiToken + "\"}");
		} else if (!post && (matcher = route("provisioning", "provisioning.rest.services.get.entities", path)).matches()) {
			Path entities = Path.of("stubs", "entities", matcher.group(1) + ".json");
			if (!signedIn || !Files.exists(entities)) {
				answer(exchange, signedIn ? 404 : 401, null);
			} else {
				answer(exchange, 200, Files.readString(entities));
			}
		} else if (post && (matcher = route("carol", "carol.entities.post.url", path)).matches()) {
			if (!connectorId.equals(exchange.getRequestHeaders().getFirst("X-Auth-ConnectorId"))
					|| !apiToken.equals(exchange.getRequestHeaders().getFirst("X-Auth-Key"))) {
				answer(exchange, 401, null);
				return;
			}
			boolean array = body.strip().startsWith("[") && body.strip().endsWith("]");
			if (array) {
				Files.createDirectories(Path.of("run", "carol"));
				Files.writeString(Path.of("run", "carol", matcher.group(1) + ".json"), body.strip() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			answer(exchange, 200, "{\"success\":" + array + "}");
		} else {
			answer(exchange, 404, null);
		}
	}

	/** the body goes out only with 200 */
	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] data = json == null || status != 200 ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}
}

/*
 * Stand-in for every server the app talks to, none of which can be had here: one HTTPS server on
 * 127.0.0.1:443 answering by host name (stubs/hosts maps the names here).
 *   - the S3 bucket: GetObject of the files under stubs/data/bucket (404 NoSuchKey; 403
 *     RequestTimeTooSkewed when the request's date is over 15 minutes from this server's clock,
 *     which a test may move with the file stubs/state/relogio, in seconds);
 *   - the SQS queue: SendMessage keeps each body in stubs/state/sqs/;
 *   - the publisher's XML-RPC services: the title's edition list, computed from the stored
 *     Titulo.json and Edicao.json files, and a plain sign-in over the users file
 *     stubs/state/assinantes (one subscriber login a line, written only by tests);
 *   - the media host: the title's splash image from stubs/data/media;
 *   - the ad server: an edition's inserts from stubs/data/anuncios;
 *   - Twitter and Facebook: a plain sign-in that always grants, and posts kept in
 *     stubs/state/twitter/ and stubs/state/facebook/ (message and image).
 * Run from the project's root: java stubs/server/StandIn.java (stubs/with-standin does it).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandIn {

	static final File DATA = new File("stubs/data");
	static final File STATE = new File("stubs/state");
	static final String BUCKET = "revistas-velverel";

	static final Map<String, String> sessoes = new ConcurrentHashMap<>();
	static final Map<String, String> twitterCallbacks = new ConcurrentHashMap<>();
	static final Set<String> twitterTokens = ConcurrentHashMap.newKeySet();
	static final Set<String> facebookTokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		STATE.mkdirs();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin.p12")) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", StandIn::atender);
		server.start();
		System.out.println("stand-in pronto em 127.0.0.1:443");
	}

	static void atender(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			byte[] corpo = ex.getRequestBody().readAllBytes();
			if (host.endsWith("s3.amazonaws.com"))
				s3(ex, host);
			else if (host.startsWith("sqs."))
				sqs(ex, corpo);
			else if (host.equals("www.revistas.example") || host.equals("www.rpc-server.example"))
				xmlrpc(ex, corpo);
			else if (host.equals("media.revistas.example") && ex.getRequestMethod().equals("GET"))
				arquivo(ex, new File(DATA, ex.getRequestURI().getPath()), "image/png");
			else if (host.equals("ads.revistas.example"))
				anuncios(ex);
			else if (host.equals("api.twitter.com"))
				twitter(ex, corpo);
			else if (host.equals("www.facebook.com") || host.equals("graph.facebook.com"))
				facebook(ex, corpo);
			else
				responder(ex, 404, "text/plain", "host desconhecido: " + host);
		} catch (Exception e) {
			e.printStackTrace();
			responder(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- S3

	static void s3(HttpExchange ex, String host) throws Exception {
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").substring(1);
		if (!host.startsWith(BUCKET + ".")) {
			if (!path.startsWith(BUCKET + "/")) {
				erroS3(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
				return;
			}
			path = path.substring(BUCKET.length() + 1);
		}
		Date pedido = dataDoPedido(ex);
		long agora = System.currentTimeMillis() + relogio() * 1000;
		// A request with no date header, or one whose date does not parse, skips the skew check
		// here, while S3 refuses a request without a valid date with 403 AccessDenied.
		if (pedido != null && Math.abs(agora - pedido.getTime()) > 15 * 60 * 1000) {
			erroS3(ex, 403, "RequestTimeTooSkewed", "The difference between the request time and the current time is too large.");
			return;
		}
		ex.getResponseHeaders().add("x-amz-bucket-region", "us-east-1");
		// An empty key gets an empty 200 here, where S3 would list the bucket in a
		// ListBucketResult document.
		if (path.isEmpty()) {
			responder(ex, 200, "application/xml", "");
			return;
		}
		// Neither signature nor credentials are checked and a Range header is ignored, so any
		// request for a stored key gets the whole object with 200, whereas S3 rejects a bad
		// signature with 403 and answers a range with 206.
		File f = new File(DATA, "bucket/" + path);
		if (!f.isFile()) {
			erroS3(ex, 404, "NoSuchKey", "The specified key does not exist.");
			return;
		}
		byte[] dados = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().add("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(dados)) + "\"");
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().add("Content-Length", Long.toString(dados.length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(200, dados.length);
		ex.getResponseBody().write(dados);
	}

	static long relogio() throws IOException {
		File f = new File(STATE, "relogio");
		return f.exists() ? Long.parseLong(new String(Files.readAllBytes(f.toPath())).trim()) : 0;
	}

	static Date dataDoPedido(HttpExchange ex) {
		String amz = ex.getRequestHeaders().getFirst("X-Amz-Date");
		try {
			if (amz != null) {
				SimpleDateFormat iso = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
				iso.setTimeZone(TimeZone.getTimeZone("UTC"));
				return iso.parse(amz);
			}
			String data = ex.getRequestHeaders().getFirst("Date");
			if (data != null)
				return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(data);
		} catch (Exception e) {
		}
		return null;
	}

	static void erroS3(HttpExchange ex, int status, String code, String message) throws IOException {
		responder(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
				+ message + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
	}

	// ---------------------------------------------------------------- SQS

	static void sqs(HttpExchange ex, byte[] corpo) throws Exception {
		Map<String, String> p = form(new String(corpo, StandardCharsets.UTF_8));
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			p.putAll(form(query));
		if (!"SendMessage".equals(p.get("Action"))) {
			responder(ex, 400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>so SendMessage</Message></Error><RequestId>1</RequestId></ErrorResponse>");
			return;
		}
		// A missing MessageBody fails below with a 500 and any queue path is accepted, whereas SQS
		// answers the first with a 400 MissingParameter error and an unknown queue with an error
		// of its own.
		String body = p.get("MessageBody");
		String id = UUID.randomUUID().toString();
		File dir = new File(STATE, "sqs" + ex.getRequestURI().getPath());
		dir.mkdirs();
		Files.write(new File(dir, ordem() + "-" + id).toPath(), body.getBytes(StandardCharsets.UTF_8));
		String md5 = hex(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
		responder(ex, 200, "text/xml", "<SendMessageResponse><SendMessageResult><MD5OfMessageBody>" + md5 + "</MD5OfMessageBody><MessageId>" + id
				+ "</MessageId></SendMessageResult><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></SendMessageResponse>");
	}

	// ---------------------------------------------------------------- XML-RPC

	static void xmlrpc(HttpExchange ex, byte[] corpo) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(corpo));
		String metodo = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
		List<String> params = new ArrayList<>();
		NodeList valores = doc.getElementsByTagName("param");
		for (int i = 0; i < valores.getLength(); i++)
			params.add(((Element) valores.item(i)).getElementsByTagName("value").item(0).getTextContent().trim());
		Object resposta;
		switch (metodo) {
		case "magweb.lista_edicoes_titulo":
			resposta = listaEdicoes(params.get(0));
			break;
		case "magweb.authenticate":
			if (params.size() < 2 || params.get(0).isEmpty() || params.get(1).isEmpty()) {
				falha(ex, 1, "login ou senha invalidos");
				return;
			}
			String chave = UUID.randomUUID().toString();
			sessoes.put(chave, params.get(0));
			resposta = chave;
			break;
		case "magweb.logout":
			sessoes.remove(params.get(0));
			resposta = "True";
			break;
		case "magweb.validate_subscription":
			String usuario = sessoes.get(params.get(0));
			if (usuario == null)
				resposta = "session_expired";
			else
				resposta = assinantes().contains(usuario) ? "True" : "False";
			break;
		default:
			falha(ex, 2, "metodo desconhecido: " + metodo);
			return;
		}
		responder(ex, 200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param>" + valor(resposta) + "</param></params></methodResponse>");
	}

	static List<String> assinantes() throws IOException {
		File f = new File(STATE, "assinantes");
		return f.exists() ? Files.readAllLines(f.toPath()) : Collections.<String>emptyList();
	}

	/**
	 * "id_timestamp" for each edition of the title: the time its Edicao.json (or, without one, the
	 * title's Titulo.json) was last changed, in seconds.
	 */
	static List<String> listaEdicoes(String titulo_id) throws IOException {
		List<String> lista = new ArrayList<>();
		File[] editoras = new File(DATA, "bucket").listFiles();
		for (File editora : editoras == null ? new File[0] : editoras) {
			File titulo = new File(editora, titulo_id + "/Titulo.json");
			if (!titulo.isFile())
				continue;
			Matcher m = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(new String(Files.readAllBytes(titulo.toPath()), StandardCharsets.UTF_8));
			m.find(); // o primeiro "id" e o do titulo
			while (m.find()) {
				File edicao = new File(titulo.getParentFile(), m.group(1) + "/Edicao.json");
				lista.add(m.group(1) + "_" + ((edicao.isFile() ? edicao : titulo).lastModified() / 1000));
			}
		}
		return lista;
	}

	static String valor(Object o) {
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("<value><array><data>");
			for (Object item : (List<?>) o)
				sb.append(valor(item));
			return sb.append("</data></array></value>").toString();
		}
		return "<value><string>" + o.toString().replace("&", "&amp;").replace("<", "&lt;") + "</string></value>";
	}

	static void falha(HttpExchange ex, int codigo, String msg) throws IOException {
		responder(ex, 200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><int>" + codigo
				+ "</int></value></member><member><name>faultString</name><value><string>" + msg + "</string></value></member></struct></value></fault></methodResponse>");
	}

	// ---------------------------------------------------------------- ads

	static void anuncios(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Matcher lista = Pattern.compile("/encartes/(\\d+)").matcher(path);
		Matcher conteudo = Pattern.compile("/encartes/(\\d+)/([\\w-]+)/index\\.html").matcher(path);
		if (lista.matches())
			arquivo(ex, new File(DATA, "anuncios/" + lista.group(1) + ".json"), "application/json");
		else if (conteudo.matches())
			arquivo(ex, new File(DATA, "anuncios/" + conteudo.group(1) + "/" + conteudo.group(2) + "/index.html"), "text/html");
		else
			responder(ex, 404, "text/plain", "nada aqui");
	}

	// ---------------------------------------------------------------- Twitter

	static void twitter(HttpExchange ex, byte[] corpo) throws Exception {
		String path = ex.getRequestURI().getPath();
		// No OAuth signature is verified at any step here, whereas Twitter rejects a badly signed
		// request with 401.
		Map<String, String> oauth = oauth(ex.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/oauth/request_token")) {
			String token = "req-" + UUID.randomUUID();
			String callback = form(new String(corpo, StandardCharsets.UTF_8)).getOrDefault("oauth_callback", "oob");
			twitterCallbacks.put(token, oauth.getOrDefault("oauth_callback", callback));
			responder(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
			String token = form(ex.getRequestURI().getRawQuery()).get("oauth_token");
			String callback = twitterCallbacks.get(token);
			if (callback == null) {
				responder(ex, 401, "text/plain", "token desconhecido");
				return;
			}
			// The redirect goes straight back to the callback, with no sign-in page such as
			// Twitter shows.
			ex.getResponseHeaders().add("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=v" + token);
			ex.sendResponseHeaders(302, -1);
		} else if (path.equals("/oauth/access_token")) {
			// The oauth_verifier is not compared with the one handed out, as Twitter does; only
			// the request token has to be known, and removing it makes it good for one exchange.
			if (twitterCallbacks.remove(oauth.get("oauth_token")) == null) {
				responder(ex, 401, "text/plain", "token desconhecido");
				return;
			}
			String token = "acc-" + UUID.randomUUID();
			twitterTokens.add(token);
			responder(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token + "&user_id=1&screen_name=leitor");
		} else if (path.equals("/1.1/statuses/update_with_media.json") || path.equals("/1.1/statuses/update.json")) {
			if (!twitterTokens.contains(oauth.get("oauth_token"))) {
				responder(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			// Only a multipart body is read, so an update.json sent form-encoded keeps an empty
			// status here, whereas Twitter takes status from a form-encoded body.
			Map<String, byte[]> partes = multipart(ex, corpo);
			String status = new String(partes.getOrDefault("status", new byte[0]), StandardCharsets.UTF_8);
			guardar("twitter", status, partes.get("media[]"));
			SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			long id = System.currentTimeMillis();
			responder(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"created_at\":\"" + df.format(new Date())
					+ "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"user\":{\"id\":1,\"screen_name\":\"leitor\",\"name\":\"Leitor\",\"created_at\":\""
					+ df.format(new Date()) + "\"}}");
		} else
			responder(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
	}

	static Map<String, String> oauth(String header) throws Exception {
		Map<String, String> p = new HashMap<>();
		if (header == null)
			return p;
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find())
			p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		return p;
	}

	// ---------------------------------------------------------------- Facebook

	static void facebook(HttpExchange ex, byte[] corpo) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		if (path.equals("/dialog/oauth")) {
			String token = "fb-" + UUID.randomUUID();
			facebookTokens.add(token);
			// No login dialog is shown, and client_id, scope and the redirect_uri's registration
			// are ignored: a fresh token is granted at once and sent back in the redirect's
			// fragment.
			ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "#access_token=" + token + "&expires_in=5183999");
			ex.sendResponseHeaders(302, -1);
		} else if (path.equals("/photos") && ex.getRequestMethod().equals("POST")) {
			// The token is read only from the query string, whereas the Graph API also accepts
			// access_token in the POST body.
			if (!facebookTokens.contains(q.get("access_token"))) {
				responder(ex, 400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
				return;
			}
			Map<String, byte[]> partes = multipart(ex, corpo);
			String id = guardar("facebook", new String(partes.getOrDefault("message", new byte[0]), StandardCharsets.UTF_8), partes.get("source"));
			responder(ex, 200, "application/json", "{\"id\":\"" + id + "\"}");
		} else
			responder(ex, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\",\"code\":803}}");
	}

	static synchronized String guardar(String servico, String mensagem, byte[] imagem) throws IOException {
		String id = ordem();
		File dir = new File(STATE, servico + "/" + id);
		dir.mkdirs();
		Files.write(new File(dir, "mensagem.txt").toPath(), mensagem.getBytes(StandardCharsets.UTF_8));
		if (imagem != null)
			Files.write(new File(dir, "imagem.jpg").toPath(), imagem);
		return id;
	}

	static final java.util.concurrent.atomic.AtomicLong seq = new java.util.concurrent.atomic.AtomicLong();

	/** Names that sort in the order they were made, across runs too. */
	static String ordem() {
		return String.format("%013d%06d", System.currentTimeMillis(), seq.incrementAndGet() % 1000000);
	}

	// ---------------------------------------------------------------- HTTP

	static Map<String, byte[]> multipart(HttpExchange ex, byte[] corpo) {
		Map<String, byte[]> partes = new HashMap<>();
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo == null || !tipo.contains("boundary="))
			return partes;
		byte[] fronteira = ("--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		String texto = new String(corpo, StandardCharsets.ISO_8859_1);
		String f = new String(fronteira, StandardCharsets.ISO_8859_1);
		for (String parte : texto.split(Pattern.quote(f))) {
			int fim = parte.indexOf("\r\n\r\n");
			if (fim < 0)
				continue;
			Matcher nome = Pattern.compile("name=\"([^\"]+)\"").matcher(parte.substring(0, fim));
			if (!nome.find())
				continue;
			String dados = parte.substring(fim + 4);
			if (dados.endsWith("\r\n"))
				dados = dados.substring(0, dados.length() - 2);
			partes.put(nome.group(1), dados.getBytes(StandardCharsets.ISO_8859_1));
		}
		return partes;
	}

	static Map<String, String> form(String s) throws IOException {
		Map<String, String> p = new HashMap<>();
		if (s == null)
			return p;
		for (String par : s.split("&")) {
			int i = par.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	static void arquivo(HttpExchange ex, File f, String tipo) throws IOException {
		if (!f.isFile()) {
			responder(ex, 404, "text/plain", "nao encontrado");
			return;
		}
		byte[] dados = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().add("Content-Type", tipo);
		ex.sendResponseHeaders(200, dados.length);
		ex.getResponseBody().write(dados);
	}

	static void responder(HttpExchange ex, int status, String tipo, String corpo) throws IOException {
		byte[] dados = corpo.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", tipo);
		ex.sendResponseHeaders(status, dados.length == 0 ? -1 : dados.length);
		if (dados.length > 0)
			ex.getResponseBody().write(dados);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}

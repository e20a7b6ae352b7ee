/*
 * Stand-in for the SessionNet council information server, which the app talks to and which can't be had here.
 * A small HTTP server (com.sun.net.httpserver) on 127.0.0.1 with its own data (users, sessions of this month and
 * the next, documents, notes) that answers the requests the app makes: start page, logon (ylogon, ylogon2,
 * ylogoff, ylogonpwd), getmandatosipadfeatures, calendar (si0040), session pages (si0054, to0040), getxml,
 * gethtml, getfile, nn0070, nnp01, gettoken, yvcs and plain .pdf links. Documents are PDFs made with PDFBox.
 * Every page answers under any base path and with either extension (.php or .asp).
 * Port: system property sessionnet.port or env SESSIONNET_PORT (default 8090, 0 = a free port).
 * Feature number for requests without a session: sessionnet.features / SESSIONNET_FEATURES (default 15).
 */
package sessionnet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

public class SessionNetServer implements HttpHandler {

	static class User { int penr, grnr, features; String login, pwd, name; }
	static class Sess { int sinr, minutes; LocalDateTime start; String gremium, text, ort; boolean released; }
	static class Doc { int donr, typ, sinr; String top, name, title, text, file; LocalDateTime ts; boolean scan; }
	static class Note { long nnnr, wtime; int penr, donr; String www, text, ctime; }

	static final String COOKIE = "SNSESSION";
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	static final DateTimeFormatter ICS = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
	static final DateTimeFormatter CTIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final DateTimeFormatter WTIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	static final LocalDate MONTH = LocalDate.now().withDayOfMonth(1);

	static final Map<String, User> users = new TreeMap<>();
	static final Map<Integer, Sess> sessions = new TreeMap<>();
	static final Map<Integer, Doc> docs = new TreeMap<>();
	static final List<Note> notes = new ArrayList<>();
	static final Map<String, User> logins = new ConcurrentHashMap<>();
	static final Map<String, Integer> tokens = new ConcurrentHashMap<>();
	static final Map<String, byte[]> pdfs = new ConcurrentHashMap<>();
	static long lastWtime, lastNnnr;

	static {
		user(1, "mueller", "geheim", "Anna Müller", 1, 15);
		user(2, "schmidt", "kennwort", "Bernd Schmidt", 1, 7);
		user(3, "weber", "passwort", "Clara Weber", 2, 15); // no notes, none of her group
		session(101, 0, 6, 18, 0, 150, "Rat der Stadt", "Öffentliche Sitzung des Rates", "Rathaus, Ratssaal", true);
		session(102, 0, 20, 17, 0, 90, "Bauausschuss", "Sitzung des Bauausschusses", "Rathaus, Raum 204", true);
		session(103, 1, 9, 16, 30, 120, "Finanzausschuss", "Sitzung des Finanzausschusses", "Rathaus, Raum 112", true);
		session(104, 1, 23, 18, 0, 180, "Rat der Stadt", "Öffentliche Sitzung des Rates", "Rathaus, Ratssaal", false);
		doc(1001, 1, 101, "", "Einladung Rat der Stadt", "Einladung",
				"Hiermit lade ich Sie zur Sitzung des Rates der Stadt ein.\nTagesordnung: 1. Haushaltssatzung, "
				+ "2. Sanierung des Schwimmbades am Stadtpark, 3. Mitteilungen der Verwaltung.");
		doc(1002, 2, 101, "TOP 1", "Haushaltssatzung", "Beratung der Haushaltssatzung",
				"Der Kämmerer legt den Entwurf der Haushaltssatzung vor. Die Erträge steigen, die Personalkosten "
				+ "ebenfalls.\fAnlage: Stellenplan der Verwaltung mit allen Planstellen.");
		doc(1003, 3, 101, "TOP 2", "Vorlage 2024/017", "Sanierung des Schwimmbades",
				"Das Schwimmbad am Stadtpark muss saniert werden. Die Kosten betragen 2,4 Millionen Euro. "
				+ "Die Verwaltung empfiehlt, die Sanierung im kommenden Jahr zu beginnen.");
		doc(1004, 3, 102, "TOP 1", "Vorlage 2024/021", "Bebauungsplan Nordstadt",
				"Der Bebauungsplan Nordstadt sieht Wohnungen, eine Kindertagesstätte und einen Radweg vor. "
				+ "Die Bürgerbeteiligung ist abgeschlossen.");
		doc(1005, 85, 102, "TOP 2", "Stellungnahme Radverkehr", "Radverkehrskonzept",
				"Stellungnahme des Fahrradclubs zum Radverkehrskonzept: sichere Radwege an allen Schulen.");
		doc(1006, 1, 103, "", "Einladung Finanzausschuss", "Einladung",
				"Einladung zur Sitzung des Finanzausschusses.\nTagesordnung: 1. Eintrittspreise Schwimmbad, "
				+ "2. Jahresabschluss der Stadtwerke.");
		doc(1007, 83, 103, "TOP 1", "Eintrittspreise", "Eintrittspreise Schwimmbad", "Die Eintrittspreise für das Schwimmbad sollen steigen.");
		doc(1008, 86, 103, "TOP 2", "Jahresabschluss", "Jahresabschluss der Stadtwerke", "Die Stadtwerke schließen das Jahr mit einem Gewinn ab.");
		doc(1099, 0, 0, "", "Geschäftsordnung", "Geschäftsordnung des Rates",
				"Geschäftsordnung für den Rat der Stadt und seine Ausschüsse. Die Sitzungen sind öffentlich.");
		docs.get(1099).file = "geschaeftsordnung.pdf";
		doc(1009, 3, 104, "TOP 1", "Vorlage 2024/030", "Lageplan Hafenquartier", "Anlage: Lageplan des Hafenquartiers (Scan).");
		docs.get(1009).scan = true;
		note(2, 1003, "4", "Fraktion: Folgekosten des Schwimmbades bis zur Sitzung klären.");
		note(1, 1002, "8", "Rückfrage an den Kämmerer zu den Personalkosten.");
		note(2, 1001, "8", "Anfahrt mit dem Rad planen.");
	}

	static void user(int penr, String login, String pwd, String name, int grnr, int features) {
		User u = new User();
		u.penr = penr; u.login = login; u.pwd = pwd; u.name = name; u.grnr = grnr; u.features = features;
		users.put(login, u);
	}

	static void session(int sinr, int month, int day, int h, int m, int minutes, String gremium, String text, String ort, boolean released) {
		Sess s = new Sess();
		LocalDate date = MONTH.plusMonths(month).withDayOfMonth(day);
		while (date.getDayOfWeek().getValue() > 5) {
			date = date.plusDays(1);
		}
		s.sinr = sinr; s.start = date.atTime(h, m); s.minutes = minutes;
		s.gremium = gremium; s.text = text; s.ort = ort; s.released = released;
		sessions.put(sinr, s);
	}

	static void doc(int donr, int typ, int sinr, String top, String name, String title, String text) {
		Doc d = new Doc();
		d.donr = donr; d.typ = typ; d.sinr = sinr; d.top = top; d.name = name; d.title = title; d.text = text;
		d.ts = sinr > 0 ? sessions.get(sinr).start.toLocalDate().minusDays(10).atTime(9, donr % 60) : LocalDateTime.of(2023, 1, 16, 10, 0);
		if (d.ts.isAfter(LocalDateTime.now())) {
			d.ts = LocalDate.now().minusDays(1).atTime(9, donr % 60);
		}
		docs.put(donr, d);
	}

	static synchronized Note note(int penr, int donr, String www, String text) {
		Note n = new Note();
		n.nnnr = ++lastNnnr; n.penr = penr; n.donr = donr; n.www = www; n.text = text;
		n.ctime = LocalDateTime.now().format(CTIME); n.wtime = nextWtime();
		notes.add(n);
		return n;
	}

	static synchronized long nextWtime() {
		lastWtime = Math.max(lastWtime + 1, Long.parseLong(LocalDateTime.now().format(WTIME)));
		return lastWtime;
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new SessionNetServer());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		String port = System.getProperty("sessionnet.port", System.getenv().getOrDefault("SESSIONNET_PORT", "8090"));
		HttpServer server = start(Integer.parseInt(port));
		System.out.println("SessionNet stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String dir = path.substring(0, path.lastIndexOf('/') + 1);
			String file = path.substring(dir.length());
			String ext = file.endsWith(".asp") ? "asp" : "php";
			String page = file.contains(".") ? file.substring(0, file.indexOf('.')) : "index";
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			User user = logins.get(cookie(ex));
			System.out.println("SessionNet: " + ex.getRequestMethod() + " " + ex.getRequestURI() + (user != null ? " (" + user.login + ")" : ""));
			if (file.endsWith(".gif") || file.endsWith(".png")) {
				icon(ex, file.substring(file.length() - 3));
			} else if (file.endsWith(".pdf")) {
				Doc d = docs.values().stream().filter(x -> file.equals(x.file)).findFirst().orElse(null);
				if (d == null) {
					html(ex, 404, "Nicht gefunden", user, ext, "<p>Die Datei gibt es nicht.</p>");
				} else {
					send(ex, 200, "application/pdf", pdf(d), "Content-Disposition", "attachment; filename=" + Normalizer.normalize(d.name, Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9]+", "") + ".pdf");
				}
			} else if (user == null && page.matches("getfile|getxml|gethtml|gettoken|nn0070|nnp01|ylogonpwd")) {
				redirect(ex, dir, "ylogon." + ext);
			} else {
				serve(ex, page, dir, ext, q, user);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", ("Fehler: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	void serve(HttpExchange ex, String page, String dir, String ext, Map<String, String> q, User user) throws IOException {
		Sess s = sessions.get(num(q.get("__ksinr")));
		switch (page) {
		case "index":
			StringBuilder b = new StringBuilder(q.containsKey("smc_pwdreset") ? "<p>Ihr Kennwort wurde geändert.</p>\n" : "")
					.append("<p>Willkommen im Ratsinformationssystem.</p>\n<h2>Neue Dokumente</h2>\n");
			for (Doc d : docs.values()) {
				if (d.sinr > 0) {
					b.append(docLink(d)).append(h(d.name)).append(" (").append(h(sessions.get(d.sinr).gremium)).append(")<br>\n");
				}
			}
			b.append("<p><a href=\"dokumente/geschaeftsordnung.pdf\">Geschäftsordnung (PDF)</a></p>\n")
					.append("<p>Fragen an das Ratsbüro: <a href=\"mailto:ratsbuero@example.org\">ratsbuero@example.org</a></p>\n");
			html(ex, 200, "SessionNet", user, ext, b.toString());
			break;
		case "ylogon":
			html(ex, 200, "Anmeldung", user, ext, (q.containsKey("smclogonfail") ? "<p>Benutzername oder Kennwort ist falsch.</p>\n" : "")
					+ "<form action=\"ylogon2." + ext + "\" method=\"get\">\n"
					+ "Benutzername <input type=\"text\" name=\"pesch\"><br>\nKennwort <input type=\"password\" name=\"pepwd\"><br>\n"
					+ "<input type=\"checkbox\" name=\"pwdch\" value=\"1\"> Kennwort nach der Anmeldung ändern<br>\n"
					+ "<input type=\"hidden\" name=\"smcsdasessionnettype\" value=\"" + ext + "\">\n"
					+ "<input type=\"submit\" value=\"Anmelden\">\n</form>\n");
			break;
		case "ylogon2":
			User u = users.get(String.valueOf(q.get("pesch")));
			if (u == null || !u.pwd.equals(q.get("pepwd"))) {
				redirect(ex, dir, "ylogon." + ext + "?smclogonfail=1");
			} else {
				String id = UUID.randomUUID().toString();
				logins.put(id, u);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
				redirect(ex, dir, ("1".equals(q.get("pwdch")) ? "ylogonpwd." : "index.") + ext + "?smclogonstart=2");
			}
			break;
		case "ylogoff":
			logins.remove(String.valueOf(cookie(ex)));
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
			html(ex, 200, "Abmeldung", null, ext, "<p>Sie wurden abgemeldet.</p>\n");
			break;
		case "ylogonpwd":
			String p1 = q.getOrDefault("pepwdch", ""), p2 = q.getOrDefault("pepwdch2", "");
			if (!p1.isEmpty() && p1.equals(p2)) {
				user.pwd = p1;
				redirect(ex, dir, "index." + ext + "?smc_pwdreset=1");
				break;
			}
			html(ex, 200, "Kennwort ändern", user, ext, (p1.isEmpty() && p2.isEmpty() ? "" : "<p>Die Kennwörter stimmen nicht überein.</p>\n")
					+ "<form action=\"ylogonpwd." + ext + "\" method=\"get\">\n"
					+ "Neues Kennwort <input type=\"password\" name=\"pepwdch\"><br>\nWiederholung <input type=\"password\" name=\"pepwdch2\"><br>\n"
					+ "<input type=\"submit\" value=\"Ändern\">\n</form>\n");
			break;
		case "getmandatosipadfeatures":
			String features = System.getProperty("sessionnet.features", System.getenv().getOrDefault("SESSIONNET_FEATURES", "15"));
			send(ex, 200, "text/plain", String.valueOf(user != null ? user.features : Integer.parseInt(features)).getBytes(StandardCharsets.UTF_8));
			break;
		case "si0040":
			LocalDate month = q.containsKey("yy") ? LocalDate.of(num(q.get("yy")), num(q.get("mm")), 1) : MONTH;
			StringBuilder c = new StringBuilder("<p><a href=\"si0040." + ext + monthQuery(month.minusMonths(1)) + "\">vorheriger Monat</a> | "
					+ "<a href=\"si0040." + ext + monthQuery(month.plusMonths(1)) + "\">nächster Monat</a></p>\n");
			for (Sess x : sessions.values()) {
				if (x.start.getYear() == month.getYear() && x.start.getMonthValue() == month.getMonthValue()) {
					c.append("<p><a href=\"si0054.").append(ext).append("?__ksinr=").append(x.sinr).append("\">").append(x.start.format(DAY)).append(' ')
							.append(h(x.gremium)).append("</a> ").append(x.start.toLocalTime()).append(" Uhr, ").append(h(x.ort));
					if (x.released) {
						c.append(" <a href=\"to0040.").append(ext).append("?__ksinr=").append(x.sinr).append("\">").append(x.start.format(DAY)).append(" Tagesordnung</a>");
					}
					c.append("</p>\n");
				}
			}
			html(ex, 200, "Sitzungskalender " + month.getMonth().getDisplayName(TextStyle.FULL, Locale.GERMAN) + " " + month.getYear(), user, ext, c.toString());
			break;
		case "si0054":
			if (s == null) {
				html(ex, 404, "Nicht gefunden", user, ext, "<p>Die Sitzung gibt es nicht.</p>\n");
				break;
			}
			String ics = "yvcs." + ext + "?__ksinr=" + s.sinr + "&amp;dstart=" + s.start.format(ICS) + "&amp;dend=" + s.start.plusMinutes(s.minutes).format(ICS)
					+ "&amp;location=" + URLEncoder.encode(s.ort, "UTF-8") + "&amp;text=" + URLEncoder.encode(s.gremium + " - " + s.text, "UTF-8");
			html(ex, 200, s.gremium, user, ext, details(s) + "<p><a href=\"" + ics + "\">Termin in den Kalender übernehmen</a></p>\n"
					+ (s.released ? "<p><a href=\"to0040." + ext + "?__ksinr=" + s.sinr + "\">" + s.start.format(DAY) + " Tagesordnung</a></p>\n"
							+ "<p><a href=\"sessionnet:gettoken." + ext + "?id=" + s.sinr + "\">Sitzungsmappe in der Cloud</a></p>\n"
							: "<p>Die Tagesordnung ist noch nicht freigegeben.</p>\n"));
			break;
		case "to0040":
		case "gethtml":
			if (page.equals("gethtml")) {
				s = sessions.get(num(q.get("id")));
			}
			if (s == null || !s.released) {
				html(ex, 404, "Nicht gefunden", user, ext, "<p>Die Tagesordnung ist nicht freigegeben.</p>\n");
			} else {
				html(ex, 200, s.gremium, user, ext, details(s) + agenda(s));
			}
			break;
		case "yvcs":
			if (s == null) {
				send(ex, 404, "text/plain", "Die Sitzung gibt es nicht.".getBytes(StandardCharsets.UTF_8));
				break;
			}
			String cal = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//SessionNet Stand-in//DE\r\nBEGIN:VEVENT\r\nUID:sitzung-" + s.sinr + "@sessionnet\r\n"
					+ "DTSTART:" + s.start.format(ICS) + "\r\nDTEND:" + s.start.plusMinutes(s.minutes).format(ICS) + "\r\nSUMMARY:" + s.gremium + " - " + s.text
					+ "\r\nLOCATION:" + s.ort.replace(",", "\\,") + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
			send(ex, 200, "text/calendar; charset=UTF-8", cal.getBytes(StandardCharsets.UTF_8), "Content-Disposition", "attachment; filename=sitzung" + s.sinr + ".ics");
			break;
		case "getfile":
			Doc f = docs.get(num(q.get("id")));
			if (f == null) {
				send(ex, 404, "text/plain", "Das Dokument gibt es nicht.".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/pdf", pdf(f), "Content-Disposition", "inline; filename=" + f.donr + ".pdf");
			}
			break;
		case "getxml":
			xml(ex, q, ext);
			break;
		case "gettoken":
			Sess t = sessions.get(num(q.get("id")));
			if (t == null || !t.released) {
				send(ex, 404, "text/plain", "Die Sitzung gibt es nicht.".getBytes(StandardCharsets.UTF_8));
			} else {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, t.sinr);
				sendXml(ex, "<recordset><url>ycloud." + ext + "?token=" + token + "</url></recordset>");
			}
			break;
		case "ycloud":
			Integer sinr = tokens.get(String.valueOf(q.get("token")));
			if (sinr == null) {
				html(ex, 403, "Zugriff verweigert", user, ext, "<p>Der Link ist ungültig.</p>\n");
				break;
			}
			StringBuilder all = new StringBuilder();
			for (Doc d : docs.values()) {
				if (d.sinr == sinr) {
					all.append(all.length() > 0 ? "\f" : "").append(d.name).append("\n").append(d.text);
				}
			}
			send(ex, 200, "application/pdf", pdf("Sitzungsmappe " + sessions.get(sinr).gremium, all.toString()),
					"Content-Disposition", "inline; filename=Sitzungsmappe_" + sinr + ".pdf");
			break;
		case "nn0070":
			notesDown(ex, q, user);
			break;
		case "nnp01":
			Note n = notesUp(q, user);
			sendXml(ex, "<recordset><record><nnnr>" + n.nnnr + "</nnnr><nnwtime>" + n.wtime + "</nnwtime></record></recordset>");
			break;
		default:
			html(ex, 404, "Nicht gefunden", user, ext, "<p>Diese Seite gibt es nicht.</p>\n");
		}
	}

	static String monthQuery(LocalDate m) {
		return "?yy=" + m.getYear() + "&amp;mm=" + m.getMonthValue();
	}

	static String details(Sess s) {
		return "<p>" + h(s.text) + "<br>\n" + s.start.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN) + ", " + s.start.format(DAY) + ", "
				+ s.start.toLocalTime() + " Uhr<br>\n" + h(s.ort) + "</p>\n";
	}

	static String agenda(Sess s) {
		StringBuilder b = new StringBuilder("<h2>Tagesordnung</h2>\n");
		for (Doc d : docs.values()) {
			if (d.sinr == s.sinr) {
				b.append(docLink(d)).append(h((d.top.isEmpty() ? "" : d.top + " ") + d.title + ": " + d.name)).append("<br>\n");
			}
		}
		return b.toString();
	}

	/** A document link on its own line, with no "&" before it (the app reads the id up to the first "&"). */
	static String docLink(Doc d) {
		return "<a href=\"mandatos:id=" + d.donr + "&amp;timestamp=" + d.ts.format(STAMP) + "&amp;ext=pdf\"><img src=\"images/pdf.gif\" alt=\"PDF\"></a> ";
	}

	void xml(HttpExchange ex, Map<String, String> q, String ext) throws IOException {
		String type = String.valueOf(q.get("type"));
		if (type.equals("tm")) {
			StringBuilder b = new StringBuilder("<recordset>\n");
			for (Sess s : sessions.values()) {
				if (s.start.getYear() == num(q.get("yyyy")) && s.start.getMonthValue() == num(q.get("mm"))) {
					b.append("<record><sinr>").append(s.sinr).append("</sinr><sidat day=\"").append(s.start.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN))
							.append("\">").append(s.start.format(DAY)).append("</sidat><grname>").append(h(s.gremium)).append("</grname><sitext>").append(h(s.text))
							.append("</sitext><sisb>").append(s.start.toLocalTime()).append("</sisb><siort>").append(h(s.ort)).append("</siort><pagel>Stadt Beispielstadt</pagel>")
							.append(s.released ? "<a href=\"to0040." + ext + "?__ksinr=" + s.sinr + "\">Tagesordnung</a>" : "").append("</record>\n");
				}
			}
			sendXml(ex, b.append("</recordset>").toString());
		} else if (type.equals("do") && docs.containsKey(num(q.get("id")))) {
			Doc d = docs.get(num(q.get("id")));
			Sess s = sessions.get(d.sinr);
			sendXml(ex, "<recordset><record><donr>" + d.donr + "</donr><doname>" + h(d.name) + "</doname><do__typ>" + d.typ + "</do__typ>"
					+ "<sitext>" + (s == null ? "" : h(s.text)) + "</sitext><siname>" + (s == null ? "" : h(s.gremium)) + "</siname><sidat>" + (s == null ? "" : s.start.format(DAY)) + "</sidat>"
					+ "<agname>" + h(d.top) + "</agname><agtext>" + h(d.title) + "</agtext><voname>" + h(d.name) + "</voname><votext>" + h(d.title) + "</votext></record></recordset>");
		} else if (type.equals("si") && sessions.containsKey(num(q.get("id"))) && sessions.get(num(q.get("id"))).released) {
			// sessions are not given as XML; the app then fetches the page (gethtml)
			send(ex, 500, "text/plain", "Sitzungen nur als HTML (gethtml)".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "Keine Daten".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Notes the user may see (own ones and group notes of the group), newer than the given key and write time. */
	void notesDown(HttpExchange ex, Map<String, String> q, User user) throws IOException {
		long after = Long.parseLong((q.getOrDefault("smcznnwtime", "0") + "00000000000000000").substring(0, 17));
		long key = Long.parseLong(q.getOrDefault("smcknnnr_gt", "0"));
		StringBuilder b = new StringBuilder("<recordset>\n");
		int nr = 0;
		synchronized (SessionNetServer.class) {
			for (Note n : notes) {
				User a = users.values().stream().filter(x -> x.penr == n.penr).findFirst().get();
				boolean visible = a == user || (n.www.equals("4") && a.grnr == user.grnr);
				if (visible && (n.wtime > after || (n.wtime == after && n.nnnr > key))) {
					b.append("<record><recordnumber>").append(++nr).append("</recordnumber><smcpenr>").append(a == user ? 0 : a.penr)
							.append("</smcpenr><smcpename>").append(h(a.name)).append("</smcpename><smcgrfrname>Fraktion ").append(a.grnr)
							.append("</smcgrfrname><nnnr>").append(n.nnnr).append("</nnnr><nnctime>").append(n.ctime).append("</nnctime><nndonr>").append(n.donr)
							.append("</nndonr><nngrnr>").append(a.grnr).append("</nngrnr><nnpenr>").append(a.penr).append("</nnpenr><nnid>").append(n.nnnr)
							.append("</nnid><nntext>").append(h(n.text)).append("</nntext><nnwtime>").append(n.wtime).append("</nnwtime><nnwww>").append(n.www)
							.append("</nnwww><nnxxtyp>do</nnxxtyp><nnxxnr>").append(n.donr).append("</nnxxnr></record>\n");
				}
			}
		}
		sendXml(ex, b.append("</recordset>").toString());
	}

	/** Stores a note sent by the app: the user's note with that number, else the user's note of that kind for the document, else a new one. */
	static synchronized Note notesUp(Map<String, String> q, User user) {
		long nnnr = num(q.get("nnnr"));
		int donr = num(q.get("nndonr"));
		String www = q.getOrDefault("nnwww", "8");
		for (Note n : notes) {
			if (n.penr == user.penr && (n.nnnr == nnnr || (n.donr == donr && n.www.equals(www)))) {
				n.text = q.getOrDefault("nntext", "");
				n.ctime = q.getOrDefault("nnutime", n.ctime);
				n.wtime = nextWtime();
				return n;
			}
		}
		Note n = note(user.penr, donr, www, q.getOrDefault("nntext", ""));
		n.ctime = q.getOrDefault("nnutime", n.ctime);
		return n;
	}

	void html(HttpExchange ex, int status, String title, User user, String ext, String body) throws IOException {
		String nav = "<p><a href=\"index." + ext + "\">Startseite</a> | <a href=\"si0040." + ext + "\">Sitzungskalender</a> | "
				+ (user == null ? "<a href=\"ylogon." + ext + "\">Anmelden</a>"
						: "Angemeldet: " + h(user.name) + " | <a href=\"ylogonpwd." + ext + "\">Kennwort ändern</a> | <a href=\"ylogoff." + ext + "\">Abmelden</a>") + "</p>\n";
		String page = "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"sessionnet\" content=\"SessionNet Stand-in\">\n<title>" + h(title) + "</title>\n</head>\n<body>\n"
				+ nav + "<h1>" + h(title) + "</h1>\n" + body + "</body>\n</html>\n";
		send(ex, status, "text/html", ascii(page).getBytes(StandardCharsets.US_ASCII));
	}

	void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
	}

	void redirect(HttpExchange ex, String dir, String target) throws IOException {
		ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + dir + target);
		send(ex, 303, "text/html", new byte[0]);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body, String... headers) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		for (int i = 0; i < headers.length; i += 2) {
			ex.getResponseHeaders().set(headers[i], headers[i + 1]);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	void icon(HttpExchange ex, String format) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				img.setRGB(x, y, (x > 1 && x < 14 && y > 0 && y < 15 ? Color.RED : Color.WHITE).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		send(ex, 200, "image/" + format, out.toByteArray());
	}

	static byte[] pdf(Doc d) throws IOException {
		byte[] b = pdfs.get(d.name);
		if (b == null) {
			b = pdf(d.name, d.title + "\n" + d.text);
			b = d.scan ? scan(b) : b;
			pdfs.put(d.name, b);
		}
		return b;
	}

	/** Adds a scanned page (600 x 600 noise pixels, over 1 MB): a document above the app's smallest download limit. */
	static byte[] scan(byte[] pdf) throws IOException {
		try (PDDocument doc = PDDocument.load(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			BufferedImage img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
			Random random = new Random(1009);
			for (int x = 0; x < 600; x++) {
				for (int y = 0; y < 600; y++) {
					img.setRGB(x, y, random.nextInt());
				}
			}
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.drawImage(LosslessFactory.createFromImage(doc, img), 50, 200, 500, 500);
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** A PDF (A4, Helvetica) with the title and the text; a form feed starts a new page. */
	static byte[] pdf(String title, String text) throws IOException {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (String pageText : (title + "\n\n" + text).split("\f")) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 11);
					cs.setLeading(15);
					cs.newLineAtOffset(50, 790);
					for (String para : pageText.split("\n")) {
						StringBuilder line = new StringBuilder();
						for (String word : para.split(" ")) {
							if (line.length() + word.length() > 85) {
								cs.showText(line.toString().trim());
								cs.newLine();
								line.setLength(0);
							}
							line.append(word).append(' ');
						}
						cs.showText(line.toString().trim());
						cs.newLine();
					}
					cs.endText();
				}
			}
			doc.getDocumentInformation().setTitle(title);
			doc.getDocumentInformation().setSubject(title);
			doc.getDocumentInformation().setProducer("SessionNet Stand-in");
			doc.save(out);
			return out.toByteArray();
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty()) {
					p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return p;
	}

	static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv[0].equals(COOKIE) && kv.length > 1) {
					return kv[1];
				}
			}
		}
		return "";
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Escapes text for HTML and XML. */
	static String h(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Pages go out as plain ASCII (the app re-encodes pages as ISO-8859-1): other characters become character references. */
	static String ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			b.append(c < 127 ? String.valueOf(c) : "&#" + (int) c + ";");
		}
		return b.toString();
	}
}

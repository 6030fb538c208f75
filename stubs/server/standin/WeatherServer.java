// Stands in for the weather service (url-weather; WeatherDataProcess): weather.com.cn's today, now, week and icons, the geocoding and a city-id lookup, for the cities of stubs/data/weather.xml.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInServer.Exchange;

public final class WeatherServer {

	static void register(StandInServer server) {
		server.createContext("/weather/www.weather.com.cn/data/cityinfo/", WeatherServer::today);
		server.createContext("/weather/www.weather.com.cn/data/sk/", WeatherServer::now);
		server.createContext("/weather/m.weather.com.cn/data/", WeatherServer::week);
		server.createContext("/weather/m.weather.com.cn/img/", WeatherServer::icon);
		server.createContext("/weather/maps.google.com/maps/api/geocode/json", WeatherServer::geocode);
		server.createContext("/weather/cityid", WeatherServer::cityId);
	}

	/** GET cityinfo/<id>.html: {"weatherinfo":{city, cityid, temp1 (high), temp2 (low), weather, img1 "d<code>.gif", img2 "n<code>.gif", ptime}}. */
	static void today(Exchange ex) throws Exception {
		Element city = city(ex), day = day(city, 1);
		if (city == null) return;
		reply(ex, "\"city\":" + StandInServer.json(city.getAttribute("name")) + ",\"cityid\":" + StandInServer.json(city.getAttribute("id"))
				+ ",\"temp1\":\"" + day.getAttribute("high") + "℃\",\"temp2\":\"" + day.getAttribute("low") + "℃\",\"weather\":"
				+ StandInServer.json(day.getAttribute("weather")) + ",\"img1\":\"d" + day.getAttribute("day-icon") + ".gif\",\"img2\":\"n"
				+ day.getAttribute("night-icon") + ".gif\",\"ptime\":\"" + time() + "\"");
	}

	/** GET sk/<id>.html: {"weatherinfo":{city, cityid, temp, WD, WS, SD, time}}. */
	static void now(Exchange ex) throws Exception {
		Element city = city(ex);
		if (city == null) return;
		StringBuilder sb = new StringBuilder("\"city\":").append(StandInServer.json(city.getAttribute("name")))
				.append(",\"cityid\":").append(StandInServer.json(city.getAttribute("id")));
		for (String[] field : new String[][] {{"temp", "temp"}, {"WD", "wd"}, {"WS", "ws"}, {"SD", "sd"}}) {
			sb.append(",\"").append(field[0]).append("\":").append(StandInServer.json(city.getAttribute(field[1])));
		}
		reply(ex, sb.append(",\"time\":\"").append(time()).append('"').toString());
	}

	/** GET m.weather.com.cn/data/<id>.html: the six days, {"weatherinfo":{city, city_en, date_y, week, cityid, temp1..6 "high℃~low℃", weather1..6, img1..12, wind1..6}}. */
	static void week(Exchange ex) throws Exception {
		Element city = city(ex);
		if (city == null) return;
		Date today = new Date();
		StringBuilder sb = new StringBuilder("\"city\":").append(StandInServer.json(city.getAttribute("name")))
				.append(",\"city_en\":").append(StandInServer.json(city.getAttribute("name-en")))
				.append(",\"date_y\":\"").append(new SimpleDateFormat("yyyy年M月d日").format(today))
				.append("\",\"date\":\"\",\"week\":\"").append(new SimpleDateFormat("EEEE", Locale.CHINA).format(today))
				.append("\",\"cityid\":").append(StandInServer.json(city.getAttribute("id")));
		for (int i = 1; i <= 6; i++) {
			Element day = day(city, i);
			sb.append(",\"temp").append(i).append("\":\"").append(day.getAttribute("high")).append("℃~").append(day.getAttribute("low")).append("℃\"")
					.append(",\"weather").append(i).append("\":").append(StandInServer.json(day.getAttribute("weather")))
					.append(",\"img").append(2 * i - 1).append("\":\"").append(day.getAttribute("day-icon")).append('"')
					.append(",\"img").append(2 * i).append("\":\"").append(day.getAttribute("night-icon")).append('"')
					.append(",\"wind").append(i).append("\":").append(StandInServer.json(day.getAttribute("wind")));
		}
		reply(ex, sb.toString());
	}

	/** GET img/<letter><code>.gif: a 20x20 GIF of one colour, picked from the icon code (0..31). */
	static void icon(Exchange ex) throws Exception {
		String name = ex.path.substring(ex.path.lastIndexOf('/') + 1);
		if (!name.matches("[a-z]([12]?[0-9]|3[01])\\.gif")) {
			throw new NoSuchFileException(name);
		}
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Integer.parseInt(name.substring(1, name.length() - 4)) / 32f, 0.6f, 0.9f);
		for (int i = 0; i < 20 * 20; i++) {
			image.setRGB(i % 20, i / 20, rgb);
		}
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", gif);
		ex.reply(200, "image/gif", gif.toByteArray());
	}

	/** GET geocode/json?latlng=lat,lng: the city of the data file within a degree of it, as the locality of one result; else ZERO_RESULTS. */
	static void geocode(Exchange ex) throws Exception {
		String[] latlng = ex.params.getOrDefault("latlng", "").split(",");
		String result = "";
		NodeList cities = cities();
		for (int i = 0; latlng.length == 2 && i < cities.getLength(); i++) {
			Element city = (Element) cities.item(i);
			if (Math.abs(Double.parseDouble(city.getAttribute("lat")) - Double.parseDouble(latlng[0])) < 1
					&& Math.abs(Double.parseDouble(city.getAttribute("lng")) - Double.parseDouble(latlng[1])) < 1) {
				String name = StandInServer.json(city.getAttribute("name"));
				result = "{\"address_components\":[{\"long_name\":" + name + ",\"short_name\":" + name + ",\"types\":[\"locality\",\"political\"]},"
						+ "{\"long_name\":\"中国\",\"short_name\":\"CN\",\"types\":[\"country\",\"political\"]}],\"formatted_address\":" + name + "}";
				break;
			}
		}
		ex.reply("application/json; charset=utf-8", "{\"results\":[" + result + "],\"status\":\"" + (result.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}");
	}

	/** GET cityid?name=<city name>: {"cityid":"..."}; an empty name gets the data file's first city; an unknown name the error page. */
	static void cityId(Exchange ex) throws Exception {
		String name = ex.params.getOrDefault("name", "");
		NodeList cities = cities();
		for (int i = 0; i < cities.getLength(); i++) {
			Element city = (Element) cities.item(i);
			if (name.isEmpty() || name.equals(city.getAttribute("name"))) {
				ex.reply("application/json; charset=utf-8", "{\"cityid\":\"" + city.getAttribute("id") + "\"}");
				return;
			}
		}
		notFound(ex);
	}

	// ---- helpers

	static NodeList cities() throws Exception {
		return StandInServer.parse(StandInServer.text("weather.xml").getBytes(StandardCharsets.UTF_8)).getElementsByTagName("city");
	}

	/** The city of the path's <id>.html; else the service's error page is the reply and null is returned. */
	static Element city(Exchange ex) throws Exception {
		String id = ex.path.substring(ex.path.lastIndexOf('/') + 1).replaceFirst("\\.html$", "");
		NodeList cities = cities();
		for (int i = 0; i < cities.getLength(); i++) {
			if (id.equals(((Element) cities.item(i)).getAttribute("id"))) {
				return (Element) cities.item(i);
			}
		}
		notFound(ex);
		return null;
	}

	static Element day(Element city, int day) {
		return city == null ? null : (Element) city.getElementsByTagName("day").item(day - 1);
	}

	/** The service's answer to an unknown city or name: its "page not found" web page. */
	static void notFound(Exchange ex) {
		ex.reply(404, "text/html; charset=utf-8", ("<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>"
				+ StandInServer.xml(ex.path) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static void reply(Exchange ex, String fields) {
		ex.reply("application/json; charset=utf-8", "{\"weatherinfo\":{" + fields + "}}");
	}

	static String time() {
		return new SimpleDateFormat("HH:mm").format(new Date());
	}
}

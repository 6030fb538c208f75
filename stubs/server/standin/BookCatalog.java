// Stands in for the online book catalogue shucang.org (url-books; XPSBookcase.search, XPSOPDSParser): its OPDS search of stubs/data/shucang/catalog.xml, covers and EPUB files.
package standin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Exchange;

public final class BookCatalog {

	static void register(StandInServer server) {
		server.createContext("/shucang/s/search.php", BookCatalog::search);
		server.createContext("/shucang/covers/", StandInServer::image);
		server.createContext("/shucang/books/", StandInServer.files("shucang", true));
	}

	/** GET s/search.php?query=: the catalogue's feed with only the entries whose text (title, author, summary) holds the query, ignoring case. */
	static void search(Exchange ex) throws Exception {
		String query = ex.params.getOrDefault("query", "").trim().toLowerCase();
		String catalog = StandInServer.text("shucang/catalog.xml").replaceFirst("(?s)<!--.*?-->\\s*", "");
		StringBuffer feed = new StringBuffer();
		Matcher entry = Pattern.compile("\\s*<entry>.*?</entry>", Pattern.DOTALL).matcher(catalog);
		while (entry.find()) {
			String text = entry.group().replaceAll("<[^>]*>", " ").toLowerCase();
			entry.appendReplacement(feed, query.isEmpty() || !text.contains(query) ? "" : Matcher.quoteReplacement(entry.group()));
		}
		entry.appendTail(feed);
		ex.reply("application/atom+xml; charset=utf-8", feed.toString());
	}
}

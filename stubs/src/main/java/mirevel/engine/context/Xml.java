// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.engine.context;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** The XML being built for the current request. */
public class Xml {
	private static final ThreadLocal<Document> document = new ThreadLocal<>();

	public static void begin(String xml) throws DocumentException {
		document.set(DocumentHelper.parseText(xml));
	}

	/** Ends the XML and returns its root element. */
	public static Element end() {
		Document doc = document.get();
		document.remove();
		return doc.getRootElement();
	}
}

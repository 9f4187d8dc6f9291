// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.expr;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ElementUtil {
	/** Parses an XML fragment into an element that can be added to another tree. */
	public static Element create(String xml) throws DocumentException {
		return DocumentHelper.parseText(xml).getRootElement().createCopy();
	}
}

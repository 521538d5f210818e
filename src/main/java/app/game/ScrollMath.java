package app.game;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/** The client's XML pull parser, over kXML 2: tokens 1 end of document, 2 start tag, 3 end tag, 4 text. */
public final class ScrollMath {
	private final KXmlParser parser = new KXmlParser();

	public ScrollMath(Reader reader) throws IOException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int nextToken() throws IOException {
		try {
			return parser.nextToken();
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int eventType() throws IOException {
		try {
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public String tagName() {
		return parser.getName();
	}

	public String text() {
		return parser.getText();
	}

	public int attributeCount() {
		return parser.getAttributeCount();
	}

	/** the attribute's value, or null */
	public String attribute(String name) {
		return parser.getAttributeValue(null, name);
	}
}

package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The page parser, positioned on the current tag: kXML in its relaxed mode, which takes HTML
 * that is not well-formed XML (unquoted or missing attribute values, unclosed tags).
 */
public class HtmlTag extends KXmlParser {

    public HtmlTag(InputStream in, String encoding) throws XmlPullParserException {
        setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        setInput(in, encoding);
        // setInput resets the entity table, so the HTML ones are added after it.
        defineEntityReplacementText("nbsp", " ");
        defineEntityReplacementText("copy", "(c)");
        defineEntityReplacementText("reg", "(R)");
        defineEntityReplacementText("laquo", "<<");
        defineEntityReplacementText("raquo", ">>");
        defineEntityReplacementText("middot", "-");
    }

    /**
     * The value of the named attribute of the current tag, whatever its case, or null.
     */
    public String getAttribute(String namespace, String name) {
        for (int i = getAttributeCount() - 1; i >= 0; i--) {
            if (name.equalsIgnoreCase(getAttributeName(i))) {
                return getAttributeValue(i);
            }
        }
        return null;
    }
}

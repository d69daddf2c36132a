/*
 * Makes one pass over the pull parser's events, remembering the last start tag's name so that each
 * non-blank text is stored under it.
 */
package com.zalletia.appupdate;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a flat version file such as
 * &lt;update&gt;&lt;version&gt;3&lt;/version&gt;&lt;name&gt;app.apk&lt;/name&gt;&lt;/update&gt;
 * into a map from element name to its text.
 */
public class ParseXmlService {

    public HashMap<String, String> parsePullXml(InputStream inStream) throws Exception {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        String name = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // The name stays set until the next start tag, not just until this element closes.
                name = parser.getName();
            } else if (eventType == XmlPullParser.TEXT && name != null && !parser.isWhitespace()) {
                // A repeated element name overwrites the earlier entry, so the last one wins;
                // values are trimmed.
                hashMap.put(name, parser.getText().trim());
            }
            eventType = parser.next();
        }
        // An empty document gives an empty map, and malformed XML throws from the parser instead.
        return hashMap;
    }
}

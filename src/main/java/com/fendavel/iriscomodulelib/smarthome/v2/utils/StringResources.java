/*
 * Reads string resources from XML, either an Android raw resource or any stream, using a SAX
 * handler that collects the text of each named string element into a map. The constructor copies
 * that map, replaces each "@string/name" value with the text it points to, and unescapes
 * Java-style escape sequences in every value. getMap then hands out the finished map.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * String resources.
 *
 */
public class StringResources {

    private static final String LINK_HEADER = "@string/";
    private static final int LINK_HEADE_LEN = LINK_HEADER.length();

    private final Map<String, String> map;

    @NonNull
    public static StringResources parse(@NonNull Context context, int resource) throws IOException, ParserConfigurationException, SAXException {
        // try-with-resources closes the raw resource stream after parsing, even when parsing
        // throws.
        try (InputStream inputStream = context.getResources().openRawResource(resource)) {
            return parse(inputStream);
        }
    }

    @NonNull
    public static StringResources parse(@NonNull InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
        Handler handler = new Handler();
        sp.parse(inputStream, handler);
        //noinspection ConstantConditions
        return new StringResources(handler.map);
    }

    /**
     * StringResources constructor
     *
     * @param map set of pairs key and value for resources
     */
    StringResources(@NonNull Map<String, String> map) {
        // Values in the copy are overwritten while iterating, but only existing keys are put back,
        // so the entry-set loop sees no structural change.
        this.map = new HashMap<>(map);

        for (Map.Entry<String, String> item : this.map.entrySet()) {
            // it's link
            if (item.getValue().startsWith(LINK_HEADER)) {
                // "@string/foo" is replaced by the value stored under "foo". A missing target
                // becomes an empty string. The target is read from the original values, so a
                // target that is itself a link is used as its unresolved text.
                String linkedValue = map.get(item.getValue().substring(LINK_HEADE_LEN));
                if (linkedValue == null) {
                    this.map.put(item.getKey(), "");
                } else {
                    this.map.put(item.getKey(), UnicodeUtils.unescape(linkedValue));
                }
            } else {
                this.map.put(item.getKey(), UnicodeUtils.unescape(item.getValue()));
            }
        }
    }

    /**
     * Return resouces map.
     *
     * @return map
     */
    public Map<String, String> getMap() {
        // Returns the internal map itself, so any change a caller makes is seen by every later
        // caller.
        return map;
    }

    private static class Handler extends DefaultHandler {
        private String key;
        private StringBuilder data;
        private Map<String, String> map;

        // external entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startDocument() {
            // Starts each parse with a new map and an empty buffer.
            map = new HashMap<>();
            data = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Only string elements set a key, taken from their name attribute. When that attribute
            // is missing the key stays null and the element is skipped.
            key = ("string".equals(qName)) ? attributes.getValue("name") : null;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            data.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (key != null) {
                // Line breaks are removed rather than turned into spaces, then both ends are
                // trimmed, so "Hi\n  there" becomes "Hi  there". A repeated name overwrites the
                // earlier text.
                map.put(key, data.toString().replace("\n", "").replace("\r", "").trim());
            }
            key = null;
            // Clearing the buffer after every element end keeps one element's text from leaking
            // into the next.
            data.setLength(0);
        }
    }
}

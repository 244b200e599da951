/*
 * Turns marked-up text into plain text by applying a fixed, ordered list of regular-expression
 * replacements. Wrapper tags are stripped while their inner text is kept, line-break tags become
 * newlines, and a few named and numeric character references become characters. The map is filled
 * once in the static block and only read afterwards; unescapeHtml walks it in insertion order.
 */
package tv.fenlebex.library.html;

import java.util.LinkedHashMap;
import java.util.Map;

public class HtmlCleaner {

    private static final Map<String, String> replacements;

    static {
        // LinkedHashMap keeps insertion order, so &amp; is decoded before &nbsp;: "&amp;nbsp;"
        // first becomes "&nbsp;", then a space.
        replacements = new LinkedHashMap<>();
        // Keys are regular expressions for String.replaceAll, and $1 in a value puts back the
        // first captured group; since . does not match a newline, a tspan whose content spans
        // lines stays as it is.
        replacements.put("<tspan.*?>(.*?)</tspan>", "$1");
        replacements.put("<tbreak/>", "\n");
        replacements.put("<tbreak></tbreak>", "\n");
        replacements.put("<bs:br/>", "\n");
        replacements.put("&amp;", "&");
        replacements.put("&nbsp;", " ");
        replacements.put("&quot;", "'");
        replacements.put("&#xe7;", "ç");
        replacements.put("&#xe3;", "ã");
        replacements.put("&#xf3;", "ó");
        replacements.put("&#xe1;", "á");
        replacements.put("&#xe9;", "é");
        replacements.put("&#xed;", "í");
        replacements.put("&#xea;", "ê");
        replacements.put("&#xc9;", "É");
        // Placed after the <bs:br/> entry so line breaks become newlines before this broader
        // pattern strips the remaining bs tags, e.g. "<bs:b>Hi</bs:b>" becomes "Hi".
        replacements.put("<bs:.*?>(.*?)</bs.*?>", "$1");
    }

    public static String unescapeHtml(String textValue){
        String value = textValue;
        // Null input returns null, and an empty string passes through unchanged.
        if(null == value){
            return null;
        }
        // Each pattern is applied to the whole string, and its result is the input to the next
        // pattern, so a later entry sees text that earlier entries have already decoded.
        for(String regex : replacements.keySet()) {
            value = value.replaceAll(regex, replacements.get(regex));
        }
        return value;
    }
}

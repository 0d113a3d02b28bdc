// Stands in for a JSON library in ApiServer (org.json is a stub on a plain JVM): objects are LinkedHashMap,
// arrays ArrayList, numbers Long or Double, plus String, Boolean and null.
package com.valrorio.meridian.server;

import java.util.*;
import java.util.regex.*;

final class Json {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]++|\\\\.)*+\"|[-+.\\w]+|[{}\\[\\]:,])");
    private final Matcher m;

    private Json(String text) {
        m = TOKEN.matcher(text);
    }

    /** Parses a JSON object; IllegalArgumentException if malformed. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Json p = new Json(text);
        Object v = p.value(p.next());
        p.check(v instanceof Map && text.substring(p.m.regionStart()).isBlank());
        return (Map<String, Object>) v;
    }

    private void check(boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException("Malformed JSON at " + m.regionStart());
        }
    }

    private String next() {
        check(m.lookingAt());
        String token = m.group(1);
        m.region(m.end(), m.regionEnd());
        return token;
    }

    private Object value(String t) {
        boolean map = t.equals("{");
        String close = map ? "}" : "]";
        if (map || t.equals("[")) {
            Map<String, Object> object = new LinkedHashMap<>();
            List<Object> array = new ArrayList<>();
            for (String n = next(); !n.equals(close); ) {
                Object v = value(n);
                if (map) {
                    check(v instanceof String && next().equals(":"));
                    object.put((String) v, value(next()));
                } else {
                    array.add(v);
                }
                n = next();
                check(n.equals(",") ? !(n = next()).equals(close) : n.equals(close));
            }
            return map ? object : array;
        } else if (t.startsWith("\"")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < t.length() - 1; i++) {
                char c = t.charAt(i);
                int k = c == '\\' ? "bfnrtu".indexOf(c = t.charAt(++i)) : -1;
                sb.append(k == 5 ? (char) Integer.parseInt(t.substring(i + 1, (i += 4) + 1), 16) : k >= 0 ? "\b\f\n\r\t".charAt(k) : c);
            }
            return sb.toString();
        }
        return t.equals("null") ? null : t.matches("true|false") ? (Object) Boolean.valueOf(t)
                : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }

    /** Compact JSON text. */
    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map || v instanceof List) {
            for (Object o : v instanceof Map<?, ?> m ? m.entrySet() : (List<?>) v) {
                sb.append(sb.length() == 0 ? "" : ",").append(o instanceof Map.Entry<?, ?> e && v instanceof Map
                        ? write(String.valueOf(e.getKey())) + ":" + write(e.getValue()) : write(o));
            }
            return v instanceof Map ? "{" + sb + "}" : "[" + sb + "]";
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        for (char c : v.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return "\"" + sb + "\"";
    }
}

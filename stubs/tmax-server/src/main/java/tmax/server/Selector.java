/*
 * Part of the Tmax server stand-in: the message selectors that Jms applies, in a small form of the
 * JMS selector syntax. A comparison (= <> < > <= >=) of a property or header with a string or
 * number literal, joined by AND, OR, NOT and parentheses; strings compare with = and <> only. A
 * missing property or a type mismatch makes a comparison unknown, as in SQL (NOT unknown is
 * unknown), and only a true selector selects. Any other form (LIKE, IN, BETWEEN, IS NULL,
 * arithmetic, TRUE/FALSE, a literal on the left) is refused. Headers, from the 504 header as the
 * client reads them: JMSPriority, JMSTimestamp, JMSDeliveryMode ('PERSISTENT' / 'NON_PERSISTENT'),
 * JMSMessageID. Properties come from the 504 body (name entry, then value entry, both key low
 * bits 1).
 */
package tmax.server;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Supplier;
import java.util.regex.*;

import tmax.server.TmaxServer.Frame;

final class Selector {
  private interface Expr { Boolean eval(Map<String, Object> v); }

  private static final Pattern TOKEN =
      Pattern.compile("\\s*('(?:[^']|'')*'|[A-Za-z_$][\\w$]*|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?|<>|<=|>=|[=<>()])");
  private static final List<String> OPS = Arrays.asList("=", "<>", "<", ">", "<=", ">="),
      RESERVED = Arrays.asList("NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "ESCAPE", "NULL", "TRUE", "FALSE");
  private final List<String> tokens = new ArrayList<>();
  private final Expr root;
  private int pos;

  /** Throws IllegalArgumentException for a selector of any other form. */
  Selector(String text) {
    Matcher m = TOKEN.matcher(text);
    int at = 0;
    while (m.region(at, text.length()).lookingAt()) { tokens.add(m.group(1)); at = m.end(); }
    if (!text.substring(at).trim().isEmpty()) throw new IllegalArgumentException(text);
    root = or();
    if (pos < tokens.size()) throw new IllegalArgumentException(text);
  }

  boolean test(Frame f, int id) { return Boolean.TRUE.equals(root.eval(fields(f, id))); }

  private Expr or() { return join("OR", this::and, Boolean.TRUE); }

  private Expr and() { return join("AND", this::not, Boolean.FALSE); }

  /** Operands joined by OR (TRUE decides) or AND (FALSE decides); else unknown if one is unknown. */
  private Expr join(String word, Supplier<Expr> operand, Boolean decides) {
    Expr l = operand.get();
    while (keyword(word)) {
      Expr a = l, b = operand.get();
      l = v -> {
        Boolean x = a.eval(v), y = b.eval(v);
        return decides.equals(x) || decides.equals(y) ? decides : x == null || y == null ? null : !decides;
      };
    }
    return l;
  }

  private Expr not() {
    if (keyword("NOT")) {
      Expr a = not();
      return v -> { Boolean x = a.eval(v); return x == null ? null : !x; };
    }
    if (keyword("(")) {
      Expr a = or();
      if (!keyword(")")) throw new IllegalArgumentException("no )");
      return a;
    }
    String id = take(), op = take(), lit = take();
    boolean text = lit.startsWith("'");
    if (!ident(id) || RESERVED.contains(id.toUpperCase()) || ident(lit) || !OPS.contains(op) || text && OPS.indexOf(op) > 1)
      throw new IllegalArgumentException(id + " " + op + " " + lit);
    Object want = text ? lit.substring(1, lit.length() - 1).replace("''", "'") : Double.valueOf(lit);
    return v -> {
      Object have = v.get(id);
      if (have instanceof Number && !text) {
        double x = ((Number) have).doubleValue(), y = (Double) want;
        return holds(op, x < y ? -1 : x > y ? 1 : 0);
      }
      return have instanceof String && text ? holds(op, have.equals(want) ? 0 : 1) : null;
    };
  }

  private static Boolean holds(String op, int c) {
    switch (op) {
      case "=": return c == 0;
      case "<>": return c != 0;
      case "<": return c < 0;
      case ">": return c > 0;
      case "<=": return c <= 0;
      default: return c >= 0;
    }
  }

  /** Headers and properties of a 504 by name; a carray property has no value. */
  static Map<String, Object> fields(Frame f, int id) {
    Map<String, Object> v = new HashMap<>();
    v.put("JMSPriority", f.r3);
    v.put("JMSTimestamp", f.r1 * 1000L);
    v.put("JMSDeliveryMode", (f.flags & 2) != 0 ? "PERSISTENT" : "NON_PERSISTENT");
    v.put("JMSMessageID", String.format("%03d:%08d", f.r3, id));
    byte[] b = f.body;
    String name = null;
    for (int[] e : TmaxServer.elements(b)) {
      if ((e[0] & 0x3ffffff) != 1) continue;
      int p = e[1];
      Object value;
      switch (e[0] >> 26) {
        case 1: value = b[p]; break;
        case 2: value = (short) (b[p] << 8 | b[p + 1] & 0xff); break;
        case 3: case 4: value = TmaxServer.readInt(b, p); break;
        case 5: value = Float.intBitsToFloat(TmaxServer.readInt(b, p)); break;
        case 6: value = Double.longBitsToDouble((long) TmaxServer.readInt(b, p) << 32 | TmaxServer.readInt(b, p + 4) & 0xffffffffL); break;
        case 7: value = new String(b, p, e[2], StandardCharsets.ISO_8859_1); break;
        default: value = null;
      }
      if (name == null) name = (String) value;
      else { v.put(name, value); name = null; }
    }
    return v;
  }

  private static boolean ident(String t) { return Character.isJavaIdentifierStart(t.charAt(0)); }

  private boolean keyword(String k) {
    if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(k)) { pos++; return true; }
    return false;
  }

  private String take() {
    if (pos >= tokens.size()) throw new IllegalArgumentException("end of selector");
    return tokens.get(pos++);
  }
}

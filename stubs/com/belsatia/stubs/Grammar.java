/*
 * Stand-in: a search of the libfssdk stand-in (ShadowNative). It holds a grammar in a small
 * JSGF-like form and matches heard words against it by word edit distance.
 *
 * Lines are "<rule> = expansion ;" (a definition may run over several lines up to its ';') or
 * bare lines, each one more alternative of <main>. An expansion has words, '|', [optional],
 * ( group ), <rule> references and {output} tags: a tagged item outputs its tag instead of its
 * words, {} outputs nothing. A rule that is not defined matches nothing until a class fills it.
 */
package com.belsatia.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Grammar {
    /** A parsed expansion: kind 'w' word, 's' sequence, 'a' alternatives, 'o' optional, 'r' rule, 't' tag. */
    static final class Exp {
        final char kind;
        final String text;
        final List<Exp> items = new ArrayList<Exp>();

        Exp(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** One match: its distance from what was heard, its output, and for spotting where it ended. */
    static final class Match {
        final double dist;
        final String text;
        final int end;

        Match(double dist, String text, int end) {
            this.dist = dist;
            this.text = text;
            this.end = end;
        }
    }

    final Map<String, Exp> rules = new HashMap<String, Exp>();
    /** The alternatives of <main>, with the source text of each (carve lines compare with it). */
    final List<Exp> main = new ArrayList<Exp>();
    final List<String> source = new ArrayList<String>();
    final Map<String, Double> config = new HashMap<String, Double>();
    int nbest;

    Grammar(int nbest) {
        this.nbest = nbest;
        config.put("BEAM", 150.0);
    }

    /** Reads grammar lines; carve lines name alternatives of <main> to take out. */
    void read(Iterable<String> lines, Set<String> carve) {
        StringBuilder pending = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//"))
                continue;
            if (pending != null) {
                pending.append(' ').append(line);
                if (!line.endsWith(";"))
                    continue;
                line = pending.toString();
                pending = null;
            } else if (line.startsWith("<") && line.contains("=") && !line.endsWith(";")) {
                pending = new StringBuilder(line);
                continue;
            }
            if (line.endsWith(";"))
                line = line.substring(0, line.length() - 1).trim();
            int eq = line.indexOf('=');
            if (line.startsWith("<") && eq > 0 && line.substring(0, eq).trim().endsWith(">")) {
                String name = line.substring(1, line.substring(0, eq).trim().length() - 1).trim();
                Exp body = parse(line.substring(eq + 1));
                if (name.equals("main")) {
                    addMain(body, line.substring(eq + 1).trim(), carve);
                } else {
                    rules.put(name, body);
                }
            } else {
                addMain(parse(line), line, carve);
            }
        }
    }

    private void addMain(Exp body, String text, Set<String> carve) {
        if (body.kind == 'a') {
            String[] parts = text.split("\\|");
            boolean plain = parts.length == body.items.size();
            for (int i = 0; i < body.items.size(); i++)
                addAlternative(body.items.get(i), plain ? parts[i].trim() : text, carve);
        } else {
            addAlternative(body, text, carve);
        }
    }

    private void addAlternative(Exp alt, String text, Set<String> carve) {
        String key = text.replaceAll("\\s+", " ");
        if (carve != null && carve.contains(key))
            return;
        main.add(alt);
        source.add(key);
    }

    /** Removes the alternatives of <main> with this source text or this output. */
    void remove(String text, boolean byOutput) {
        String key = text.trim().replaceAll("\\s+", " ");
        for (int i = main.size() - 1; i >= 0; i--) {
            String have = byOutput ? fixedOutput(main.get(i)) : source.get(i);
            if (key.equals(have)) {
                main.remove(i);
                source.remove(i);
            }
        }
    }

    /** The output of an alternative when it is spoken exactly as written. */
    String fixedOutput(Exp alt) {
        Nfa nfa = new Nfa(this, alt);
        return nfa.best(words(text(alt))).text;
    }

    private static String text(Exp e) {
        switch (e.kind) {
        case 'w':
            return e.text;
        case 'o':
        case 't':
            return text(e.items.get(0));
        case 'a':
            return e.items.isEmpty() ? "" : text(e.items.get(0));
        case 's':
            StringBuilder sb = new StringBuilder();
            for (Exp i : e.items)
                sb.append(' ').append(text(i));
            return sb.toString().trim();
        default:
            return "";
        }
    }

    /** The words of the grammar, each once, in the order they first appear. */
    List<String> words() {
        Set<String> set = new LinkedHashSet<String>();
        for (Exp e : main)
            collect(e, set);
        for (Exp e : rules.values())
            collect(e, set);
        return new ArrayList<String>(set);
    }

    private static void collect(Exp e, Set<String> set) {
        if (e.kind == 'w')
            set.add(e.text);
        for (Exp i : e.items)
            collect(i, set);
    }

    /** The text of the grammar, read back by read(). */
    String save() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Exp> r : rules.entrySet())
            sb.append('<').append(r.getKey()).append("> = ").append(write(r.getValue())).append(" ;\n");
        for (Exp e : main)
            sb.append(write(e)).append('\n');
        return sb.toString();
    }

    private static String write(Exp e) {
        StringBuilder sb = new StringBuilder();
        switch (e.kind) {
        case 'w':
            return e.text;
        case 'r':
            return "<" + e.text + ">";
        case 'o':
            return "[ " + write(e.items.get(0)) + " ]";
        case 't':
            return "( " + write(e.items.get(0)) + " ) {" + e.text + "}";
        case 'a':
            for (Exp i : e.items)
                sb.append(sb.length() == 0 ? "( " : " | ").append(write(i));
            return sb.append(" )").toString();
        default:
            for (Exp i : e.items)
                sb.append(sb.length() == 0 ? "" : " ").append(write(i));
            return "( " + sb + " )";
        }
    }

    // ----- parsing -----

    private List<String> tokens;
    private int at;

    private Exp parse(String text) {
        tokens = new ArrayList<String>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '<' || c == '{') {
                int j = text.indexOf(c == '<' ? '>' : '}', i);
                if (j < 0)
                    throw new IllegalArgumentException("unclosed " + c + " in: " + text);
                tokens.add(text.substring(i, j + 1));
                i = j + 1;
            } else if ("|[]()".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j))
                        && "|[](){}<>".indexOf(text.charAt(j)) < 0)
                    j++;
                tokens.add(text.substring(i, j).toLowerCase());
                i = j;
            }
        }
        at = 0;
        Exp e = alternatives();
        if (at < tokens.size())
            throw new IllegalArgumentException("unexpected '" + tokens.get(at) + "' in: " + text);
        return e;
    }

    private Exp alternatives() {
        Exp alt = new Exp('a', null);
        alt.items.add(sequence());
        while (at < tokens.size() && tokens.get(at).equals("|")) {
            at++;
            alt.items.add(sequence());
        }
        return alt.items.size() == 1 ? alt.items.get(0) : alt;
    }

    private Exp sequence() {
        Exp seq = new Exp('s', null);
        while (at < tokens.size()) {
            String t = tokens.get(at);
            Exp item;
            if (t.equals("|") || t.equals("]") || t.equals(")")) {
                break;
            } else if (t.equals("[") || t.equals("(")) {
                at++;
                Exp inner = alternatives();
                String close = t.equals("[") ? "]" : ")";
                if (at >= tokens.size() || !tokens.get(at).equals(close))
                    throw new IllegalArgumentException("missing " + close);
                at++;
                if (t.equals("[")) {
                    item = new Exp('o', null);
                    item.items.add(inner);
                } else {
                    item = inner;
                }
            } else if (t.startsWith("<")) {
                at++;
                item = new Exp('r', t.substring(1, t.length() - 1).trim());
            } else if (t.startsWith("{")) {
                throw new IllegalArgumentException("a tag follows nothing");
            } else {
                at++;
                item = new Exp('w', t);
            }
            if (at < tokens.size() && tokens.get(at).startsWith("{")) {
                String tag = tokens.get(at++);
                Exp tagged = new Exp('t', tag.substring(1, tag.length() - 1).trim());
                tagged.items.add(item);
                item = tagged;
            }
            seq.items.add(item);
        }
        return seq.items.size() == 1 ? seq.items.get(0) : seq;
    }

    static List<String> words(String text) {
        List<String> w = new ArrayList<String>();
        for (String s : text.trim().split("\\s+"))
            if (!s.isEmpty())
                w.add(s);
        return w;
    }

    // ----- matching -----

    /** The n-best matches of the alternatives of <main>, best first, within the beam. */
    List<Match> recognize(List<String> heard, int cap) {
        List<Match> all = new ArrayList<Match>();
        for (Exp alt : main) {
            Match m = new Nfa(this, alt).best(heard);
            if (m != null)
                all.add(m);
        }
        Collections.sort(all, (a, b) -> Double.compare(a.dist, b.dist));
        List<Match> res = new ArrayList<Match>();
        if (all.isEmpty() || heard.isEmpty() || all.get(0).dist > heard.size() / 2.0) {
            res.add(new Match(Double.MAX_VALUE, "NOTA", 0));
            return res;
        }
        double beam = config.get("BEAM");
        int n = Math.max(1, Math.min(nbest, cap));
        for (Match m : all) {
            if (res.size() >= n || (m.dist - all.get(0).dist) * 100 > beam)
                break;
            res.add(m);
        }
        return res;
    }

    /** The first alternative of <main> found anywhere in the heard words within the tolerance. */
    Match spot(List<String> heard, double tolerance) {
        for (Exp alt : main) {
            Match m = new Nfa(this, alt).spot(heard, tolerance);
            if (m != null)
                return m;
        }
        return null;
    }

    /** Cost of hearing h where the grammar has w: 0 when equal, else their letter distance. */
    static double substitution(String w, String h) {
        if (w.equals(h))
            return 0;
        int[] prev = new int[h.length() + 1];
        for (int j = 0; j <= h.length(); j++)
            prev[j] = j;
        for (int i = 1; i <= w.length(); i++) {
            int[] cur = new int[h.length() + 1];
            cur[0] = i;
            for (int j = 1; j <= h.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1,
                        prev[j - 1] + (w.charAt(i - 1) == h.charAt(j - 1) ? 0 : 1));
            prev = cur;
        }
        return (double) prev[h.length()] / Math.max(w.length(), h.length());
    }

    /** One alternative as a graph whose edges go from lower to higher nodes. */
    static final class Nfa {
        final List<int[]> edges = new ArrayList<int[]>(); // from, to, label index or -1
        final List<String> words = new ArrayList<String>();
        final List<String> outs = new ArrayList<String>();
        int nodes = 1;
        final int end;

        Nfa(Grammar g, Exp alt) {
            end = build(g, alt, 0, true, 0);
        }

        private int edge(int from, int to, String word, String out) {
            edges.add(new int[] { from, to, words.size() });
            words.add(word);
            outs.add(out);
            return to;
        }

        private int build(Grammar g, Exp e, int from, boolean emit, int depth) {
            switch (e.kind) {
            case 'w':
                return edge(from, nodes++, e.text, emit ? e.text : null);
            case 's':
                for (Exp i : e.items)
                    from = build(g, i, from, emit, depth);
                return from;
            case 'a': {
                List<Integer> ends = new ArrayList<Integer>();
                for (Exp i : e.items)
                    ends.add(build(g, i, from, emit, depth));
                int to = nodes++;
                for (int x : ends)
                    edge(x, to, null, null);
                return to;
            }
            case 'o': {
                int x = build(g, e.items.get(0), from, emit, depth);
                int to = nodes++;
                edge(x, to, null, null);
                return edge(from, to, null, null);
            }
            case 't': {
                int x = build(g, e.items.get(0), from, false, depth);
                return edge(x, nodes++, null, emit && !e.text.isEmpty() ? e.text : null);
            }
            default: {
                Exp rule = g.rules.get(e.text);
                if (rule == null || depth > 20)
                    return nodes++; // nothing leads there
                return build(g, rule, from, emit, depth + 1);
            }
            }
        }

        /** Best path from the start to the end against all of the heard words. */
        Match best(List<String> heard) {
            return run(heard, false, 0);
        }

        /** The first end of a path that matches a stretch of the heard words within tolerance. */
        Match spot(List<String> heard, double tolerance) {
            return run(heard, true, tolerance);
        }

        private Match run(List<String> heard, boolean spotting, double tolerance) {
            int n = heard.size();
            double[][] cost = new double[n + 1][nodes];
            int[][] back = new int[n + 1][nodes]; // edge index * 2 (+1 when a heard word was used), -1 start, -2 skipped word
            for (double[] row : cost)
                java.util.Arrays.fill(row, Double.MAX_VALUE);
            List<List<int[]>> from = new ArrayList<List<int[]>>();
            for (int i = 0; i < nodes; i++)
                from.add(new ArrayList<int[]>());
            for (int[] e : edges)
                from.get(e[0]).add(e);
            for (int i = 0; i <= n; i++) {
                if (i == 0 || spotting) {
                    cost[i][0] = 0;
                    back[i][0] = -1;
                }
                if (i > 0) {
                    for (int v = 0; v < nodes; v++) {
                        if (cost[i - 1][v] + 1 < cost[i][v]) {
                            cost[i][v] = cost[i - 1][v] + 1;
                            back[i][v] = -2;
                        }
                    }
                    for (int[] e : edges) {
                        String w = words.get(e[2]);
                        if (w == null || cost[i - 1][e[0]] == Double.MAX_VALUE)
                            continue;
                        double c = cost[i - 1][e[0]] + substitution(w, heard.get(i - 1));
                        if (c < cost[i][e[1]]) {
                            cost[i][e[1]] = c;
                            back[i][e[1]] = e[2] * 2 + 1;
                        }
                    }
                }
                for (int u = 0; u < nodes; u++) {
                    if (cost[i][u] == Double.MAX_VALUE)
                        continue;
                    for (int[] e : from.get(u)) {
                        double c = cost[i][u] + (words.get(e[2]) == null ? 0 : 1);
                        if (c < cost[i][e[1]]) {
                            cost[i][e[1]] = c;
                            back[i][e[1]] = e[2] * 2;
                        }
                    }
                }
                if (spotting && i > 0 && cost[i][end] <= tolerance)
                    return new Match(cost[i][end], output(back, i), i);
            }
            if (spotting || cost[n][end] == Double.MAX_VALUE)
                return null;
            return new Match(cost[n][end], output(back, n), n);
        }

        private String output(int[][] back, int i) {
            List<String> out = new ArrayList<String>();
            int v = end;
            while (true) {
                int b = back[i][v];
                if (b == -1)
                    break;
                if (b == -2) {
                    i--;
                    continue;
                }
                int[] e = edges.get(b / 2);
                if (outs.get(e[2]) != null)
                    out.add(outs.get(e[2]));
                if (b % 2 == 1)
                    i--;
                v = e[0];
            }
            Collections.reverse(out);
            return String.join(" ", out);
        }
    }
}

package fr.jalravik.queue.utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

public class ColorUtils {
    // <#RRGGBB> et </>
    private static final Pattern HEX_TAG = Pattern.compile("<#([A-Fa-f0-9]{6})>");
    private static final Pattern HEX_CLOSE = Pattern.compile("</>");
    private static final Pattern HEX_INLINE = Pattern.compile("<#([A-Fa-f0-9]{6})>(.*?)</>", Pattern.DOTALL);

    // <gradient:#RRGGBB[:#...]+>texte</gradient> ou <gradient:#RRGGBB[,#...]+>texte</gradient>
    private static final Pattern GRADIENT_COLON = Pattern.compile("<gradient:((?:#[A-Fa-f0-9]{6})(?::#[A-Fa-f0-9]{6})+)>((?:(?!<gradient:).)*?)</gradient>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Commas allow stops without '#', such as "#FF0000,00FF00". parseStops adds the missing '#'.
     */
    private static final Pattern GRADIENT_COMMA = Pattern.compile("<gradient:((?:#[A-Fa-f0-9]{6})(?:,#?[A-Fa-f0-9]{6})+)>((?:(?!<gradient:).)*?)</gradient>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public static String colorize(String input) {
        if (input == null) return "";

        // 1) Gradients (boucle pour imbrications)
        String out = applyAllGradients(input);

        // 2) <#RRGGBB>texte</>  (section avec fermeture)
        Matcher m = HEX_INLINE.matcher(out);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String hex = m.group(1);
            String txt = m.group(2);
            String color = ChatColor.of("#" + hex).toString();
            // Each closed section ends with RESET, which also drops any styles that were active
            // before it.
            String rep = color + txt + ChatColor.RESET;
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        // appendTail keeps everything after the last match, and the whole input when there is no
        // match.
        m.appendTail(sb);
        out = sb.toString();

        // 3) tags restants <#RRGGBB> (sans fermeture explicite)
        Matcher h = HEX_TAG.matcher(out);
        // Runs after the closed form, so only tags without a matching "</>" get here. The colour
        // then lasts until the next code.
        out = h.replaceAll(match -> ChatColor.of("#" + match.group(1)).toString());

        // 4) fermetures orphelines </>
        Matcher c = HEX_CLOSE.matcher(out);
        // Any "</>" left over becomes a RESET.
        out = c.replaceAll(ChatColor.RESET.toString());

        // 5) codes & classiques
        out = ChatColor.translateAlternateColorCodes('&', out);
        return out;
    }

    /* ===================== Gradients (avec support &x) ===================== */

    private static String applyAllGradients(String src) {
        String cur = src;
        while (true) {
            String prev = cur;
            // Both gradient syntaxes are retried until a whole pass changes nothing, so a gradient
            // nested inside another is resolved from the inside out over several passes.
            cur = applyGradientPattern(cur, GRADIENT_COLON, ":");
            cur = applyGradientPattern(cur, GRADIENT_COMMA, ",");
            if (cur.equals(prev)) break; // plus de remplacements possibles
        }
        return cur;
    }

    private static String applyGradientPattern(String src, Pattern pat, String sep) {
        Matcher m = pat.matcher(src);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            List<int[]> stops = parseStops(m.group(1), sep);
            String inner = m.group(2);
            // Fewer than two usable stops leaves the inner text uncoloured, with the tags still
            // removed, because interpolation needs a pair.
            String colored = (stops.size() >= 2) ? applyGradientPerChar(inner, stops) : inner;
            m.appendReplacement(sb, Matcher.quoteReplacement(colored));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static List<int[]> parseStops(String palette, String sep) {
        String[] parts = palette.split(Pattern.quote(sep));
        List<int[]> list = new ArrayList<>(parts.length);
        for (String p : parts) {
            String hex = p.trim();
            if (!hex.startsWith("#")) hex = "#" + hex;
            if (hex.length() == 7) { // #RRGGBB
                try {
                    // Upper-casing gives ChatColor.of a normal form. An IllegalArgumentException
                    // drops that stop silently.
                    Color c = ChatColor.of(hex.toUpperCase(Locale.ROOT)).getColor();
                    list.add(new int[]{c.getRed(), c.getGreen(), c.getBlue()});
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return list;
    }

    /**
     * Applique un dégradé caractère par caractère (couleurs uniquement),
     * tout en gérant correctement &x présents dans {@code text}.
     * → Chaque caractère visible reçoit sa propre couleur Hex.
     * → Les style codes (&l, &o, &m, &n, &k) sont rejoués APRÈS la couleur.
     * → On conserve au final un reset global.
     */
    private static String applyGradientPerChar(String text, List<int[]> stops) {
        // 0) Premier passage: construire la liste des indices visibles
        //    (en ignorant les &x dans le compte des caractères visibles)
        char[] arr = text.toCharArray();

        // Index des caractères visibles (hors &x)
        List<Integer> visibles = new ArrayList<>();
        boolean bold = false, italic = false, underline = false, strikethrough = false, magic = false;

        // First pass only counts visible characters, skipping each '&' or '§' code and the letter
        // after it, so that the colour spacing depends on the visible text alone. The style flags
        // set here are reset before the second pass.
        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];
            // A trailing '&', or one followed by no code, counts as visible and gets coloured.
            if (i + 1 < arr.length && (ch == ChatColor.COLOR_CHAR || ch == '&' && ChatColor.ALL_CODES.indexOf(arr[i + 1]) > -1)) {
                char code = Character.toLowerCase(arr[i + 1]);
                switch (code) {
                    case 'l': bold = true; break;
                    case 'o': italic = true; break;
                    case 'n': underline = true; break;
                    case 'm': strikethrough = true; break;
                    case 'k': magic = true; break;
                    case 'r': bold = italic = underline = strikethrough = magic = false; break;
                    default: /* ignore les autres codes */
                }
                i++; // saute le code
                continue;
            }
            visibles.add(i); // c'est un caractère visible
        }

        final int visCount = visibles.size();
        // Text made only of '&' codes comes back unchanged with no trailing RESET.
        if (visCount == 0) return text; // que des codes & / rien à coloriser

        // 1) Second passage: construire la sortie avec couleur par caractère
        StringBuilder out = new StringBuilder(text.length() * 3);

        int visIdx = 0;
        boolean nested = false;
        bold = italic = underline = strikethrough = magic = false;

        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];

            // Les codes § d'un dégradé imbriqué, déjà résolu, restent tels quels : ses caractères
            // gardent leur couleur jusqu'au reset
            if (ch == ChatColor.COLOR_CHAR && i + 1 < arr.length) {
                char code = Character.toLowerCase(arr[++i]);
                if (code == 'r' || "0123456789abcdefx".indexOf(code) > -1) nested = code != 'r';
                out.append(ch).append(arr[i]);
                continue;
            }

            // Met à jour les styles quand on voit &x, sans les injecter tout de suite
            if (ch == '&' && i + 1 < arr.length && ChatColor.ALL_CODES.indexOf(arr[i + 1]) > -1) {
                char code = Character.toLowerCase(arr[i + 1]);
                switch (code) {
                    case 'l': bold = true; break;
                    case 'o': italic = true; break;
                    case 'n': underline = true; break;
                    case 'm': strikethrough = true; break;
                    case 'k': magic = true; break;
                    case 'r': bold = italic = underline = strikethrough = magic = false; break;
                    default: /* ignorer autres codes */
                }
                i++; // saute la lettre
                continue;
            }
            if (nested) {
                out.append(ch);
                visIdx++;
                continue;
            }

            // Caractère visible → applique une NOUVELLE couleur pour chaque caractère
            if (visIdx < visCount && i == visibles.get(visIdx)) {
                // couleur à l'index visIdx
                String hex = interpolateColorHex(stops, visIdx, visCount);
                // A new hex colour cancels earlier formatting in the client, so the active styles
                // are replayed after every character.
                out.append(ChatColor.of(hex));

                // rejoue les styles actifs APRÈS la nouvelle couleur
                if (bold) out.append(ChatColor.BOLD);
                if (italic) out.append(ChatColor.ITALIC);
                if (underline) out.append(ChatColor.UNDERLINE);
                if (strikethrough) out.append(ChatColor.STRIKETHROUGH);
                if (magic) out.append(ChatColor.MAGIC);

                out.append(ch);
                visIdx++;
            } else {
                // Caractère non ciblé
                out.append(ch);
            }
        }

        // Reset global en sortie
        out.append(ChatColor.RESET);
        return out.toString();
    }

    /**
     * Interpole une couleur selon la progression linéaire t∈[0,1]
     * en multi-stops (tranches égales).
     */
    private static String interpolateColorHex(List<int[]> stops, int idx, int total) {
        // A single visible character takes the first stop. This also avoids dividing by zero in
        // total - 1.
        if (total <= 1) {
            int[] s = stops.get(0);
            return String.format("#%02X%02X%02X", s[0], s[1], s[2]);
        }

        double t = (double) idx / (total - 1); // progression globale 0..1
        int segments = stops.size() - 1;
        double segPos = t * segments;
        // Clamping to segments-1 keeps t=1.0 on the last segment (lt=1) instead of indexing past
        // the end. Example: 3 stops, 5 chars, idx 4 gives segPos 2.0, seg 1, lt 1.0, so the result
        // is exactly the last stop.
        int seg = Math.min(segments - 1, (int) Math.floor(segPos));
        double lt = segPos - seg; // t local sur le segment

        int[] a = stops.get(seg);
        int[] b = stops.get(seg + 1);

        // Every channel stays between its two stop values, so the result always fits in two hex
        // digits.
        int r = (int) Math.round(a[0] + (b[0] - a[0]) * lt);
        int g = (int) Math.round(a[1] + (b[1] - a[1]) * lt);
        int bl= (int) Math.round(a[2] + (b[2] - a[2]) * lt);

        return String.format("#%02X%02X%02X", r, g, bl);
    }
}

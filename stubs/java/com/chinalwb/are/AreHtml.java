/*
 * Part of the stand-in for the rich-text editor library com.chinalwb.are (not served by any
 * registry this build reaches): converts the editor's text to HTML and back.
 *
 * Character styles: <b>, <i>, <span style="font-size:Npx;color:#RRGGBB;">, <a href>.
 * Paragraph styles: alignment as <p style="text-align:center|right;">, list items as
 * <ul>/<ol><li>. Text with no paragraph style is written with <br> between lines; otherwise every
 * paragraph is a block (<p> or <li>, an empty one holding only <br>).
 * Reading accepts the same, plus <strong>, <em>, <div> and <font color>; other tags are skipped
 * and their text kept. A <br> that ends a block is not a line of its own.
 */
package com.chinalwb.are;

import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.chinalwb.are.spans.AreListSpan;
import com.chinalwb.are.spans.AreUrlSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AreHtml {
    private AreHtml() {
    }

    // ---------------------------------------------------------------- writing

    static String toHtml(Spanned text) {
        List<int[]> paragraphs = paragraphs(text);
        boolean blocks = false;
        for (int[] p : paragraphs) {
            if (listOf(text, p[0], p[1]) != null || alignmentOf(text, p[0], p[1]) != Layout.Alignment.ALIGN_NORMAL) {
                blocks = true;
                break;
            }
        }
        StringBuilder out = new StringBuilder();
        if (!blocks) {
            for (int i = 0; i < paragraphs.size(); i++) {
                if (i > 0) {
                    out.append("<br>");
                }
                appendInline(out, text, paragraphs.get(i)[0], paragraphs.get(i)[1]);
            }
            return out.toString();
        }
        String openList = null;
        for (int[] p : paragraphs) {
            AreListSpan list = listOf(text, p[0], p[1]);
            String listTag = list == null ? null : (list.isOrdered() ? "ol" : "ul");
            if (openList != null && !openList.equals(listTag)) {
                out.append("</").append(openList).append('>');
                openList = null;
            }
            if (listTag != null && openList == null) {
                out.append('<').append(listTag).append('>');
                openList = listTag;
            }
            String tag = listTag == null ? "p" : "li";
            out.append('<').append(tag);
            Layout.Alignment alignment = alignmentOf(text, p[0], p[1]);
            if (alignment == Layout.Alignment.ALIGN_CENTER) {
                out.append(" style=\"text-align:center;\"");
            } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                out.append(" style=\"text-align:right;\"");
            }
            out.append('>');
            if (p[0] == p[1]) {
                out.append("<br>");
            } else {
                appendInline(out, text, p[0], p[1]);
            }
            out.append("</").append(tag).append('>');
        }
        if (openList != null) {
            out.append("</").append(openList).append('>');
        }
        return out.toString();
    }

    /** [start, end) of each paragraph, without its line break. */
    static List<int[]> paragraphs(CharSequence text) {
        List<int[]> result = new ArrayList<>();
        int start = 0;
        int length = text.length();
        while (true) {
            int end = start;
            while (end < length && text.charAt(end) != '\n') {
                end++;
            }
            result.add(new int[]{start, end});
            if (end >= length) {
                break;
            }
            start = end + 1;
        }
        return result;
    }

    static AreListSpan listOf(Spanned text, int start, int end) {
        AreListSpan[] spans = text.getSpans(start, end, AreListSpan.class);
        return spans.length == 0 ? null : spans[0];
    }

    static Layout.Alignment alignmentOf(Spanned text, int start, int end) {
        AlignmentSpan[] spans = text.getSpans(start, end, AlignmentSpan.class);
        return spans.length == 0 ? Layout.Alignment.ALIGN_NORMAL : spans[0].getAlignment();
    }

    private static void appendInline(StringBuilder out, Spanned text, int start, int end) {
        int i = start;
        while (i < end) {
            int next = text.nextSpanTransition(i, end, CharacterStyle.class);
            boolean bold = false;
            boolean italic = false;
            int size = 0;
            Integer color = null;
            String url = null;
            for (CharacterStyle span : text.getSpans(i, next, CharacterStyle.class)) {
                if (text.getSpanStart(span) > i || text.getSpanEnd(span) < next) {
                    continue;
                }
                if (span instanceof StyleSpan) {
                    int style = ((StyleSpan) span).getStyle();
                    bold |= (style & android.graphics.Typeface.BOLD) != 0;
                    italic |= (style & android.graphics.Typeface.ITALIC) != 0;
                } else if (span instanceof AbsoluteSizeSpan) {
                    size = ((AbsoluteSizeSpan) span).getSize();
                } else if (span instanceof ForegroundColorSpan) {
                    color = ((ForegroundColorSpan) span).getForegroundColor();
                } else if (span instanceof AreUrlSpan) {
                    url = ((AreUrlSpan) span).getURL();
                }
            }
            StringBuilder close = new StringBuilder();
            if (url != null) {
                out.append("<a href=\"").append(escape(url)).append("\">");
                close.insert(0, "</a>");
            }
            if (bold) {
                out.append("<b>");
                close.insert(0, "</b>");
            }
            if (italic) {
                out.append("<i>");
                close.insert(0, "</i>");
            }
            if (size > 0 || color != null) {
                out.append("<span style=\"");
                if (size > 0) {
                    out.append("font-size:").append(size).append("px;");
                }
                if (color != null) {
                    out.append(String.format(Locale.ROOT, "color:#%06X;", color & 0xFFFFFF));
                }
                out.append("\">");
                close.insert(0, "</span>");
            }
            out.append(escape(text.subSequence(i, next).toString()));
            out.append(close);
            i = next;
        }
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- reading

    private static final Pattern TOKEN = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|<!--.*?-->|<[^>]*>|([^<]+)", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private static final class Open {
        final String tag;
        final int start;
        final String attributes;
        final String listTag;

        Open(String tag, int start, String attributes, String listTag) {
            this.tag = tag;
            this.start = start;
            this.attributes = attributes;
            this.listTag = listTag;
        }
    }

    private static final class Token {
        final boolean close;
        final String tag;
        final String attributes;
        final String text;

        Token(boolean close, String tag, String attributes, String text) {
            this.close = close;
            this.tag = tag;
            this.attributes = attributes;
            this.text = text;
        }
    }

    private static boolean isParagraphBlock(String tag) {
        return "p".equals(tag) || "div".equals(tag) || "li".equals(tag);
    }

    private static List<Token> tokenize(String html) {
        List<Token> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(html);
        while (m.find()) {
            if (m.group(4) != null) {
                tokens.add(new Token(false, null, null, decode(m.group(4))));
            } else if (m.group(2) != null) {
                tokens.add(new Token(!m.group(1).isEmpty(), m.group(2).toLowerCase(Locale.ROOT), m.group(3), null));
            }
        }
        return tokens;
    }

    /** A span found while reading, set once all text is in (appending would stretch it). */
    private static final class Pending {
        final Object span;
        final int start;
        final int end;
        final int flags;

        Pending(Object span, int start, int end, int flags) {
            this.span = span;
            this.start = start;
            this.end = end;
            this.flags = flags;
        }
    }

    static SpannableStringBuilder fromHtml(String html) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (html == null) {
            return out;
        }
        List<Pending> spans = new ArrayList<>();
        List<Token> tokens = tokenize(html);
        List<Open> inline = new ArrayList<>();
        List<Open> blocks = new ArrayList<>();
        List<String> lists = new ArrayList<>();
        boolean sawParagraph = false;
        boolean afterBlock = false;
        for (int t = 0; t < tokens.size(); t++) {
            Token token = tokens.get(t);
            boolean insideBlock = !blocks.isEmpty();
            if (token.text != null && !insideBlock && token.text.trim().isEmpty()
                    && (afterBlock || !lists.isEmpty() || (out.length() == 0 && !sawParagraph))) {
                // white space between blocks or before the first one is not text
                continue;
            }
            if (token.text != null || "br".equals(token.tag)) {
                if (afterBlock && !insideBlock) {
                    out.append('\n');
                    afterBlock = false;
                }
                if (token.text != null) {
                    out.append(token.text.replace('\r', ' ').replace('\n', ' '));
                } else {
                    boolean endsBlock = insideBlock && t + 1 < tokens.size()
                            && tokens.get(t + 1).close && isParagraphBlock(tokens.get(t + 1).tag);
                    if (!endsBlock) {
                        out.append('\n');
                    }
                }
                continue;
            }
            String tag = token.tag;
            if ("ul".equals(tag) || "ol".equals(tag)) {
                if (token.close) {
                    if (!lists.isEmpty()) {
                        lists.remove(lists.size() - 1);
                    }
                } else {
                    lists.add(tag);
                }
                continue;
            }
            if (isParagraphBlock(tag)) {
                if (!token.close) {
                    if (sawParagraph || out.length() > 0) {
                        out.append('\n');
                    }
                    sawParagraph = true;
                    afterBlock = false;
                    String listTag = "li".equals(tag) && !lists.isEmpty() ? lists.get(lists.size() - 1) : null;
                    blocks.add(new Open(tag, out.length(), token.attributes, listTag));
                } else {
                    Open open = removeLast(blocks, tag);
                    if (open != null) {
                        paragraphStyles(out, open, spans);
                    }
                    afterBlock = true;
                }
                continue;
            }
            if (!token.close) {
                inline.add(new Open(tag, out.length(), token.attributes, null));
            } else {
                Open open = removeLast(inline, tag);
                if (open != null) {
                    characterStyles(out, open, spans);
                }
            }
        }
        for (Pending pending : spans) {
            out.setSpan(pending.span, pending.start, pending.end, pending.flags);
        }
        return out;
    }

    private static Open removeLast(List<Open> stack, String tag) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).tag.equals(tag)) {
                return stack.remove(i);
            }
        }
        return null;
    }

    private static void paragraphStyles(SpannableStringBuilder out, Open open, List<Pending> spans) {
        int start = open.start;
        int end = out.length();
        String align = styleValue(open.attributes, "text-align");
        if ("center".equals(align)) {
            spans.add(new Pending(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE));
        } else if ("right".equals(align) || "end".equals(align)) {
            spans.add(new Pending(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE));
        }
        if (open.listTag != null) {
            spans.add(new Pending(new AreListSpan("ol".equals(open.listTag)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE));
        }
    }

    private static void characterStyles(SpannableStringBuilder out, Open open, List<Pending> spans) {
        int start = open.start;
        int end = out.length();
        if (start >= end) {
            return;
        }
        int flags = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
        switch (open.tag) {
            case "b":
            case "strong":
                spans.add(new Pending(new StyleSpan(android.graphics.Typeface.BOLD), start, end, flags));
                break;
            case "i":
            case "em":
                spans.add(new Pending(new StyleSpan(android.graphics.Typeface.ITALIC), start, end, flags));
                break;
            case "a":
                String href = attribute(open.attributes, "href");
                if (href != null) {
                    spans.add(new Pending(new AreUrlSpan(href), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
                }
                break;
            case "span":
            case "font":
                String size = styleValue(open.attributes, "font-size");
                if (size != null) {
                    Matcher m = Pattern.compile("([0-9]+)").matcher(size);
                    if (m.find()) {
                        spans.add(new Pending(new AbsoluteSizeSpan(Integer.parseInt(m.group(1)), true), start, end, flags));
                    }
                }
                String color = styleValue(open.attributes, "color");
                if (color == null) {
                    color = attribute(open.attributes, "color");
                }
                Integer value = parseColor(color);
                if (value != null) {
                    spans.add(new Pending(new ForegroundColorSpan(value), start, end, flags));
                }
                break;
            default:
                break;
        }
    }

    private static Integer parseColor(String color) {
        if (color == null) {
            return null;
        }
        color = color.trim();
        if (color.matches("#[0-9a-fA-F]{3}")) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String attribute(String attributes, String name) {
        if (attributes == null) {
            return null;
        }
        Matcher m = ATTRIBUTE.matcher(attributes);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
                return decode(value);
            }
        }
        return null;
    }

    private static String styleValue(String attributes, String property) {
        String style = attribute(attributes, "style");
        if (style == null) {
            return null;
        }
        for (String declaration : style.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0 && declaration.substring(0, colon).trim().equalsIgnoreCase(property)) {
                return declaration.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    private static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String replacement;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else {
                switch (name) {
                    case "amp":
                        replacement = "&";
                        break;
                    case "lt":
                        replacement = "<";
                        break;
                    case "gt":
                        replacement = ">";
                        break;
                    case "quot":
                        replacement = "\"";
                        break;
                    case "apos":
                        replacement = "'";
                        break;
                    case "nbsp":
                        replacement = "\u00A0";
                        break;
                    default:
                        replacement = m.group(0);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }
}

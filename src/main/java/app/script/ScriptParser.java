/*
 * Parses line-based text into titled sections of key-value entries and keeps them in one shared
 * static list that grows with each parseSections call; format unescapes marker sequences before
 * applying String.format.
 */
package app.script;

import java.util.ArrayList;

public class ScriptParser
{
    public static String format(String text, Object ... args) {
        // Replacements run in this order, so /# becomes / last and the slash it yields is not read
        // again as a marker; e.g. "a/sb/e%s" with argument 1 becomes "a b=1".
        text = text.replace("/s", " ");
        text = text.replace("/e", "=");
        text = text.replace("/1", "");
        text = text.replace("/2", "");
        text = text.replace("/3", "");
        text = text.replace("/#", "/");

        return String.format(text, args);
    }

    /**
     * Shared by every call and never cleared here, so sections from all parsed sources build up in
     * one list.
     */
    public static ArrayList<ScriptSection> sections = new ArrayList<ScriptSection>();

    public static void parseSections(String text, String source, String group) {
        enum Segment {
            None,
            Section,
            Entry,
        }

        // Windows line endings are normalised first so the split on \n leaves no stray \r.
        text = text.replace("\r\n", "\n");
        String[] lines = text.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.equals("")) {
                continue;
            }

            Segment segment = Segment.None;
            String title = "";
            String key = "";
            String value = "";
            // The five-character |$~$| separator is tested before brackets, so a line with both is
            // an entry; "greet |$~$| Hi\nthere" gives key greet and a value of Hi, a line break,
            // then there.
            int pos = line.indexOf("|$~$|");
            if (pos != -1) {
                key = line.substring(0, pos).trim();
                key = key.replace("\\n", "\n");
                value = line.substring(pos + 5).trim();
                value = value.replace("\\n", "\n");
                segment = Segment.Entry;
            } else if (line.startsWith("[") && line.endsWith("]")) {
                title = line.substring(1, line.length() - 1);
                segment = Segment.Section;
            }

            // Lines that are neither entries nor section headers are skipped.
            if (segment == Segment.None) {
                continue;
            } else if (segment == Segment.Section) {
                ScriptSection section = new ScriptSection();
                section.group = group;
                section.source = source;
                section.title = title;
                sections.add(section);
            } else if (segment == Segment.Entry) {
                ScriptEntry entry = new ScriptEntry(key, value);
                // Entries that come before any section in the shared list are dropped; later ones
                // attach to the last section, which may come from an earlier call.
                if (sections.size() > 0) {
                    sections.get(sections.size() - 1).entries.add(entry);
                }
            }
        }
    }
}

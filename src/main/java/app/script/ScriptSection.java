/*
 * One parsed section: its title, the source and group given to parseSections, and its entries in
 * the order they were read.
 */
package app.script;

import java.util.ArrayList;
import java.util.List;

public class ScriptSection
{
    public String title = "";
    public String source = "";
    public String group = "";
    public List<ScriptEntry> entries = new ArrayList<ScriptEntry>();
}

/*
 * One key and value pair parsed from a script line, kept in its section's entries.
 */
package app.script;

public class ScriptEntry
{
    public String key;
    public String value;

    public ScriptEntry(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}

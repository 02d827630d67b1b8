package app.errors;

/**
 * Checked exception carrying only a message, raised for script problems.
 */
public class ScriptException extends Exception
{
    public ScriptException(String message)
    {
        super(message);
    }
}

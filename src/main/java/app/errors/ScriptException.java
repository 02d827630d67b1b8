package app.errors;

/**
 * Carries only a message; raised when the device can't connect to the internet (_NETWORK).
 */
public class ScriptException extends Exception
{
    public ScriptException(String message)
    {
        super(message);
    }
}

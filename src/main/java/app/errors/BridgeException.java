package app.errors;

/**
 * Checked exception carrying only a message, raised for bridge failures.
 */
public class BridgeException extends Exception
{
    public BridgeException(String message)
    {
        super(message);
    }
}

package app.errors;

/**
 * Carries only a message; raised for a system or unknown error in the web service (_SERVER_SYSTEM).
 */
public class BridgeException extends Exception
{
    public BridgeException(String message)
    {
        super(message);
    }
}

package app.errors;

/**
 * Carries only a message; raised when the web service is not available (_SERVER_AVAILABLE).
 */
public class NetworkException extends Exception
{
    public NetworkException(String message)
    {
        super(message);
    }
}

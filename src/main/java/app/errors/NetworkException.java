package app.errors;

/**
 * Checked exception carrying only a message, raised for network failures.
 */
public class NetworkException extends Exception
{
    public NetworkException(String message)
    {
        super(message);
    }
}

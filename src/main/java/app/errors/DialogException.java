package app.errors;

/**
 * Carries only a message; raised for a business error that the web service sends (_SERVER_BIZ).
 */
public class DialogException extends Exception
{
    public DialogException(String message)
    {
        super(message);
    }
}

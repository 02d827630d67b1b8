package app.errors;

/**
 * Checked exception carrying only a message, raised for dialog failures.
 */
public class DialogException extends Exception
{
    public DialogException(String message)
    {
        super(message);
    }
}

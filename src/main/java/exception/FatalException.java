package exception;

/**
 * A failure after which the program cannot go on, such as a missing JDBC driver or a failed
 * connection.
 */
public class FatalException extends Exception {

public FatalException(String message) {
        super(message);
}

}

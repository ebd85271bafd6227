// Stand-in for the host platform's KSQL parse error.
package kd.bos.ksql.exception;

public class ParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }
}

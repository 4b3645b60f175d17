// Stand-in for the platform's log: writes to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " " + message);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + " " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }

    public void error(String message, Throwable t) {
        // Writes no stack trace, unlike the platform's log.
        error(message + " " + t);
    }
}

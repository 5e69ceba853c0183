/*
 * Holds one shared AndroidLogger, which getLogger hands out.
 */
package logging;

public abstract class LoggerProvider {
    private static Logger logger = new AndroidLogger();

    public static Logger getLogger() {
        return logger;
    }
}

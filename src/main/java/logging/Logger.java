/*
 * Logging contract with info and debug levels, each returning an int.
 */
package logging;

public interface Logger {

    int info(String tag, String text);

    int debug(String tag, String text);
}

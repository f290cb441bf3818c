/*
 * Logging contract with one method per level, verbose through error, each taking a tag, a format
 * string and its arguments.
 */
package android_serialport_api;

public interface Logger {
    void v(String tag, String format, Object... args);

    void d(String tag, String format, Object... args);

    void i(String tag, String format, Object... args);

    void w(String tag, String format, Object... args);

    void e(String tag, String format, Object... args);
}

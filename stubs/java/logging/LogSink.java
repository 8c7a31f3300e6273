// Stand-in: the logger that the caller of findNativeLibrary hands in.
package logging;

public interface LogSink {
    void info(String format, Object... args);
}

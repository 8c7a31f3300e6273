package app.infoc2;

/** Receives the lines of a text asset one by one, then whether reading succeeded. */
public interface LineListener {
    /**
     * Called once after the last line, or with false when opening or reading threw.
     */
    void onDone(boolean success);

    void onLine(String line);
}

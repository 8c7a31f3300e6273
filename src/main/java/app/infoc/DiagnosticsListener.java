/*
 * Callback pair: a bare diagnostic signal, and a result code with data.
 */
package app.infoc;

/** Receives profile-install diagnostics and results. */
public interface DiagnosticsListener {
    void onDiagnostic();

    void onResult(int code, Object data);
}

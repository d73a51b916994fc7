/*
 * Callback for a connection: success, failure with an error code, or progress.
 */
package pl.elnobex.meteo.activities.common;

public interface ConnectionListener {

    void onSuccess ();

    void onFailure (int errorCode);

    void onUpdateProgress (int progress);

}

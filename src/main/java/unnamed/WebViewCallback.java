package unnamed;

/**
 * What the Argo web view reports: the page shown, a load error, and the page closing its window.
 */
public interface WebViewCallback {
    void webViewDisplay();

    void webViewLoadError();

    void webViewClose();
}

/*
 * Callback whose single method receives a path and an int event code.
 */
package tmax.webt;

public interface WebtGQ2Handler {
    void handleEvent(String path, int event);
}

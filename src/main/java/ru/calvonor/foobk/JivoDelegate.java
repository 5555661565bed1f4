package ru.calvonor.foobk;

/**
 * Receives events together with their data.
 */

public interface JivoDelegate {

    /**
     * @param event
     * @param data
     */

    public void onEvent(String event, String data);

}

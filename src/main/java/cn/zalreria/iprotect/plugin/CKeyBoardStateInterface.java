package cn.zalreria.iprotect.plugin;

/**
 * State changes of a named keyboard (OpenInfo, UpdateInfo, CloseInfo) with its content length.
 */
public interface CKeyBoardStateInterface {
    /**
     * Only a length is passed, never the typed content itself.
     */
    void receive(String functionName, String kbdName, String state, int length);
}

package uni.dcloud.io.uniplugin_richalert;

/**
 * A rich alert shown by the module.
 */
public class RichAlert {
}

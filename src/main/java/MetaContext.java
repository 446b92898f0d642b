/*
 * Keeps a static name-to-Applet registry, so an applet registered under a name can later be looked
 * up or removed by that name.
 */
import java.applet.Applet;
import java.util.Hashtable;

public class MetaContext {

    private static Hashtable applets = new Hashtable(8);

    public static void register(String name, Applet applet) {
        applets.put(name, applet);
    }

    public static void remove(String name) {
        applets.remove(name);
    }

    public static Applet getApplet(String name) {
        return (Applet)applets.get(name);
    }
}

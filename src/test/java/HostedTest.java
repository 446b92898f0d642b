/*
 * Base class that gives each JUnit test one AppletHost at a time. load or embed creates the host
 * and keeps it in host, and the @After method closes it so frames and applet threads do not
 * outlive the test. The first constant group indexes menuItems for action; the second indexes
 * checkItems for toggle and item.
 */
import org.junit.After;

/** A test that runs one Chemis3D in its AppletHost at a time. */
public abstract class HostedTest {
    // ACTION_ and ITEM_ positions of the menus, as Chemis3D numbers them
    static final int DATA = 0, CLEAR = 1, RESET = 2, BALL = 4, LIGHTING = 8, ZOOM = 10,
        ABOUT = 13, QUICK_HELP = 14, HELP_ONLINE = 15;
    static final int HYDROGENS = 2, HETERO = 3, FASTMOVE = 5, CPK = 6, RESIDUE = 7, CHAIN = 10,
        TEMPERATURE = 11, USER = 13, DISTANCE = 15, ANGLE = 16, HIGHLIGHT = 18;

    AppletHost host;

    @After
    public void close() {
        // A test that fails before loading leaves host null.
        if (host != null)
            host.close();
    }

    AppletHost load(String... params) throws Exception {
        host = new AppletHost(params);
        return host.start();
    }

    /** as an embedding program starts the viewer: initasBean in place of init */
    AppletHost embed(String data, int width, int height) throws Exception {
        host = new AppletHost();
        // Passes no parameters, so every setting comes from the data string, and the size is given
        // explicitly.
        host.applet.initasBean(data, width, height);
        host.applet.start();
        return host.awaitLoad();
    }
}

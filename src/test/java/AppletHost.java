/*
 * Drives one Chemis3D applet from outside by acting as both its stub and its context, so that
 * tests can start it, reach its private fields by reflection, send it made-up menu, key and mouse
 * events, and capture what it draws. The constructor puts the applet in a packed, visible frame.
 * start then calls init and start and polls until a view or an error message appears. Events go
 * through dispatchEvent and paints go through the event queue, and drawn swaps the offscreen
 * graphics field for a logging wrapper during one update. close must run to stop and destroy the
 * applet and free its frame.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.CheckboxMenuItem;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.swing.DebugGraphics;

/**
 * Runs Chemis3D in a shown Frame as its host would: an AppletStub whose document and code base
 * are the test data folder and whose parameters come from a map, and an AppletContext that
 * records the documents and status texts handed to it.
 */
class AppletHost implements AppletStub, AppletContext {
    /**
     * The root of the class path as a URL. getCodeBase always returns it, while the document base
     * in base can be replaced, as a test does with slowBase to make a load stall.
     */
    static final URL BASE = AppletHost.class.getResource("/");
    URL base = BASE;
    /**
     * getParameter reads this map, so a name that was never given yields null.
     */
    final Map<String, String> params = new HashMap<String, String>();
    /**
     * Each context call appends here in call order, and repeats are kept, so tests can compare the
     * whole sequence.
     */
    final List<String> documents = new ArrayList<String>();
    final List<String> statuses = new ArrayList<String>();
    final Chemis3D applet = new Chemis3D();
    final Frame frame = new Frame("test host");

    /** params as name, value pairs */
    AppletHost(String... nameValues) {
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at
        // nameValues[i + 1], and a repeated name keeps its last value.
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
        // The stub must be set before init runs so that the applet's getParameter and
        // getDocumentBase calls reach this host.
        applet.setStub(this);
        // pack sizes the applet to 400 by 400 and makes the frame displayable, so
        // applet.getGraphics, used by drawn and at, has a surface to return.
        applet.setPreferredSize(new Dimension(400, 400));
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
    }

    /** init and start, as the host does, then waits for the loader thread */
    AppletHost start() throws Exception {
        applet.init();
        applet.start();
        return awaitLoad();
    }

    /**
     * Polls every 10 ms, at most 500 times (about five seconds), until the view field or
     * errorMessage is non-null. It returns at once if either is already set, and returns silently
     * on timeout so that the caller's assertions report the failure.
     */
    AppletHost awaitLoad() throws Exception {
        for (int i = 0; i < 500 && view() == null && get("errorMessage") == null; i++)
            Thread.sleep(10);
        return this;
    }

    void close() {
        // Shuts down in the order a host uses: stop, then destroy, then the frame is freed.
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    MoleculeView view() throws Exception {
        return (MoleculeView) get("view");
    }

    /**
     * Looks only at fields declared by Chemis3D itself, so an inherited field throws
     * NoSuchFieldException; primitive fields come back boxed.
     */
    Object get(String name) throws Exception {
        Field f = Chemis3D.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(applet);
    }

    /**
     * A value of the wrong type makes Field.set throw IllegalArgumentException.
     */
    void set(String name, Object value) throws Exception {
        Field f = Chemis3D.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(applet, value);
    }

    /**
     * Uses the object's runtime class and does not search its superclasses.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** the log of what one update draws, on the panel and into the offscreen image */
    String drawn() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log stream is static for all DebugGraphics, so it stays pointed at this buffer after
        // the method returns.
        DebugGraphics.setLogStream(new PrintStream(log, true, "UTF-8"));
        // The applet's own graphics is kept so it can be put back, and is wrapped so that drawing
        // into the offscreen image is logged as well as drawing on the panel.
        Graphics plain = (Graphics) get("offscreenGraphics");
        DebugGraphics offscreen = new DebugGraphics(plain);
        DebugGraphics panel = new DebugGraphics(applet.getGraphics());
        offscreen.setDebugOptions(DebugGraphics.LOG_OPTION);
        panel.setDebugOptions(DebugGraphics.LOG_OPTION);
        set("offscreenGraphics", offscreen);
        // The finally block restores the plain graphics even if the update throws, so later paints
        // are not logged.
        try {
            paint(panel);
        } finally {
            set("offscreenGraphics", plain);
        }
        return log.toString("UTF-8");
    }

    /** the test data folder, where reading a file named slowName waits for release */
    static URL slowBase(final String slowName, final CountDownLatch release) throws Exception {
        // Built from BASE with its own handler; a URL resolved against it with the same protocol
        // reuses that handler, so every file the applet opens relative to it passes through
        // openConnection below.
        return new URL(BASE, "", new URLStreamHandler() {
            protected URLConnection openConnection(final URL u) throws IOException {
                // The real file is opened at once through a plain file URL with the same path,
                // which is why connect has nothing left to do.
                final InputStream in = new URL("file", "", u.getFile()).openStream();
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        return new FilterInputStream(in) {
                            // Only bulk reads are held back, and every one of them waits on the
                            // latch. After countDown, await returns at once; an interrupt turns
                            // into an IOException that the reader sees as a failed read.
                            public int read(byte[] b, int off, int len) throws IOException {
                                try {
                                    // url is URLConnection's own field, the URL being read,
                                    // matched by the end of its path.
                                    if (url.getFile().endsWith(slowName))
                                        release.await();
                                } catch (InterruptedException ex) {
                                    throw new IOException(ex);
                                }
                                return super.read(b, off, len);
                            }
                        };
                    }
                };
            }
        });
    }

    /** the text of the newest info dialog, which is then closed */
    static String dialogText() {
        // Takes the last window owned by InfoDialog's frame; with no dialogs open the array is
        // empty and indexing throws.
        Window[] owned = InfoDialog.frame.getOwnedWindows();
        Window dialog = owned[owned.length - 1];
        String text = textOf(dialog);
        // Disposing the dialog lets the next call find the dialog opened after it.
        dialog.dispose();
        return text;
    }

    /**
     * Searches depth first and returns the first TextArea's text, or null when the subtree holds
     * none.
     */
    private static String textOf(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof TextArea)
                return ((TextArea) child).getText();
            String text = child instanceof Container ? textOf((Container) child) : null;
            if (text != null)
                return text;
        }
        return null;
    }

    /**
     * index is one of HostedTest's checkbox positions.
     */
    CheckboxMenuItem item(int index) throws Exception {
        return ((CheckboxMenuItem[]) get("checkItems"))[index];
    }

    /** a click on a checkbox item: the state flips, then the item event is sent */
    void toggle(int index) throws Exception {
        // The state flips before the event is sent, as a real click does, so a listener reading
        // either the item or the event sees the new state.
        CheckboxMenuItem item = item(index);
        item.setState(!item.getState());
        item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
            item.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    void action(int index) throws Exception {
        MenuItem item = ((MenuItem[]) get("menuItems"))[index];
        item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
    }

    void type(char key) {
        // A KEY_TYPED event carries its character with VK_UNDEFINED. It is dispatched directly on
        // the calling thread, not queued.
        applet.dispatchEvent(new KeyEvent(applet, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
            KeyEvent.VK_UNDEFINED, key));
    }

    void mouse(int id, int x, int y, int modifiers) {
        // Always a single click of button 1 that is not a popup trigger; modifiers such as
        // SHIFT_DOWN_MASK choose what a drag does.
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), modifiers, x, y, 1,
            false, MouseEvent.BUTTON1));
    }

    /** a drag from (x0, y0) to (x1, y1) in one step */
    void drag(int x0, int y0, int x1, int y1, int modifiers) {
        // One press, one drag event and a release at the end point, so the applet sees a single
        // step of the full distance.
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, modifiers);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, modifiers);
    }

    /** one update on the event thread, where the repaints of the applet run too */
    void paint(final Graphics g) throws Exception {
        // invokeAndWait blocks until update returns, so it runs in order with any repaints already
        // queued; an exception inside comes back as InvocationTargetException.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                applet.update(g);
            }
        });
    }

    /** the screen point of an atom, freshly painted */
    int[] at(int atom) throws Exception {
        MoleculeView v = view();
        // Painting first brings screenX and screenY up to the current orientation before they are
        // read.
        paint(applet.getGraphics());
        return new int[] {v.screenX[atom], v.screenY[atom]};
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return BASE;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        // Images load through the toolkit, so the logged drawing names a ToolkitImage.
        return applet.getToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet>singletonList(applet));
    }

    public void showDocument(URL url) {
        documents.add(url.toString());
    }

    public void showDocument(URL url, String target) {
        // The target frame is dropped; both forms record only the URL text.
        documents.add(url.toString());
    }

    public void showStatus(String status) {
        statuses.add(status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}

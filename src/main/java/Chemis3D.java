/*
 * Loads a molecular model from a URL, optionally unpacking a zip or gzip stream, parses it with a
 * format reader, and draws it into an offscreen image through a MoleculeView with rotation, zoom,
 * translation, spin and frame animation. Parameters come either from applet parameters or from one
 * inline semicolon string, and applyParam stores them in fields that the loader thread later hands
 * to the new view. run loads the model on a background thread, then loops stepping spin and
 * animation until the thread field is cleared or replaced. Mouse, key and popup-menu handlers
 * change orientation, zoom, style and pick state, and all repaints pass through the needsRepaint
 * flag that update re-arms after each finished draw.
 */
import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Registers itself as listener for its own mouse, key and menu events, and serves as the Runnable
 * of the loader and animation thread.
 */
public class Chemis3D extends Applet implements KeyListener, ItemListener,
    ActionListener, MouseMotionListener, MouseListener, Runnable {
    /**
     * Shared by the offscreen image and by the loading and error text that paint and update draw
     * directly.
     */
    private static final Font font = new Font("SansSerif", Font.PLAIN, 10);
    private static final String WEB_URL = "http://www.chemviewer.example";
    private static final String COPYRIGHT = "Copyright (c) 1999-2003 by J. Doe";
    private static final String VERSION = "Chemis3D Ver 2.72";
    /**
     * Each ITEM_ value indexes both ITEM_NAMES and checkItems, and code walks runs such as
     * ITEM_IDENTITY to ITEM_TORSION and ITEM_CPK to ITEM_STRUCTURE as contiguous ranges, so
     * renumbering breaks those loops.
     */
    private static final int ITEM_HIGHLIGHT = 18;
    private static final int ITEM_TORSION = 17;
    private static final int ITEM_ANGLE = 16;
    private static final int ITEM_DISTANCE = 15;
    private static final int ITEM_IDENTITY = 14;
    private static final int ITEM_USER = 13;
    private static final int ITEM_STRUCTURE = 12;
    private static final int ITEM_TEMPERATURE = 11;
    private static final int ITEM_CHAIN = 10;
    private static final int ITEM_GROUP = 9;
    private static final int ITEM_SHAPELY = 8;
    private static final int ITEM_RESIDUE = 7;
    private static final int ITEM_CPK = 6;
    private static final int ITEM_FASTMOVE = 5;
    private static final int ITEM_LABELS = 4;
    private static final int ITEM_HETERO = 3;
    private static final int ITEM_HYDROGENS = 2;
    private static final int ITEM_ROTATION = 1;
    private static final int ITEM_ANIMATION = 0;
    /**
     * Each ACTION_ value indexes ACTION_NAMES and menuItems; actionPerformed relies on
     * WIREFRAME..BACKBONE and ROTATE..ROTATE_XY being contiguous and ordered as they are here.
     */
    private static final int ACTION_HELP_ONLINE = 15;
    private static final int ACTION_QUICK_HELP = 14;
    private static final int ACTION_ABOUT = 13;
    private static final int ACTION_ROTATE_XY = 12;
    private static final int ACTION_TRANSLATE = 11;
    private static final int ACTION_ZOOM = 10;
    private static final int ACTION_ROTATE = 9;
    private static final int ACTION_LIGHTING = 8;
    private static final int ACTION_BACKBONE = 7;
    private static final int ACTION_BALL_STICK = 6;
    private static final int ACTION_STICK = 5;
    private static final int ACTION_BALL = 4;
    private static final int ACTION_WIREFRAME = 3;
    private static final int ACTION_RESET = 2;
    private static final int ACTION_CLEAR = 1;
    private static final int ACTION_DATA = 0;
    /**
     * Each PARAM_ value indexes PARAM_NAMES and is a case in applyParam; setup applies them in
     * ascending order, so dataPath is already set when applyFormat reads it.
     */
    private static final int PARAM_SPIN = 11;
    private static final int PARAM_ROTATION = 10;
    private static final int PARAM_ANIMATION = 9;
    private static final int PARAM_LIGHT = 8;
    private static final int PARAM_BACK = 7;
    private static final int PARAM_SCALE = 6;
    private static final int PARAM_SELECT = 5;
    private static final int PARAM_COLOR = 4;
    private static final int PARAM_OPTIONS = 3;
    private static final int PARAM_DISPLAY = 2;
    private static final int PARAM_FORMAT = 1;
    private static final int PARAM_MODEL = 0;
    /**
     * TOP_MENU compares against this before its ">= 100" submenu test, because 1000 is also a
     * multiple of 100.
     */
    private static final int SEPARATOR = 1000;
    /**
     * Indexed by mouseMode: 0 rotate, 1 zoom, 2 translate, 3 rotate about Z.
     */
    private static final int[] CURSOR_TYPES = {Cursor.DEFAULT_CURSOR, Cursor.N_RESIZE_CURSOR,
        Cursor.MOVE_CURSOR, Cursor.CROSSHAIR_CURSOR};
    /**
     * Row i describes TOP_MENU[i]. Non-negative values are ACTION_ indices, negated values are
     * ITEM_ indices, and SEPARATOR marks a separator.
     */
    private static final int[][] MENU_LAYOUT = {
        {ACTION_DATA, ACTION_CLEAR, SEPARATOR, ACTION_RESET},
        {SEPARATOR},
        { -ITEM_ANIMATION},
        { -ITEM_ROTATION},
        {SEPARATOR},
        {ACTION_WIREFRAME, ACTION_BALL, ACTION_STICK, ACTION_BALL_STICK, SEPARATOR, ACTION_BACKBONE},
        { -ITEM_HYDROGENS, -ITEM_HETERO, SEPARATOR, -ITEM_LABELS, SEPARATOR,
        -ITEM_FASTMOVE, ACTION_LIGHTING},
        { -ITEM_CPK, -ITEM_RESIDUE, -ITEM_SHAPELY, -ITEM_GROUP, -ITEM_CHAIN,
        -ITEM_TEMPERATURE, -ITEM_STRUCTURE, -ITEM_USER},
        {SEPARATOR},
        { -ITEM_IDENTITY, -ITEM_DISTANCE, -ITEM_ANGLE, -ITEM_TORSION, SEPARATOR, -ITEM_HIGHLIGHT},
        {ACTION_ROTATE, ACTION_ZOOM, ACTION_TRANSLATE, ACTION_ROTATE_XY},
        {SEPARATOR},
        {ACTION_ABOUT, ACTION_QUICK_HELP, ACTION_HELP_ONLINE}};
    /**
     * Besides SEPARATOR, multiples of 100 open the submenu titled MENU_TITLES[value / 100 - 1].
     * 0 and -1 are top-level checkbox rows.
     */
    private static final int[] TOP_MENU = {100, SEPARATOR, 0, -1, SEPARATOR, 200, 300, 400,
        SEPARATOR, 500, 600, SEPARATOR, 700};
    /**
     * Parameter parsing matches a user string as a substring of these names, e.g. "hydrogen" is
     * found inside "Display Hydrogens".
     */
    private static final String[] ITEM_NAMES = {"Animation", "Rotation",
        "Display Hydrogens", "Display HeteroAtoms", "Labels", "FastMove", "CPK",
        "Residue", "Shapely", "Group", "Chain", "Temperature", "Structure", "User",
        "Identity", "Distance", "Angle", "Torsion", "Highlight"};
    /**
     * Serve as menu labels and as match targets: applyRenderStyle needs an exact case-insensitive
     * match, applyMouseMode only a substring.
     */
    private static final String[] ACTION_NAMES = {"Data", "Clear", "Reset",
        "Wireframe", "Ball", "Stick", "Ball-Stick", "Backbone", "Lighting", "Rotate",
        "Zoom", "Translate", "Rotate XY", "Chemis3D", "QuickHelp", "HelpOnline"};
    /**
     * Position k is the title for TOP_MENU value (k + 1) * 100.
     */
    private static final String[] MENU_TITLES = {"Edit", "Display", "Options",
        "Color", "Select", "Mouse", "About"};
    /**
     * parseParams takes the first name, in this order, that contains the given key, so "s" selects
     * "display" before "select" or "scale".
     */
    private static final String[] PARAM_NAMES = {"model", "format", "display",
        "options", "color", "select", "scale", "back", "light", "animation",
        "rotation", "spin"};
    /**
     * Sized in the constructor; buildMenus fills menus, menuItems and checkItems in layout order.
     */
    private Menu[] menus;
    private MenuItem[] menuItems;
    private CheckboxMenuItem[] checkItems;
    private PopupMenu popup;
    private MediaTracker tracker;
    private TextFormatter formatter;
    /**
     * 0 selects MolFormat, 1 XyzFormat and 2 PdbFormat when run creates the reader.
     */
    private byte formatType;
    /**
     * Comma-separated serials from a "highlight" selection, passed to the view for highlighting.
     */
    private String selection;
    private String errorMessage;
    /**
     * Model location, resolved against the document base; a null value stops startThread from
     * launching a loader.
     */
    private String dataPath;
    /**
     * Key under which this applet is registered with MetaContext, and removed again in destroy.
     */
    private String interapplet;
    /**
     * When set, this semicolon-separated string replaces every applet parameter.
     */
    private String inlineData;
    private Color background = Color.black;
    /**
     * Multiplies the view's fitted zoom when a model is loaded.
     */
    private float baseScale = 1.0f;
    /**
     * Angles passed to rotateY and rotateX on each spin step.
     */
    private float spinY;
    private float spinX;
    /**
     * 360 divided by the applet's extent, so dragging across the full width or height turns the
     * model 360 units.
     */
    private float degPerHeight;
    private float degPerWidth;
    /**
     * Screen centre; update translates the model there after scaling.
     */
    private float halfHeight;
    private float halfWidth;
    private float zoom;
    /**
     * True while a measurement tool is active; mousePressed then picks atoms instead of only
     * recording the drag start.
     */
    private boolean pickMode;
    private boolean animating;
    private boolean spinning;
    private boolean fastMoving;
    /**
     * One-shot gate: handlers clear it when they request a repaint and update sets it again after
     * blitting, so events arriving between draws queue at most one repaint.
     */
    private boolean needsRepaint = true;
    /**
     * Slots 1 to 4 hold picked atoms in click order, as indices within a frame.
     */
    private int[] pickedAtoms = new int[5];
    /**
     * Packed light setting built by applyLight: intensity in bits 16-23 and direction in the two
     * low bytes.
     */
    private int lightColor;
    private int pickCount;
    /**
     * User colour code, or 1 as a marker after applyColorScheme matched a built-in scheme name.
     */
    private int colorValue;
    /**
     * Negative for built-in schemes (CPK -1 through Structure -7) and non-negative for a user
     * colour code.
     */
    private int colorScheme;
    private int frameRate;
    /**
     * +1 or -1 while animating; stepAnimation reverses it at either end of the frame range.
     */
    private int frameStep;
    /**
     * 1-based frame chosen by an "off,n" animation parameter; 0 means the full range.
     */
    private int startFrame;
    private int mouseMode;
    /**
     * Drag point before the last one; mouseReleased measures the final flick from it.
     */
    private int prevY;
    private int prevX;
    private int lastY;
    private int lastX;
    /**
     * Bit 0 is set when hydrogen display is off and bit 1 when hetero-atom display is off.
     */
    private int displayFlags;
    /**
     * currentFrame and nextFrame bound the span of frames that paint and picking use.
     */
    private int nextFrame;
    private int currentFrame;
    /**
     * 0 wireframe, 1 ball, 2 stick, 3 ball-stick, 4 backbone, i.e. the action index minus
     * ACTION_WIREFRAME.
     */
    private int renderStyle;
    private int height;
    private int width;
    private Image bgImage;
    private Image offscreen;
    private Graphics offscreenGraphics;
    private Thread thread;
    /**
     * Scratch transform reset for each incremental step before being multiplied into orientation.
     */
    private Transform3D delta = new Transform3D();
    /**
     * Accumulated rotation and translation from dragging and spinning; update builds the view
     * transform around it.
     */
    private Transform3D orientation = new Transform3D();
    private MoleculeView view;

    public String[][] getParameterInfo() {
        // Rows are built from PARAM_NAMES, so a renamed parameter stays consistent with what setup
        // reads.
        return new String[][] {
            {PARAM_NAMES[PARAM_MODEL], "URL", "Path to the molecular datafile."},
            {PARAM_NAMES[PARAM_FORMAT], "string", "Molecular data format (x-mol|x-xyz|x-pdb)"},
            {PARAM_NAMES[PARAM_DISPLAY], "string", "Rendering style (ball|ball-stick|stick|wireframe|backbone)"},
            {PARAM_NAMES[PARAM_OPTIONS], "string", "Option display (hydrogen,labels,fastmove,on|off)"},
            {PARAM_NAMES[PARAM_COLOR], "string", "Color scheme (cpk|residue|shapely|group|chain|temperature|user (0-31))"},
            {PARAM_NAMES[PARAM_SELECT], "string", "Selection tools and atoms (identity|angle|torsion|highlight serials,)"},
            {PARAM_NAMES[PARAM_SCALE], "float", "Scale of the molecule (0-4)"},
            {PARAM_NAMES[PARAM_BACK], "string", "Background Color(#hex) | Image(*.jpeg|*.gif)"},
            {PARAM_NAMES[PARAM_LIGHT], "int", "Light intensity (0-255) and direction (-16<x,y<16)"},
            {PARAM_NAMES[PARAM_ANIMATION], "string, int", "Animation frames rate/ID (on|off,fps|mID)"},
            {PARAM_NAMES[PARAM_ROTATION], "string, int",
                "Spin orientation and speed (x|y|z|off,speed)"}};
    }

    public String getAppletInfo() {
        // Concatenates the version line with the same text the About dialog shows.
        return new StringBuffer(VERSION).append(aboutText()).toString();
    }

    private void openUrl(String url) {
        try {
            // The page is resolved against the code base and shown in a browser window named by
            // VERSION; a malformed URL is only logged.
            getAppletContext().showDocument(new URL(getCodeBase(), url), VERSION);
        } catch (MalformedURLException ex) {
            System.out.println(new StringBuffer("Unable to find ").append(url).toString());
        }
    }

    private static String aboutText() {
        // Builds the fixed About text used by getAppletInfo and both About triggers.
        StringBuffer text = new StringBuffer();
        text.append("\n                       ").append(VERSION);
        text.append("\n           ").append(COPYRIGHT);
        text.append("\n                      All Rights Reserved\n\n                    ");
        text.append(WEB_URL);
        text.append("\n                  email : webmaster@chemviewer.example\n");
        text
            .append("\n       Chemis3D may be freely  used and distributed  for\n");
        text
            .append("       non-commercial purpose, providing credit is given\n\n");
        text
            .append("       Commercial use require commercial licence fee.");
        return text.toString();
    }

    public void run() {
        // Declared outside the try so the outer catch can still close the stream after a failed
        // parse.
        InputStream inputStream = null;
        InputStream zipStream = null;
        formatter = null;
        Molecule molecule = null;
        try {
            // Minimum priority keeps loading and the animation loop from starving event handling.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                // Relative model paths resolve against the page; an I/O failure from openStream
                // goes to the outer catch and becomes errorMessage.
                inputStream = new URL(getDocumentBase(), dataPath).openStream();
            } catch (MalformedURLException ex) {
                inputStream = null;
                errorMessage = "Unable to Load data...";
            }
            if (inputStream != null) {
                if (formatType == 2)
                    formatter = new PdbFormat();
                else if (formatType == 1)
                    formatter = new XyzFormat();
                else
                    formatter = new MolFormat();
                // Only the first zip entry is read, and it is buffered fully in memory before
                // parsing.
                if (dataPath.toLowerCase().endsWith(".zip")) {
                    zipStream = null;
                    try {
                        ZipInputStream zipIn = new ZipInputStream(inputStream);
                        ZipEntry entry = zipIn.getNextEntry();
                        if (entry == null)
                            throw new Exception();
                        // An entry whose size is not recorded yields -1 here; the resulting
                        // exception is caught below and leaves zipStream null.
                        byte[] data = new byte[(int) entry.getSize()];
                        // read may return fewer bytes than asked, so it loops until the buffer is
                        // full; end of stream first counts as failure.
                        for (int offset = 0; offset < data.length; ) {
                            int n = zipIn.read(data, offset, data.length - offset);
                            if (n == -1)
                                throw new Exception();
                            offset += n;
                        }
                        zipIn.closeEntry();
                        zipIn.close();
                        zipStream = new ByteArrayInputStream(data);
                    } catch (Exception ex) {
                        zipStream = null;
                    }
                    molecule = formatter.readModel(zipStream);
                } else if (dataPath.toLowerCase().endsWith(".gz")) {
                    // The gzip stream wraps inputStream; closing it before inputStream.close below
                    // is harmless for the outer stream.
                    GZIPInputStream gzIn = new GZIPInputStream(inputStream);
                    molecule = formatter.readModel(gzIn);
                    gzIn.close();
                } else
                    molecule = formatter.readModel(inputStream);
                inputStream.close();
            }
            // A load that setModel replaced while it was reading leaves the new load's fields
            // alone.
            if (Thread.currentThread() != thread)
                return;
            if (molecule != null) {
                // The view receives the style, colour, light, flags and selection that the
                // parameters set before loading.
                view = new MoleculeView(this, molecule, checkItems[ITEM_FASTMOVE].getState(),
                        colorScheme, lightColor, renderStyle, displayFlags, checkItems[ITEM_LABELS].getState(),
                        selection, width, height);
                // Fitted zoom from the view times the "scale" parameter, e.g. 20 times 1.5 gives
                // 30.
                zoom = view.zoom * baseScale;
                // Backbone, hetero atoms and the residue-based colour schemes are enabled only
                // when the model has more than one residue.
                menuItems[ACTION_BACKBONE].setEnabled(molecule.residueCount > 1);
                checkItems[ITEM_ANIMATION].setEnabled(molecule.frameCount > 1);
                // Fast move is switched on automatically for models with more than 256 atoms.
                checkItems[ITEM_FASTMOVE].setState(molecule.atomCount > 256);
                checkItems[ITEM_HETERO].setEnabled(molecule.residueCount > 1);
                // Covers Residue, Shapely, Group and Temperature, which need more than one model,
                // and Chain, which needs at least one frame.
                for (int i = ITEM_RESIDUE; i <= ITEM_TEMPERATURE; i++)
                    checkItems[i].setEnabled(i != ITEM_CHAIN ? molecule.residueCount > 1 : molecule.frameCount > 0);
                // Structure colouring needs secondary-structure records, and Highlight needs a
                // selection from the parameters.
                checkItems[ITEM_STRUCTURE].setEnabled(molecule.secondaryCount > 0);
                checkItems[ITEM_HIGHLIGHT].setEnabled(selection != null);
                // startFrame is 1-based: startFrame 3 gives the span (2, 3), a single frame; 0
                // gives (0, frameCount), all frames.
                currentFrame = (startFrame > 0 ? startFrame - 1 : 0);
                nextFrame = (startFrame > 0 ? startFrame : molecule.frameCount);
            } else
                view = null;
            // Requests collection of the memory left over from parsing.
            System.gc();
        } catch (Exception error) {
            // the stream of a model that could not be read is closed as well
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ex) {
            }
            // Same staleness check as above, so a replaced loader neither clears the new view nor
            // posts its error.
            if (Thread.currentThread() != thread)
                return;
            view = null;
            error.printStackTrace();
            // update shows this text when there is no view.
            errorMessage = error.toString();
        }
        repaint();
        long stepStart;
        // 10 ms is the idle poll interval when neither spin nor animation runs.
        long delay = 10;
        // Milliseconds per frame, e.g. 25 fps gives 40 ms; a rate of 0 or less falls back to 100
        // ms.
        int frameDelay = frameRate > 0 ? 1000 / frameRate : 100;
        // Ends once shutdown clears thread or setModel starts a newer loader.
        while (Thread.currentThread() == thread) {
            stepStart = System.currentTimeMillis();
            if (spinning) {
                spinStep();
                // Aims at about 50 ms per spin step, minus a quarter of the step's own cost, e.g.
                // a 20 ms step sleeps 45 ms.
                delay = 50 - ((System.currentTimeMillis() - stepStart) >> 2);
            }
            if (animating) {
                stepAnimation();
                // When both run, the animation timing wins, and the sleep is whatever remains of
                // frameDelay after this step.
                delay = stepStart + frameDelay - System.currentTimeMillis();
            }
            try {
                // A negative remainder means the step overran, so it sleeps briefly rather than
                // not at all.
                Thread.sleep((delay < 0) ? 5 : delay);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Bounces back and forth: with 3 frames, starting at (0, 3), it visits frames 1, 2, 1, 0, 1, 2
     * and so on, always leaving nextFrame one above currentFrame.
     */
    private synchronized void stepAnimation() {
        // A single frame has no other to step to; the span stays (0, 1).
        if (view.molecule.frameCount < 2)
            return;
        // Reaching the last frame reverses the direction; reaching frame 0 sets it forward again.
        if (nextFrame == view.molecule.frameCount)
            frameStep = -1;
        if (currentFrame == 0)
            frameStep = 1;
        currentFrame += frameStep;
        nextFrame = currentFrame + 1;
        // Synchronized with spinStep, so both change state and request a repaint one at a time on
        // this object.
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    /**
     * Composes one X then one Y rotation by the spin angles onto the accumulated orientation, once
     * per loop iteration.
     */
    private synchronized void spinStep() {
        delta.setIdentity();
        delta.rotateX(spinX);
        delta.rotateY(spinY);
        orientation.multiply(delta);
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    public void destroy() {
        // Unregisters the listeners and the MetaContext entry before stop ends the loader.
        removeMouseListener(this);
        removeMouseMotionListener(this);
        if (interapplet != null)
            MetaContext.remove(interapplet);
        stop();
    }

    public void stop() {
        // Stopping the applet ends the loader and clears the loaded model, so a later start
        // reloads from dataPath.
        shutdown();
    }

    /**
     * Selecting ITEM_ANIMATION stops animation, leaves pick mode and unchecks the measurement
     * tools. The rest is reset only if a loader thread was running; dataPath and the display
     * settings are kept.
     */
    private void shutdown() {
        selectMenuItem(ITEM_ANIMATION);
        if (thread != null) {
            // Clearing thread makes run's loop and its staleness checks end the running loader.
            thread = null;
            errorMessage = null;
            inlineData = null;
            selection = null;
            view = null;
            pickCount = 0;
            nextFrame = 0;
            currentFrame = 0;
            startFrame = 0;
            frameStep = 0;
        }
    }

    private void startThread() {
        // Does nothing when no model path is set or a loader is already running.
        if (dataPath != null && thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void start() {
        startThread();
    }

    public void init() {
        System.out.println(VERSION);
        System.out.println(COPYRIGHT);
        System.out.println(WEB_URL);
        // Width and height are taken from the applet's current size before setup derives its scale
        // factors from them.
        width = getSize().width;
        height = getSize().height;
        interapplet = getParameter("interapplet");
        // Registration lets other applets find this one under the given key.
        if (interapplet != null)
            MetaContext.register(interapplet, this);
        inlineData = getParameter("inline");
        setup();
    }

    /**
     * Alternative entry point for use outside an applet page: the caller supplies the inline
     * parameter string and the size.
     */
    public void initasBean(String data, int w, int h) {
        inlineData = data;
        width = w;
        height = h;
        setup();
    }

    private void setup() {
        // Integer halving, e.g. a width of 301 gives a centre at 150.
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        // Float division, so a zero width gives an infinite factor rather than an exception.
        degPerWidth = 360.0f / width;
        degPerHeight = 360.0f / height;
        setSize(width, height);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        // Menus must exist before parameters are applied, because the apply methods read and set
        // checkItems.
        buildMenus();
        // Needs width and height, which must already be set.
        createOffscreen();
        if (inlineData != null)
            parseParams(inlineData);
        else
            for (int i = 0; i < PARAM_NAMES.length; i++)
                applyParam(i, getParameter(PARAM_NAMES[i]));
    }

    public void update(Graphics g) {
        if (view != null) {
            // Rebuilt on every draw: centre the molecule at the origin, apply the accumulated
            // orientation, scale with y negated because screen y grows downward, then move to the
            // applet centre.
            view.transform.setIdentity();
            view.transform.translate( -view.centerX, -view.centerY, -view.centerZ);
            view.transform.multiply(orientation);
            view.transform.scale(zoom, -zoom, zoom);
            view.transform.translate(halfWidth, halfHeight, 0.0f);
            // Reset on every draw because the transform was just rebuilt.
            view.layoutDone = false;
            if (offscreenGraphics != null) {
                offscreenGraphics.setColor(background);
                // The background colour fills first, and the image, if any, is stretched over the
                // full applet area.
                offscreenGraphics.fillRect(0, 0, width, height);
                if (bgImage != null)
                    offscreenGraphics.drawImage(bgImage, 0, 0, width, height, this);
                // The view draws the frames from the first atom of currentFrame up to the first
                // atom of nextFrame.
                view.paint(offscreenGraphics, zoom,
                    view.molecule.frameStarts[currentFrame],
                    view.molecule.frameStarts[nextFrame]);
                float distance, angle, dihedral;

                // Picked atoms are stored per frame, so the offset of currentFrame is added to
                // reach the atom drawn; labels show the 1-based number.
                if (pickMode && pickCount > 0) {
                    offscreenGraphics.setColor(Color.green);
                    int a = pickedAtoms[1];
                    int atom = view.molecule.frameStarts[currentFrame] + a;
                    offscreenGraphics.drawString(new StringBuffer(view.molecule.atomNames[atom])
                        .append("-").append(a + 1).toString(), view.screenX[atom], view.screenY[atom]);
                    if (pickCount > 1) {
                        int b = pickedAtoms[2];
                        int atom2 = view.molecule.frameStarts[currentFrame] + b;
                        offscreenGraphics.drawString(new StringBuffer(view.molecule.atomNames[atom2])
                            .append("-").append(b + 1).toString(), view.screenX[atom2], view.screenY[atom2]);
                        offscreenGraphics.drawLine(view.screenX[atom], view.screenY[atom],
                            view.screenX[atom2], view.screenY[atom2]);
                        // With Distance checked the readout stops at two atoms; otherwise the
                        // chain goes on to Angle and then Torsion.
                        if (checkItems[ITEM_DISTANCE].getState()) {
                            distance = view.distance(atom, atom2);
                            offscreenGraphics.drawString(new StringBuffer(ITEM_NAMES[ITEM_DISTANCE])
                                .append(view.molecule.atomNames[atom]).append(a + 1)
                                .append("-").append(view.molecule.atomNames[atom2]).append(b + 1)
                                .append("=").append(distance).append("\u00C5").toString(),
                                5, height - 5);
                        } else if (pickCount > 2) {
                            int c = pickedAtoms[3];
                            int atom3 = view.molecule.frameStarts[currentFrame] + c;
                            offscreenGraphics.drawString(new StringBuffer(view.molecule.atomNames[atom3])
                                .append("-").append(c + 1).toString(), view.screenX[atom3],
                                view.screenY[atom3]);
                            offscreenGraphics.drawLine(view.screenX[atom2], view.screenY[atom2],
                                view.screenX[atom3], view.screenY[atom3]);
                            if (checkItems[ITEM_ANGLE].getState()) {
                                angle = view.bondAngle(atom, atom2, atom3);
                                offscreenGraphics.drawString(
                                    new StringBuffer(ITEM_NAMES[ITEM_ANGLE])
                                    .append(view.molecule.atomNames[atom]).append(a + 1).append(",")
                                    .append(view.molecule.atomNames[atom2]).append(b + 1).append(",")
                                    .append(view.molecule.atomNames[atom3]).append(c + 1).append(" = ")
                                    .append(angle).append("\u00B0").toString(), 5, height - 5);
                            } else if (pickCount > 3) {
                                int d = pickedAtoms[4];
                                int atom4 = view.molecule.frameStarts[currentFrame] + d;
                                offscreenGraphics.drawString(new StringBuffer(view.molecule.atomNames[atom4])
                                    .append("-").append(d + 1).toString(), view.screenX[atom4],
                                    view.screenY[atom4]);
                                offscreenGraphics.drawLine(view.screenX[atom3], view.screenY[atom3],
                                    view.screenX[atom4], view.screenY[atom4]);
                                if (checkItems[ITEM_TORSION].getState()) {
                                    dihedral = view.dihedral(atom, atom2, atom3, atom4);
                                    offscreenGraphics.drawString(
                                        new StringBuffer(ITEM_NAMES[ITEM_TORSION])
                                        .append(view.molecule.atomNames[atom]).append(a + 1).append(",")
                                        .append(view.molecule.atomNames[atom2]).append(b + 1).append(",")
                                        .append(view.molecule.atomNames[atom3]).append(c + 1).append(",")
                                        .append(view.molecule.atomNames[atom4]).append(d + 1).append(") = ")
                                        .append(dihedral).append("\u00B0").toString(), 5, height - 5);
                                }
                            }
                        }
                    }
                }
                // The whole frame is composed offscreen first and copied in one step, so no
                // partial drawing shows.
                g.drawImage(offscreen, 0, 0, this);
                // Re-armed only after a complete draw, so handlers may request the next repaint.
                needsRepaint = true;
            }
        } else if (errorMessage != null) {
            // Without a view the error text is drawn directly on screen at fixed positions.
            g.setFont(font);
            g.drawString("Error in model:", 3, 120);
            g.drawString(errorMessage, 3, 135);
        }
    }

    public void paint(Graphics g) {
        // Shows the splash and loading text until a view exists; after that, update redraws
        // everything from the offscreen image.
        if (view == null) {
            g.setFont(font);
            g.drawString(VERSION, 5, 20);
            g.drawLine(5, 26, 120, 26);
            g.drawString(COPYRIGHT, 5, 50);
            g.drawString(WEB_URL, 5, 64);
            g.drawString("Loading Data...", 5, 100);
        } else
            repaint();
    }

    private void createOffscreen() {
        // Sized once from width and height; later size changes do not resize it.
        offscreen = createImage(width, height);
        offscreenGraphics = offscreen.getGraphics();
        offscreenGraphics.setFont(font);
    }

    /**
     * Expects "name=value;name=value". Each name is matched as a substring of PARAM_NAMES, and the
     * value runs up to the next "=". An item with no value throws and ends parsing of the
     * remaining items.
     */
    private void parseParams(String params) {
        try {
            StringTokenizer items = new StringTokenizer(params, ";");
            String item;
            StringTokenizer itemPart;
            String itemName;
            String itemValue;
            int i;
            while (items.hasMoreTokens()) {
                item = items.nextToken();
                itemPart = new StringTokenizer(item, "=");
                itemName = itemPart.nextToken();
                for (i = 0; i < PARAM_NAMES.length; i++) {
                    // The first matching index wins, e.g. "col=cpk" reaches PARAM_COLOR; a name
                    // matching nothing is skipped.
                    if (PARAM_NAMES[i].indexOf(itemName.toLowerCase()) != -1) {
                        itemValue = itemPart.nextToken();
                        applyParam(i, itemValue);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void applyParam(int paramIndex, String paramValue) {
        // "rotation" and "spin" both go to applySpin; an absent "spin" keeps what "rotation" set.
        switch (paramIndex) {
        case PARAM_MODEL:
            // Only stored; the loader reads it when startThread next runs.
            dataPath = paramValue;
            break;
        case PARAM_FORMAT:
            applyFormat(paramValue);
            break;
        case PARAM_DISPLAY:
            applyRenderStyle(paramValue);
            break;
        case PARAM_OPTIONS:
            applyOptions(paramValue);
            break;
        case PARAM_COLOR:
            applyColorScheme(paramValue);
            break;
        case PARAM_SELECT:
            applySelection(paramValue);
            break;
        case PARAM_SCALE:
            applyScale(paramValue);
            break;
        case PARAM_BACK:
            applyBackground(paramValue);
            break;
        case PARAM_LIGHT:
            applyLight(paramValue);
            break;
        case PARAM_ANIMATION:
            applyAnimation(paramValue);
            break;
        case PARAM_ROTATION:
            applySpin(paramValue);
            break;
        case PARAM_SPIN:
            if (paramValue != null)
                applySpin(paramValue);
            break;
        default:
            break;
        }
    }

    public void setMouse(String mouse) {
        // This and the following public setters route straight into the parameter handlers so a
        // page or another applet can change the view at runtime.
        applyMouseMode(mouse);
    }

    public void setSelect(String selection) {
        applySelection(selection);
    }

    public void setAnimation(String animation) {
        applyAnimation(animation);
    }

    public void setSpin(String spin) {
        applySpin(spin);
    }

    public void setOption(String option) {
        applyOptions(option);
    }

    public void setColor(String colorScheme) {
        applyColorScheme(colorScheme);
    }

    public void setDisplay(String renderStyle) {
        applyRenderStyle(renderStyle);
    }

    public void setModel(String model) {
        try {
            // shutdown clears the old model and thread first, so start launches a fresh loader;
            // values not named in the new string keep their previous settings.
            shutdown();
            parseParams(model);
            start();
        } catch (Exception ex) {
            System.out.println("error while parsing new model");
        }
    }

    private void applyLight(String lightingParam) {
        int a, x, y;
        // 8, 8 is the default direction when none is given or it cannot be parsed.
        x = y = 8;
        try {
            StringTokenizer lightParts = new StringTokenizer(lightingParam, ",");
            a = Integer.valueOf(lightParts.nextToken()).intValue();
            // Intensity is clamped to 0-255 and each direction component to -16..16, e.g. 300
            // becomes 255.
            a = a > 255 ? 255 : a < 0 ? 0 : a;
            try {
                x = Integer.valueOf(lightParts.nextToken()).intValue();
                y = Integer.valueOf(lightParts.nextToken()).intValue();
                x = x < -16 ? -16 : x > 16 ? 16 : x;
                y = y < -16 ? -16 : y > 16 ? 16 : y;
            } catch (Exception ex) {
                x = y = 8;
            }
            // Intensity goes in bits 16-23, and x and y as signed bytes in bits 8-15 and 0-7, e.g.
            // "200,8,-8" gives 0xFFC808F8.
            lightColor = 0xff000000 | (a << 16) | ((x & 0xff) << 8) | (y & 0xff);
        } catch (Exception ex) {
            // A missing or non-numeric intensity falls back to this fixed packed value.
            lightColor = -16775160;
        }
    }

    private void applyBackground(String backgroundParam) {
        try {
            // Reset first, so any failure below leaves a black background with no image.
            background = Color.black;
            bgImage = null;
            if (backgroundParam.startsWith("#")) {
                // Needs at least six hex digits after "#"; a shorter value throws, is swallowed
                // and leaves black.
                background = new Color(Integer.valueOf(backgroundParam.substring(1, 7), 16).intValue());
            } else {
                // Only .jpeg, .jpg and .gif paths are loaded as images; any other value keeps
                // black.
                if (backgroundParam.toLowerCase().endsWith(".jpeg") ||
                    backgroundParam.toLowerCase().endsWith(".jpg") ||
                    backgroundParam.toLowerCase().endsWith(".gif")) {
                    try {
                        bgImage = getImage(getDocumentBase(), backgroundParam);
                        tracker = new MediaTracker(this);
                        tracker.addImage(bgImage, 0);
                        try {
                            getAppletContext().showStatus("Loading background image...");
                            // Blocks the calling thread until the image is loaded, so setup waits
                            // for it.
                            tracker.waitForID(0);
                        } catch (InterruptedException ex) {
                        }
                    } catch (Exception ex) {
                        bgImage = null;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void applyMouseMode(String mouseParam) {
        try {
            // Matches when the given text occurs inside a mode name, so "zoom" gives mode 1, "xy"
            // gives mode 3 and "rotate" gives mode 0 because "Rotate" comes first.
            for (int i = ACTION_ROTATE; i <= ACTION_ROTATE_XY; i++) {
                if (ACTION_NAMES[i].toLowerCase().indexOf(mouseParam.toLowerCase()) != -1) {
                    mouseMode = i - ACTION_ROTATE;
                    break;
                }
            }
        } catch (Exception ex) {
            // Reached on null input; text that matches no mode leaves mouseMode as it was.
            mouseMode = 0;
        }
        setCursor(Cursor.getPredefinedCursor(CURSOR_TYPES[mouseMode]));
    }

    private void applySelection(String selectionParam) {
        try {
            // Expects "tool serials", e.g. "angle 5,7,9"; input without a space throws here and is
            // ignored.
            String serials = selectionParam.substring(selectionParam.indexOf(' '),
                selectionParam.length()).trim();
            StringTokenizer tokens = new StringTokenizer(serials, ",");
            if (selectionParam.toLowerCase().indexOf(ITEM_NAMES[ITEM_HIGHLIGHT].toLowerCase()) == -1) {
                // Tool names are looked up inside the text; selectMenuItem enters pick mode and
                // unchecks the other tools.
                for (int i = ITEM_IDENTITY; i <= ITEM_TORSION; i++) {
                    if (selectionParam.toLowerCase().indexOf(ITEM_NAMES[i].toLowerCase()) != -1) {
                        checkItems[i].setState(true);
                        selectMenuItem(i);
                        try {
                            // Reads one serial for Identity up to four for Torsion and stores them
                            // 0-based, e.g. "angle 5,7,9" gives slots 1-3 = 4, 6, 8 and pickCount
                            // 3; too few serials reset pickCount to 0.
                            for (int j = 1; j <= i - ITEM_IDENTITY + 1; j++)
                                pickedAtoms[j] = Integer.valueOf(tokens.nextToken()).intValue() - 1;
                            pickCount = i - ITEM_IDENTITY + 1;
                        } catch (Exception ex) {
                            pickCount = 0;
                        }
                    }
                }
            } else {
                checkItems[ITEM_HIGHLIGHT].setState(true);
                // Kept for run, which passes it to a view created later; a view that already
                // exists is updated now.
                selection = serials;
                if (view != null)
                    view.parseSelection(selection);
            }
        } catch (Exception ex) {
        }
    }

    private void applyAnimation(String animationParam) {
        try {
            // Reset on every call, so "on" without a rate animates at 100 fps, i.e. 10 ms per
            // frame.
            frameRate = 100;
            StringTokenizer tokens = new StringTokenizer(animationParam, ",");
            if (animationParam.toLowerCase().startsWith("on")) {
                checkItems[ITEM_ANIMATION].setState(true);
                try {
                    // skip the on/off keyword
                    tokens.nextToken();
                    frameRate = Integer.valueOf(tokens.nextToken()).intValue();
                } catch (Exception ex) {
                }
            } else if (animationParam.toLowerCase().startsWith("off")) {
                checkItems[ITEM_ANIMATION].setState(false);
                try {
                    tokens.nextToken();
                    // "off,n" fixes the displayed frame n (1-based); "off" alone gives frame 1.
                    startFrame = Integer.valueOf(tokens.nextToken()).intValue();
                } catch (Exception ex) {
                    startFrame = 1;
                }
            }
            // Text starting with neither keyword keeps the checkbox state and only resets
            // frameRate.
            animating = checkItems[ITEM_ANIMATION].getState();
        } catch (Exception ex) {
            // Null input lands here, turning animation off and restoring the full frame range.
            checkItems[ITEM_ANIMATION].setState(false);
            animating = false;
            startFrame = 0;
        }
    }

    private void applySpin(String spinParam) {
        try {
            StringTokenizer tokens = new StringTokenizer(spinParam, ",");
            String axis = tokens.nextToken();
            if (spinParam.toLowerCase().startsWith("off")) {
                checkItems[ITEM_ROTATION].setState(false);
            } else {
                // 1.25 is the speed when none is given or it is not a number.
                float factor = 1.25f;
                checkItems[ITEM_ROTATION].setState(true);
                try {
                    factor = Float.valueOf(tokens.nextToken()).floatValue();
                } catch (Exception ex) {
                }
                // "y" puts the speed in spinX, "z" in both angles, and any other axis, such as
                // "x", in spinY.
                if (axis.toLowerCase().equals("y")) {
                    spinX = factor;
                    spinY = 0;
                } else if (axis.toLowerCase().equals("z")) {
                    spinX = factor;
                    spinY = factor;
                } else {
                    spinX = 0;
                    spinY = factor;
                }
            }
            // "off" unchecks Rotation but keeps the previous angles.
            spinning = checkItems[ITEM_ROTATION].getState();
        } catch (Exception ex) {
            checkItems[ITEM_ROTATION].setState(false);
            spinning = false;
            // A nonzero spinY here lets Rotation turned on later spin without first setting a
            // speed.
            spinY = 1;
            spinX = 0;
        }
    }

    private void applyScale(String scaleParam) {
        try {
            if (scaleParam != null)
                baseScale = Float.valueOf(scaleParam).floatValue();
            else
                baseScale = 1.0f;
        } catch (NumberFormatException ex) {
            // a scale that is no number keeps the fitted zoom, and the other parameters still apply
            baseScale = 1.0f;
        }
    }

    private void applyColorScheme(String colorParam) {
        try {
            // 0 marks "no built-in name matched" for the test below.
            colorValue = 0;
            for (int i = ITEM_CPK; i < ITEM_USER; i++) {
                // The given text is searched inside each scheme name from CPK to Structure, so
                // "temp" reaches ITEM_TEMPERATURE (11) and code 5 - 11 = -6.
                if (ITEM_NAMES[i].toLowerCase().indexOf(colorParam.toLowerCase()) != -1) {
                    // built-in schemes are stored as negative codes (CPK = -1, Residue = -2, ...)
                    colorScheme = 5 - i;
                    colorValue = 1;
                    break;
                }
            }
            if (colorValue == 0) {
                try {
                    // Otherwise a number is a user colour code, e.g. "12" gives scheme 12; a
                    // non-number gives -1, the CPK code.
                    colorValue = Integer.valueOf(colorParam).intValue();
                } catch (Exception ex) {
                    colorValue = -1;
                }
                colorScheme = colorValue;
            }
            if (view != null) {
                view.setColorScheme(colorScheme);
                repaint();
            }
        } catch (Exception ex) {
            // Null input ends here, which also selects CPK.
            colorValue = -1;
            colorScheme = -1;
        }
    }

    private void applyOptions(String optionParam) {
        // Both checkboxes are reset to on before the options are parsed, but displayFlags is not
        // reset.
        checkItems[ITEM_HYDROGENS].setState(true);
        checkItems[ITEM_HETERO].setState(true);
        try {
            StringTokenizer options = new StringTokenizer(optionParam, ",");
            StringTokenizer option;
            String key;
            String value;
            boolean enabled;
            while (options.hasMoreTokens()) {
                optionParam = options.nextToken();
                // Each option is "key on|off", e.g. "hydrogen off,labels on"; a key without a
                // value throws and resets displayFlags to 0.
                option = new StringTokenizer(optionParam, " ");
                key = option.nextToken();
                value = option.nextToken();
                enabled = value.equalsIgnoreCase("on");
                if (ITEM_NAMES[ITEM_HYDROGENS].toLowerCase().indexOf(key.toLowerCase()) != -1) {
                    checkItems[ITEM_HYDROGENS].setState(enabled);
                    // Hydrogens: "on" clears bit 0 and "off" sets it, keeping bit 1, e.g. flags 2
                    // with "off" become 3.
                    displayFlags = enabled ? (displayFlags > 1 ? 2 : 0) : (displayFlags > 1 ? 3 : 1);
                } else if (ITEM_NAMES[ITEM_HETERO].toLowerCase().indexOf(key.toLowerCase()) != -1) {
                    checkItems[ITEM_HETERO].setState(enabled);
                    // Hetero atoms: "on" clears bit 1 and "off" sets it, keeping bit 0.
                    displayFlags = enabled ? ((displayFlags == 1 || displayFlags == 3) ? 1 : 0) : ((displayFlags == 1 || displayFlags == 3) ? 3 : 2);
                } else if (ITEM_NAMES[ITEM_LABELS].toLowerCase().indexOf(key.toLowerCase()) != -1) {
                    checkItems[ITEM_LABELS].setState(enabled);
                } else if (ITEM_NAMES[ITEM_FASTMOVE].toLowerCase().indexOf(key.toLowerCase()) != -1) {
                    checkItems[ITEM_FASTMOVE].setState(enabled);
                }
            }
            if (view != null) {
                view.applyStyleAll(renderStyle, displayFlags);
                repaint();
            }
        } catch (Exception ex) {
            displayFlags = 0;
        }
    }

    private void applyRenderStyle(String styleParam) {
        try {
            // Exact case-insensitive match, e.g. "ball-stick" gives 6 - 3 = 3; an unknown name
            // leaves 0, wireframe.
            renderStyle = 0;
            for (int i = ACTION_WIREFRAME; i <= ACTION_BACKBONE; i++) {
                if (styleParam.equalsIgnoreCase(ACTION_NAMES[i])) {
                    renderStyle = i - ACTION_WIREFRAME;
                    break;
                }
            }
            if (view != null) {
                view.applyStyleAll(renderStyle, displayFlags);
                repaint();
            }
        } catch (Exception ex) {
            renderStyle = 0;
        }
    }

    private void applyFormat(String formatParam) {
        // A null format falls back to MOL without reading dataPath; otherwise dataPath must
        // already be set.
        if (formatParam == null) {
            formatType = 0;
            return;
        }
        // An explicit format or the file extension decides, and the PDB test comes before XYZ.
        if (formatParam.toLowerCase().equals("x-pdb") || dataPath.toLowerCase().endsWith(".pdb")
            || dataPath.endsWith(".ent"))
            formatType = 2;
        else if (formatParam.toLowerCase().equals("x-xyz") || dataPath.toLowerCase().endsWith(".xyz")) {
            formatType = 1;
        } else {
            formatType = 0;
        }
    }

    public void mouseDragged(MouseEvent ev) {
        int x = ev.getX();
        int y = ev.getY();
        // Fast move swaps to a lighter style once per drag; mouseReleased restores it.
        if (checkItems[ITEM_FASTMOVE].getState() && !fastMoving) {
            view.pushStyle();
            fastMoving = true;
        }
        float fx, fy;
        // The mouse mode takes precedence over the modifier keys; otherwise Shift zooms, Ctrl
        // translates and Alt rotates about Z.
        if (mouseMode == 1 || ev.isShiftDown()) {
            // Integer halves: dragging up 10 px adds 5, dragging down 10 px subtracts 5 only while
            // zoom exceeds 5, otherwise zoom stays.
            zoom = (lastY > y) ? zoom + (lastY - y) / 2 : zoom > (y - lastY) / 2 ? zoom - (y - lastY) / 2 : zoom;
        } else if (mouseMode == 2 || ev.isControlDown()) {
            delta.setIdentity();
            // Half the pixel delta with y inverted; integer division means a 1 px move translates
            // by 0.
            delta.translate((x - lastX) / 2, (lastY - y) / 2, 0.0f);
            orientation.multiply(delta);
        } else if (mouseMode == 3 || ev.isAltDown()) {
            delta.setIdentity();
            // Both axes feed one Z angle, e.g. with degPerWidth 0.9, a 10 px move to the right
            // gives 9.
            fx = (y - lastY) * degPerHeight + (x - lastX) * degPerWidth;
            delta.rotateZ(fx);
            orientation.multiply(delta);
        } else {
            delta.setIdentity();
            // Vertical motion turns about X and horizontal motion about Y, scaled so a full-extent
            // drag is 360.
            fy = (lastY - y) * degPerHeight;
            fx = (x - lastX) * degPerWidth;
            delta.rotateX(fy);
            delta.rotateY(fx);
            orientation.multiply(delta);
        }
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
        // Shifting last into prev keeps the previous sample for the flick speed computed on
        // release.
        prevX = lastX;
        prevY = lastY;
        lastX = x;
        lastY = y;
        ev.consume();
    }

    public void mouseClicked(MouseEvent ev) {
        int x = ev.getX();
        int y = ev.getY();
        // Which event carries the popup trigger differs between platforms, so click, press and
        // release each check it.
        if (ev.isPopupTrigger())
            popup.show(this, x, y);
        ev.consume();
    }

    public void mouseReleased(MouseEvent ev) {
        int x = ev.getX();
        int y = ev.getY();
        if (ev.isPopupTrigger()) {
            popup.show(this, x, y);
        } else {
            if (spinning) {
                // While spinning, the final drag step becomes the new speed: (x - prevX) >> 3,
                // e.g. 40 px gives 5 * degPerWidth; the shift rounds down, so -4 px gives -1.
                spinY = (x - prevX == 0) ? 0 : (x - prevX >> 3) * degPerWidth;
                spinX = (y - prevY == 0) ? 0 : (prevY - y >> 3) * degPerHeight;
            }
            if (checkItems[ITEM_FASTMOVE].getState()) {
                // Restores the style pushed at the start of the drag.
                if (fastMoving) {
                    view.resetStyle();
                    fastMoving = false;
                }
                if (needsRepaint) {
                    needsRepaint = false;
                    repaint();
                }
            }
        }
        ev.consume();
    }

    public void mousePressed(MouseEvent ev) {
        int x = ev.getX();
        int y = ev.getY();
        if (ev.isPopupTrigger()) {
            popup.show(this, x, y);
        } else {
            // a press gives the viewer the keyboard focus that keyTyped needs
            requestFocus();
            lastX = x;
            lastY = y;
            // A press while spinning zeroes both angles, so spinning keeps running with no motion
            // until a release sets new angles.
            if (spinning) {
                spinX = spinY = 0;
            } else if (pickMode) {
                // Returns -1 on a miss; the atom is searched within the current frame span and
                // render style.
                int atom = view.findAtomAt(x, y, currentFrame, nextFrame, renderStyle);
                if (atom != -1) {
                    if (checkItems[ITEM_IDENTITY].getState()) {
                        // Identity labels the clicked atom instead of collecting picks.
                        view.setLabelMode(2, atom);
                    } else {
                        // When the span is a single frame, the pick is stored via the atom's
                        // serial (made 0-based); otherwise the found index is used as it is.
                        int i = (nextFrame - currentFrame == 1) ?
                        view.molecule.serial[atom] - 1 : atom;
                        if (checkItems[ITEM_DISTANCE].getState()) {
                            // Clicks cycle: Distance alternates slot 1 and slot 2, Angle fills
                            // slots 1-3, Torsion slots 1-4, and the next click starts again at
                            // slot 1.
                            if (pickCount == 1) {
                                pickedAtoms[2] = i;
                                pickCount = 2;
                            } else {
                                pickedAtoms[1] = i;
                                pickCount = 1;
                            }
                        } else if (checkItems[ITEM_ANGLE].getState()) {
                            if (pickCount == 1) {
                                pickedAtoms[2] = i;
                                pickCount = 2;
                            } else if (pickCount == 2) {
                                pickedAtoms[3] = i;
                                pickCount = 3;
                            } else {
                                pickedAtoms[1] = i;
                                pickCount = 1;
                            }
                        } else if (checkItems[ITEM_TORSION].getState()) {
                            if (pickCount == 1) {
                                pickedAtoms[2] = i;
                                pickCount = 2;
                            } else if (pickCount == 2) {
                                pickedAtoms[3] = i;
                                pickCount = 3;
                            } else if (pickCount == 3) {
                                pickedAtoms[4] = i;
                                pickCount = 4;
                            } else {
                                pickedAtoms[1] = i;
                                pickCount = 1;
                            }
                        }
                    }
                }
            }
            if (needsRepaint) {
                needsRepaint = false;
                repaint();
            }
        }
        ev.consume();
    }

    public void mouseMoved(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseEntered(MouseEvent ev) {
    }

    private void selectMenuItem(int n) {
        // Any tool change discards earlier picks.
        pickCount = 0;
        // Items above ITEM_USER are the measurement tools and Highlight; passing ITEM_ANIMATION,
        // as shutdown does, leaves pick mode.
        pickMode = n > ITEM_USER;
        // Entering pick mode stops animation and spin, so the picked atoms stay in one frame and
        // orientation.
        if ((pickMode || n == ITEM_ANIMATION) && checkItems[ITEM_ANIMATION].getState()) {
            checkItems[ITEM_ANIMATION].setState(false);
            animating = false;
        }
        if ((pickMode || n == ITEM_ROTATION) && checkItems[ITEM_ROTATION].getState()) {
            checkItems[ITEM_ROTATION].setState(false);
            spinning = false;
        }
        // Unchecks every measurement tool except n, so at most one of Identity..Torsion stays
        // checked; Highlight is left as it is.
        for (int i = ITEM_IDENTITY; i < ITEM_HIGHLIGHT; i++) {
            if (checkItems[i].getState()) {
                if (n != i) {
                    checkItems[i].setState(false);
                }
            }
        }
    }

    public void itemStateChanged(ItemEvent ev) {
        Object source = ev.getSource();
        int i = 0;
        // Finds the source by identity; a source that is no checkbox leaves i at checkItems.length
        // and matches no case.
        while (i < checkItems.length) {
            if (source == checkItems[i]) {
                break;
            }
            i++;
        }
        switch (i) {
        case ITEM_ANIMATION:
            animating = checkItems[ITEM_ANIMATION].getState();
            break;
        case ITEM_ROTATION:
            spinning = checkItems[ITEM_ROTATION].getState();
            // Turning spin on with both angles zero gives a default speed about Y.
            if (spinX == 0 && spinY == 0) {
                spinY = 1;
            }
            break;
        case ITEM_HYDROGENS:
            // Flips bit 0 and keeps bit 1: 0↔1, 2↔3.
            displayFlags ^= 1;
            view.applyStyleAll(renderStyle, displayFlags);
            break;
        case ITEM_HETERO:
            // Flips bit 1 and keeps bit 0: 0 and 2 swap, as do 1 and 3.
            displayFlags = (displayFlags == 0) ? 2 : displayFlags == 1 ? 3 : displayFlags == 3 ? 1 : 0;
            view.applyStyleAll(renderStyle, displayFlags);
            break;
        case ITEM_LABELS:
            // Label mode 1 shows labels on every atom and 0 clears them.
            view.setLabelModeRange(checkItems[ITEM_LABELS].getState() ? 1 : 0, 0, view.molecule.atomCount);
            break;
        case ITEM_FASTMOVE:
            // The radii choice depends on fast move and on whether the scheme is CPK (-1).
            view.resetRadii(checkItems[ITEM_FASTMOVE].getState() && colorScheme != -1);
            break;
        case ITEM_CPK:
        case ITEM_RESIDUE:
        case ITEM_SHAPELY:
        case ITEM_GROUP:
        case ITEM_CHAIN:
        case ITEM_TEMPERATURE:
        case ITEM_STRUCTURE:
            // 5 - colorScheme maps a built-in code back to its checkbox, e.g. -1 gives ITEM_CPK
            // (6); a user colour (0-31) belongs to the User checkbox.
            checkItems[colorScheme < 0 ? 5 - colorScheme : ITEM_USER].setState(false);
            if (checkItems[ITEM_FASTMOVE].getState()) {
                // With fast move on, radii are reset when leaving CPK or when choosing it, passing
                // whether the new scheme is CPK.
                if (colorScheme == -1 || i == ITEM_CPK) {
                    view.resetRadii(i == ITEM_CPK);
                }
            }
            // E.g. Chain (10) gives code -5, which the line above maps back to checkbox 10.
            colorScheme = 5 - i;
            view.setColorScheme(colorScheme);
            break;
        case ITEM_USER:
            // User colouring uses the last numeric code stored by applyColorScheme.
            view.setColorScheme(colorValue);
            break;
        case ITEM_IDENTITY:
        case ITEM_DISTANCE:
        case ITEM_ANGLE:
        case ITEM_TORSION:
            selectMenuItem(i);
            break;
        case ITEM_HIGHLIGHT:
            // Turning Highlight off reapplies the colour scheme, which removes the highlight
            // colours.
            if (checkItems[ITEM_HIGHLIGHT].getState())
                view.parseSelection(selection);
            else {
                view.setColorScheme(colorScheme);
            }
        }
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        int i = 0;
        // Same identity search as itemStateChanged; an unmatched source gives menuItems.length and
        // no branch applies.
        while (i < menuItems.length) {
            if (source == menuItems[i]) {
                break;
            }
            i++;
        }
        if (i == ACTION_DATA) {
            // Shows the model as text produced by the reader that loaded it.
            InfoDialog.createInfos("Molecular Data", true, formatter.toText(view.molecule));
        } else if (i == ACTION_CLEAR) {
            // Style code 7 lies outside the 0-4 range that the display actions use.
            view.applyStyleAll(7, displayFlags);
        } else if (i == ACTION_RESET) {
            // Reset shows all frames, the fitted zoom without the baseScale factor, no rotation or
            // translation, and reapplies style and labels.
            currentFrame = 0;
            nextFrame = view.molecule.frameCount;
            zoom = view.zoom;
            orientation.setIdentity();
            view.applyStyleAll(renderStyle, displayFlags);
            view.setLabelModeRange(checkItems[ITEM_LABELS].getState() ? 1 : 0, 0, view.molecule.atomCount);
        } else if (i <= ACTION_BACKBONE) {
            renderStyle = i - ACTION_WIREFRAME;
            view.applyStyleAll(renderStyle, displayFlags);
        } else if (i == ACTION_LIGHTING) {
            if (background == Color.black) {
                background = Color.white;
                // The view gets the light's two direction bytes with a new high word, which
                // differs between the white and the black background.
                view.setBackground(0xffff0000 | (lightColor & 0xff00) | (lightColor & 0x00ff));
            } else {
                background = Color.black;
                view.setBackground(0xff000000 | (lightColor & 0xff00) | (lightColor & 0x00ff));
            }
        } else if (i <= ACTION_ROTATE_XY) {
            // Actions 9-12 go through the name lookup, so "Rotate XY" selects mode 3 because only
            // that name contains the whole text.
            setMouse(ACTION_NAMES[i]);
        } else if (i == ACTION_ABOUT) {
            InfoDialog.createInfos(ACTION_NAMES[i], false, aboutText());
        } else if (i == ACTION_QUICK_HELP) {
            openUrl("Chemis3DQuickHelp.htm");
        } else if (i == ACTION_HELP_ONLINE) {
            openUrl(WEB_URL);
        }
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    public void keyReleased(KeyEvent ev) {
    }

    public void keyPressed(KeyEvent ev) {
    }

    public void keyTyped(KeyEvent ev) {
        // Only uppercase letters are bound; lowercase keys do nothing.
        char keyChar = ev.getKeyChar();
        if (keyChar == 'R') {
            setMouse(ACTION_NAMES[ACTION_ROTATE]);
        } else if (keyChar == 'Z') {
            setMouse(ACTION_NAMES[ACTION_ZOOM]);
        } else if (keyChar == 'T') {
            setMouse(ACTION_NAMES[ACTION_TRANSLATE]);
        } else if (keyChar == 'X') {
            setMouse(ACTION_NAMES[ACTION_ROTATE_XY]);
        } else if (keyChar == 'M') {
            popup.show(this, width >> 1, height >> 1);
        } else if (keyChar == 'B') {
            // B ball (1), K ball-stick (3), S stick (2), W wireframe (0).
            renderStyle = 1;
            view.applyStyleAll(renderStyle, displayFlags);
        } else if (keyChar == 'K') {
            renderStyle = 3;
            view.applyStyleAll(renderStyle, displayFlags);
        } else if (keyChar == 'S') {
            renderStyle = 2;
            view.applyStyleAll(renderStyle, displayFlags);
        } else if (keyChar == 'W') {
            renderStyle = 0;
            view.applyStyleAll(renderStyle, displayFlags);
        } else if (keyChar == 'H') {
            // setState on a menu checkbox fires no ItemEvent, so the key handlers also update the
            // state that itemStateChanged would set.
            checkItems[ITEM_HYDROGENS].setState(!checkItems[ITEM_HYDROGENS].getState());
            displayFlags ^= 1;
            view.applyStyleAll(renderStyle, displayFlags);
        } else if (keyChar == 'A') {
            checkItems[ITEM_CPK].setState(!checkItems[ITEM_CPK].getState());
            colorScheme = -1;
            view.setColorScheme(colorScheme);
        } else if (keyChar == 'C') {
            checkItems[ITEM_CHAIN].setState(!checkItems[ITEM_CHAIN].getState());
            // Chain's scheme code, 5 - 10 = -5.
            colorScheme = 5 - ITEM_CHAIN;
            view.setColorScheme(colorScheme);
        } else if (keyChar == 'I') {
            checkItems[ITEM_ROTATION].setState(!checkItems[ITEM_ROTATION].getState());
            spinning = checkItems[ITEM_ROTATION].getState();
            if (spinX == 0 && spinY == 0)
                spinY = 1;
        } else if (keyChar == 'J') {
            checkItems[ITEM_ANIMATION].setState(!checkItems[ITEM_ANIMATION].getState());
            animating = checkItems[ITEM_ANIMATION].getState();
        } else if (keyChar == 'O') {
            // O repeats the Reset action.
            currentFrame = 0;
            nextFrame = view.molecule.frameCount;
            zoom = view.zoom;
            orientation.setIdentity();
            view.applyStyleAll(renderStyle, displayFlags);
            view.setLabelModeRange(checkItems[ITEM_LABELS].getState() ? 1 : 0, 0, view.molecule.atomCount);
        } else if (keyChar == 'L') {
            checkItems[ITEM_LABELS].setState(!checkItems[ITEM_LABELS].getState());
            view.setLabelModeRange(checkItems[ITEM_LABELS].getState() ? 1 : 0, 0, view.molecule.atomCount);
        } else if (keyChar == 'G') {
            checkItems[ITEM_HIGHLIGHT].setState(!checkItems[ITEM_HIGHLIGHT].getState());
            if (checkItems[ITEM_HIGHLIGHT].getState()) {
                view.parseSelection(selection);
            } else {
                view.setColorScheme(colorScheme);
            }
        } else if (keyChar == '3') {
            InfoDialog.createInfos(ACTION_NAMES[ACTION_ABOUT], false, aboutText());
        } else if (keyChar == 'D') {
            InfoDialog.createInfos("Molecular Data", true, formatter.toText(view.molecule));
        } else if (keyChar == 'Q') {
            openUrl("Chemis3DQuickHelp.htm");
        } else if (keyChar == '?') {
            openUrl(WEB_URL);
        }
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
        }
    }

    /**
     * Walks TOP_MENU and MENU_LAYOUT with one shared index i, so both arrays must keep the same
     * length and order. A {SEPARATOR} row in MENU_LAYOUT is only a placeholder for a top-level
     * separator. Items are appended to menuItems and checkItems in the order they are met.
     * actionPerformed and itemStateChanged treat the array position as the ACTION_ or ITEM_
     * constant, so the layout must list actions 0 to 15 and items 0 to 18 each in ascending order.
     */
    private void buildMenus() {
        int item;
        int m = 0;
        int mi = 0;
        int ci = 0;
        popup = new PopupMenu();
        for (int i = 0; i < TOP_MENU.length; i++) {
            if (TOP_MENU[i] == SEPARATOR) {
                // Top-level SEPARATOR rows add their separator directly; their MENU_LAYOUT row is
                // never read.
                popup.addSeparator();
            } else {
                if (TOP_MENU[i] >= 100) {
                    // Submenus take titles and menus slots in TOP_MENU order, 100 to 700.
                    menus[m] = new Menu(MENU_TITLES[TOP_MENU[i] / 100 - 1]);
                    for (int j = 0; j < MENU_LAYOUT[i].length; j++) {
                        if (MENU_LAYOUT[i][j] == SEPARATOR) {
                            menus[m].addSeparator();
                        } else if (MENU_LAYOUT[i][j] + 1 > 0) {
                            menuItems[mi] = new MenuItem(ACTION_NAMES[MENU_LAYOUT[i][j]]);
                            menuItems[mi].addActionListener(this);
                            menus[m].add(menuItems[mi]);
                            mi++;
                        } else if (MENU_LAYOUT[i][j] - 1 < 0) {
                            item = -MENU_LAYOUT[i][j];
                            checkItems[ci] = new CheckboxMenuItem(ITEM_NAMES[item]);
                            checkItems[ci].addItemListener(this);
                            menus[m].add(checkItems[ci]);
                            ci++;
                        }
                    }
                    popup.add(menus[m]);
                    m++;
                } else {
                    // Testing "value - 1 < 0" lets 0 through: negating ITEM_ANIMATION (0) leaves
                    // 0, so the Animation row needs this to count as a checkbox.
                    if (TOP_MENU[i] - 1 < 0 && MENU_LAYOUT[i][0] - 1 < 0) {
                        item = -MENU_LAYOUT[i][0];
                        checkItems[ci] = new CheckboxMenuItem(ITEM_NAMES[item]);
                        checkItems[ci].addItemListener(this);
                        popup.add(checkItems[ci]);
                        ci++;
                    }
                }
            }
        }
        popup.addActionListener(this);
        // Attaching the popup to the applet lets show place it relative to this component.
        add(popup);
    }

    public Chemis3D() {
        // Array sizes come from the name tables; the seven submenu entries in TOP_MENU match the
        // seven titles.
        menus = new Menu[MENU_TITLES.length];
        menuItems = new MenuItem[ACTION_NAMES.length];
        checkItems = new CheckboxMenuItem[ITEM_NAMES.length];
    }
}

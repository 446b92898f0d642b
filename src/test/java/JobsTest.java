/*
 * Exercises each feature of Chemis3D end to end. Every test loads a model from the test resources
 * through AppletHost, then drives it with menu actions, checkbox toggles, keys, mouse drags and
 * the applet's public setters. It checks private fields of Chemis3D and MoleculeView read by
 * reflection, or text logged while painting. styles, colors and bonds turn view and molecule
 * arrays into comparable values, and ReadersTest reuses bonds. MetaContext and InfoDialog are
 * reached through static members.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.PopupMenu;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

/** One test for each job of the viewer, started the way its host starts it. */
public class JobsTest extends HostedTest {
    /**
     * One style code per atom, indexed by atom.
     */
    static int[] styles(MoleculeView v) throws Exception {
        return (int[]) AppletHost.field(v, "style");
    }

    static int[] colors(MoleculeView v) throws Exception {
        return (int[]) AppletHost.field(v, "colorIndex");
    }

    /**
     * Each bond becomes "a-b" in stored order, so 1-2 and 2-1 are different strings. Because
     * duplicates collapse in the set, a set size equal to bondCount shows that no pair was stored
     * twice.
     */
    static Set<String> bonds(Molecule m) {
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < m.bondCount; i++)
            set.add(m.bondAtomA[i] + "-" + m.bondAtomB[i]);
        return set;
    }

    @Test
    public void showsMolModelInWireframe() throws Exception {
        Molecule m = load("model", "ethanol.mol", "format", "x-mol").view().molecule;
        assertEquals("Ethanol", m.title);
        assertEquals(9, m.atomCount);
        assertEquals("O", m.atomNames[2]);
        assertTrue(bonds(m).contains("1-2"));
        assertEquals(8, m.bondCount);
        // new int[9] holds nine zeros, so every atom must have style 0.
        assertArrayEquals(new int[9], styles(host.view()));
    }

    @Test
    public void animatesXyzFramesBackAndForth() throws Exception {
        Molecule m = load("model", "water.xyz", "format", "x-xyz", "animation", "on,50").view().molecule;
        assertEquals(3, m.frameCount);
        // two O-H bonds in each of the first frames; the 1.5 Å hydrogen of the last is too far
        assertEquals(new HashSet<String>(Arrays.asList("0-1", "0-2", "3-4", "3-5", "6-8")),
            bonds(m));
        List<Integer> seen = new ArrayList<Integer>();
        // Samples up to 60 times, 5 ms apart, and records a frame only when it differs from the
        // last one recorded, stopping after five changes. The animation must have passed through
        // all three frames.
        for (int i = 0; i < 60 && seen.size() < 5; i++) {
            int frame = (Integer) host.get("currentFrame");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != frame)
                seen.add(frame);
            Thread.sleep(5);
        }
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(0, 1, 2)));
        // Typing J stops the animation, and setAnimation starts it again.
        host.type('J');
        assertFalse((Boolean) host.get("animating"));
        host.applet.setAnimation("on,25");
        assertTrue((Boolean) host.get("animating"));
        host.applet.setModel("animation=off,2");
        host.awaitLoad();
        assertEquals(1, host.get("currentFrame"));
        assertEquals(2, host.get("nextFrame"));
        // a model of one frame stays on it
        host.applet.setModel("model=ethanol.mol;format=x-mol;animation=on,50");
        host.awaitLoad();
        // Waiting 100 ms gives a running animation time to advance, so an unchanged frame shows
        // that none ran.
        Thread.sleep(100);
        assertEquals(0, host.get("currentFrame"));
        assertEquals(1, host.get("nextFrame"));
    }

    @Test
    public void showsPdbChainsHeteroAtomsAndMergedBonds() throws Exception {
        Molecule m = load("model", "peptide.pdb", "format", "x-pdb").view().molecule;
        assertEquals(3, m.frameCount);
        // The starts split 21 atoms into frames of 12, 8 and 1 atoms.
        assertArrayEquals(new int[] {0, 12, 20, 21}, m.frameStarts);
        assertTrue(m.hetero[20]);
        assertFalse(m.hetero[19]);
        assertEquals(3, m.secondaryCount);
        // 18 bonds by distance, then the three CONECT bonds the distance pass misses
        Set<String> bonds = bonds(m);
        assertEquals(21, m.bondCount);
        assertEquals(21, bonds.size());
        assertTrue(bonds.containsAll(Arrays.asList("0-1", "1-2", "2-3", "2-4", "0-4", "0-8",
            "19-20", "17-18", "18-19")));
        // No bond joins an atom to itself, and every bond is single.
        for (int i = 0; i < m.bondCount; i++) {
            assertTrue(m.bondAtomA[i] != m.bondAtomB[i]);
            assertEquals(1, m.bondOrders[i]);
        }
    }

    @Test
    public void readsGzipAndZipModels() throws Exception {
        Molecule gz = load("model", "ethanol.mol.gz", "format", "x-mol").view().molecule;
        assertEquals(9, gz.atomCount);
        assertEquals(8, gz.bondCount);
        // Only the name is given, with no format, for the zip archive.
        host.applet.setModel("model=ethanol.zip");
        host.awaitLoad();
        Molecule zip = host.view().molecule;
        // The second load builds a new Molecule rather than refilling the first one.
        assertTrue(zip != gz);
        assertEquals(9, zip.atomCount);
        assertEquals(2.03f, zip.atomX[2], 0f);
    }

    @Test
    public void takesSettingsInOneString() throws Exception {
        // The inline string's display=stick wins over the separate display=ball parameter, giving
        // style 2.
        load("inline", "model=ethanol.mol;format=x-mol;display=stick", "display", "ball");
        assertEquals(2, styles(host.view())[0]);
        // Closing here lets embed create a fresh host; the @After method then closes that one.
        host.close();
        // an embedding program sizes the viewer and hands the settings to initasBean
        embed("model=water.xyz;format=x-xyz;display=ball", 300, 200);
        assertEquals(3, host.view().molecule.frameCount);
        assertEquals(1, styles(host.view())[0]);
        // The width field takes the size handed to initasBean.
        assertEquals(300, host.get("width"));
    }

    @Test
    public void switchesDisplayStyles() throws Exception {
        MoleculeView v = load("model", "peptide.pdb", "format", "x-pdb", "display", "backbone").view();
        // the CA atoms trace the chain, the rest is hidden
        assertEquals(7, styles(v)[0]);
        assertEquals(4, styles(v)[1]);
        // The BALL menu action, then the K, S and W keys, restyle every atom; atom 5 is sampled
        // after each.
        host.action(BALL);
        assertEquals(1, styles(v)[0]);
        host.type('K');
        assertEquals(3, styles(v)[5]);
        host.type('S');
        assertEquals(2, styles(v)[5]);
        host.type('W');
        assertEquals(0, styles(v)[5]);
        // setDisplay takes the style by name.
        host.applet.setDisplay("ball-stick");
        assertEquals(3, styles(v)[20]);
    }

    @Test
    public void coloursByScheme() throws Exception {
        MoleculeView v = load("model", "peptide.pdb", "format", "x-pdb", "color", "chain").view();
        assertEquals(2, colors(v)[0]);
        assertEquals(3, colors(v)[12]);
        assertEquals(4, colors(v)[20]);
        // Toggling TEMPERATURE recolours from each atom's temperature factor instead of its chain.
        host.toggle(TEMPERATURE);
        // temperature factors 10 to 50 fall in bands of 4: chain B's 30 gives colour 20
        assertEquals(25, colors(v)[0]);
        assertEquals(20, colors(v)[12]);
        host.type('A');
        assertEquals(1, colors(v)[1]);
        assertEquals(3, colors(v)[0]);
        // A numeric setColor gives every atom that colour index, the hetero atom 20 included.
        host.applet.setColor("9");
        assertEquals(9, colors(v)[0]);
        assertEquals(9, colors(v)[20]);
    }

    @Test
    public void hidesHydrogensDrawsLabelsAndMovesLight() throws Exception {
        MoleculeView v = load("model", "ethanol.mol", "format", "x-mol", "display", "ball",
            "options", "hydrogen off").view();
        // With hydrogens off, atom 3 gets the hidden style 7 while atom 0 keeps ball.
        assertEquals(7, styles(v)[3]);
        assertEquals(1, styles(v)[0]);
        // Toggling the hydrogen item shows atom 3 again, with the current ball style.
        host.toggle(HYDROGENS);
        assertEquals(1, styles(v)[3]);
        host.type('L');
        assertEquals(1, ((int[]) AppletHost.field(v, "labelMode"))[0]);
        // setOption also moves the menu checkbox, so the item's state reflects it.
        host.applet.setOption("fastmove on");
        assertTrue(host.item(FASTMOVE).getState());
        // Press and drag are sent without a release, so the style can be checked in the middle of
        // a drag.
        host.mouse(MouseEvent.MOUSE_PRESSED, 10, 10, 0);
        host.mouse(MouseEvent.MOUSE_DRAGGED, 30, 10, 0);
        // wireframe while dragging, the chosen style again once released
        assertEquals(0, styles(v)[0]);
        host.mouse(MouseEvent.MOUSE_RELEASED, 30, 10, 0);
        assertEquals(1, styles(v)[0]);
    }

    @Test
    public void turnsZoomsMovesAndResets() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol", "scale", "0.5");
        // The view's zoom is the fit, and the applet's zoom is that fit times the scale parameter.
        float fit = host.view().zoom;
        assertEquals(fit * 0.5f, (Float) host.get("zoom"), 1e-3f);
        int[] before = host.at(1);
        host.drag(100, 100, 140, 100, 0);
        assertTrue(host.at(1)[0] != before[0]);
        float zoom = (Float) host.get("zoom");
        // A shift drag 20 pixels upward must raise zoom by exactly 10.
        host.drag(100, 100, 100, 80, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(zoom + 10, (Float) host.get("zoom"), 1e-3f);
        // The ZOOM action, the T key and setMouse each set a different mouseMode.
        host.action(ZOOM);
        assertEquals(1, host.get("mouseMode"));
        host.type('T');
        assertEquals(2, host.get("mouseMode"));
        host.applet.setMouse("rotate xy");
        assertEquals(3, host.get("mouseMode"));
        // RESET returns zoom to the fit, dropping the 0.5 scale.
        host.action(RESET);
        assertEquals(fit, (Float) host.get("zoom"), 1e-3f);
        int[] reset = host.at(1);
        // A control drag right and up must move the atom right and up on screen, where y shrinks
        // upward.
        host.drag(100, 100, 120, 90, InputEvent.CTRL_DOWN_MASK);
        int[] moved = host.at(1);
        assertTrue(moved[0] > reset[0] && moved[1] < reset[1]);
        // O must bring the atom back exactly to the point it had after the reset.
        host.type('O');
        assertArrayEquals(reset, host.at(1));
        host.close();
        // a scale that is no number keeps the fit and the settings after it
        embed("model=ethanol.mol;format=x-mol;scale=big;back=#ffffff", 400, 200);
        assertEquals(host.view().zoom, (Float) host.get("zoom"), 1e-3f);
        // The background after the bad scale is still read.
        assertEquals(Color.white, host.get("background"));
        // 20 pixels turn 36 degrees up and down the 200 pixel height, 18 across the 400 width
        host.drag(100, 100, 100, 80, 0);
        // ViewRulesTest.axes turns the orientation into integers; element 4 is checked after the
        // vertical drag, and element 0 after the alt drag.
        assertEquals(810, ViewRulesTest.axes((Transform3D) host.get("orientation"))[4]);
        // O clears the first turn, so the alt drag is measured alone.
        host.type('O');
        host.drag(100, 100, 120, 100, InputEvent.ALT_DOWN_MASK);
        assertEquals(950, ViewRulesTest.axes((Transform3D) host.get("orientation"))[0]);
    }

    @Test
    public void spinsAndTakesSpeedFromDrag() throws Exception {
        // The rotation setting y,5 lands in spinX; later, x,2 lands in spinY.
        load("model", "ethanol.mol", "format", "x-mol", "rotation", "y,5");
        assertTrue((Boolean) host.get("spinning"));
        assertEquals(5f, (Float) host.get("spinX"), 0f);
        int[] before = host.at(2);
        // 300 ms of spinning must move atom 2 up or down on screen.
        Thread.sleep(300);
        assertTrue(host.at(2)[1] != before[1]);
        host.drag(100, 100, 140, 100, 0);
        // an eighth of the last 40 pixel step on a 400 pixel panel: 5 * 0.9 degrees
        assertEquals(4.5f, (Float) host.get("spinY"), 1e-4f);
        assertEquals(0f, (Float) host.get("spinX"), 0f);
        host.type('I');
        assertFalse((Boolean) host.get("spinning"));
        // Spin is turned off before the new axis and speed are set.
        host.applet.setSpin("off");
        host.applet.setSpin("x,2");
        assertEquals(2f, (Float) host.get("spinY"), 0f);
    }

    @Test
    public void measuresDistanceAndAngle() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol");
        // In distance mode, two presses on the screen points of atoms 0 and 1 pick that pair; the
        // label must then appear in the paint log.
        host.toggle(DISTANCE);
        int[] c1 = host.at(0), c2 = host.at(1);
        host.mouse(MouseEvent.MOUSE_PRESSED, c1[0], c1[1], 0);
        host.mouse(MouseEvent.MOUSE_PRESSED, c2[0], c2[1], 0);
        assertTrue(host.drawn().contains("\"DistanceC1-C2=1.52\u00C5\""));
        // The selections number atoms from 1, so "angle 1,2,3" names atoms 0, 1 and 2, shown as
        // C1, C2 and O3.
        host.applet.setSelect("angle 1,2,3");
        // the law of cosines on distances truncated to hundredths
        assertTrue(host.drawn().contains("\"AngleC1,C2,O3 = 110.33\u00B0\""));
        host.applet.setSelect("torsion 5,1,2,3");
        // seen along C1-C2, H5 lies at atan2(0.89, -0.51) from O3
        assertTrue(host.drawn().contains("\"TorsionH5,C1,C2,O3) = 119.814\u00B0\""));
        // identity gives the element and number of one atom.
        host.applet.setSelect("identity 3");
        assertTrue(host.drawn().contains("\"O-3\""));
    }

    @Test
    public void highlightsSelectedAtoms() throws Exception {
        MoleculeView v = load("model", "ethanol.mol", "format", "x-mol", "select", "highlight 1,4,7").view();
        // The 1-based numbers 1, 4 and 7 mark atoms 0, 3 and 6 with colour 12; the others keep
        // their element colours.
        assertArrayEquals(new int[] {12, 1, 2, 12, 0, 0, 12, 0, 0}, colors(v));
        // G clears the highlight, toggling HIGHLIGHT restores it, and a range 2-3 marks index 2.
        host.type('G');
        assertEquals(1, colors(v)[0]);
        host.toggle(HIGHLIGHT);
        assertEquals(12, colors(v)[3]);
        host.applet.setSelect("highlight 2-3");
        assertEquals(12, colors(v)[2]);
    }

    @Test
    public void setsBackgroundAndLight() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol", "back", "#336699", "light", "200,4,6");
        assertEquals(new Color(0x336699), host.get("background"));
        // The light setting 200,4,6 packs into one opaque ARGB int: 200 is 0xC8, followed by 04
        // and 06.
        assertEquals(0xFFC80406, host.get("lightColor"));
        // Each LIGHTING action switches between the black and white Color constants, which
        // assertSame checks as the same objects.
        host.action(LIGHTING);
        assertSame(Color.black, host.get("background"));
        // a colour drawn first after the switch is shaded for the black background too
        host.applet.setColor("20");
        assertEquals(Color.white, AppletHost.field(host.view(), "labelColor"));
        host.action(LIGHTING);
        assertSame(Color.white, host.get("background"));
        // a white background gives black labels
        assertEquals(Color.black, AppletHost.field(host.view(), "labelColor"));
        host.close();
        // A background given as an image file is loaded through getImage, reported as a status,
        // and drawn on the next update.
        load("model", "ethanol.mol", "format", "x-mol", "back", "bg.gif");
        assertNotNull(host.get("bgImage"));
        assertTrue(host.statuses.contains("Loading background image..."));
        assertTrue(host.drawn().contains("Drawing image: sun.awt.image.ToolkitImage"));
    }

    @Test
    public void showsModelDataAsText() throws Exception {
        Molecule m = load("model", "ethanol.mol", "format", "x-mol").view().molecule;
        host.action(DATA);
        String text = AppletHost.dialogText();
        // The dialog holds molfile text, so MolFormat must read it back to the same model.
        Molecule back = new MolFormat().readModel(new ByteArrayInputStream(text.getBytes()));
        assertEquals("Ethanol", back.title);
        assertEquals(m.atomCount, back.atomCount);
        // written with four digits, truncated
        assertArrayEquals(m.atomY, back.atomY, 2e-4f);
        assertEquals(bonds(m), bonds(back));
        assertArrayEquals(m.bondOrders, back.bondOrders);
        // D opens the same dialog text as the DATA menu.
        host.type('D');
        assertEquals(text, AppletHost.dialogText());
    }

    @Test
    public void clearsEveryAtom() throws Exception {
        MoleculeView v = load("model", "ethanol.mol", "format", "x-mol").view();
        // CLEAR gives every atom the hidden style 7.
        host.action(CLEAR);
        for (int style : styles(v))
            assertEquals(7, style);
    }

    @Test
    public void tellsAboutItself() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol");
        // ABOUT and the 3 key each open an info dialog, which is read and closed in turn.
        host.action(ABOUT);
        assertTrue(AppletHost.dialogText().contains("Chemis3D Ver 2.72"));
        host.type('3');
        assertTrue(AppletHost.dialogText().contains("All Rights Reserved"));
        assertTrue(host.applet.getAppletInfo().startsWith("Chemis3D Ver 2.72\n"));
        // Each row gives a parameter name in column 0 and its description in column 2.
        String[][] info = host.applet.getParameterInfo();
        assertEquals(11, info.length);
        assertEquals("animation", info[9][0]);
        assertTrue(info[9][2].startsWith("Animation"));
        assertEquals("rotation", info[10][0]);
        assertTrue(info[10][2].startsWith("Spin"));
    }

    @Test
    public void handsHelpPagesToTheBrowser() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol");
        // Both the menu and the key for each help item must pass the same URL, in this order: the
        // quick help page resolved from BASE twice, then the online page twice.
        host.action(QUICK_HELP);
        host.type('Q');
        host.action(HELP_ONLINE);
        host.type('?');
        String help = AppletHost.BASE + "Chemis3DQuickHelp.htm";
        assertEquals(Arrays.asList(help, help, "http://www.chemviewer.example",
            "http://www.chemviewer.example"), host.documents);
        // the page ships in the launch folder beside the jar
        assertTrue(new File("web/Chemis3DQuickHelp.htm").isFile());
    }

    @Test
    public void loadsAnotherModelFromThePage() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol");
        host.applet.setModel("model=water.xyz;format=x-xyz");
        host.awaitLoad();
        // Switching to the xyz model reloads it with a new format type and three frames.
        assertEquals(1, host.view().molecule.formatType);
        assertEquals(3, host.view().molecule.frameCount);
        // a load still reading when the next one starts leaves that one's view alone
        CountDownLatch release = new CountDownLatch(1);
        // The document base changes before the load, so reads of peptide.pdb block until release.
        host.base = AppletHost.slowBase("peptide.pdb", release);
        host.applet.setModel("model=peptide.pdb;format=x-pdb");
        // The loader thread is read straight after setModel, and the loop waits up to about five
        // seconds for it to block on the latch.
        Thread slow = (Thread) host.get("thread");
        for (int i = 0; i < 500 && slow.getState() != Thread.State.WAITING; i++)
            Thread.sleep(10);
        // The second load starts and finishes while the first is still stuck inside a read.
        host.applet.setModel("model=ethanol.mol;format=x-mol");
        host.awaitLoad();
        // Releasing the latch lets the stale thread finish; the view must still hold ethanol's 9
        // atoms, not the peptide's 21.
        release.countDown();
        slow.join(5000);
        assertEquals(9, host.view().molecule.atomCount);
    }

    @Test
    public void isFoundByName() throws Exception {
        // The interapplet name makes the applet findable through MetaContext, and destroy removes
        // it again.
        load("model", "ethanol.mol", "format", "x-mol", "interapplet", "viewer1");
        assertSame(host.applet, MetaContext.getApplet("viewer1"));
        host.applet.destroy();
        assertNull(MetaContext.getApplet("viewer1"));
    }

    @Test
    public void opensPopupMenu() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol");
        PopupMenu popup = (PopupMenu) host.get("popup");
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < popup.getItemCount(); i++)
            labels.add(popup.getItem(i).getLabel());
        assertEquals(Arrays.asList("Edit", "-", "Animation", "Rotation", "-", "Display",
            "Options", "Color", "-", "Select", "Mouse", "-", "About"), labels);
        final List<String> shown = new ArrayList<String>();
        // The popup field is replaced with one that records where it would open instead of showing
        // a window.
        host.set("popup", new PopupMenu() {
            public void show(Component origin, int x, int y) {
                shown.add(x + "," + y);
            }
        });
        // M opens the menu at 200,200, half of each side of the 400 by 400 panel; a right press
        // marked as a popup trigger opens it at the press point.
        host.type('M');
        host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON3_DOWN_MASK, 50, 60, 1, true, MouseEvent.BUTTON3));
        assertEquals(Arrays.asList("200,200", "50,60"), shown);
    }

    @Test
    public void reportsModelThatCannotBeRead() throws Exception {
        // A missing file leaves no view, and the error text is drawn instead.
        load("model", "missing.mol", "format", "x-mol");
        assertNull(host.view());
        String drawn = host.drawn();
        assertTrue(drawn.contains("\"Error in model:\""));
        assertTrue(drawn.contains("java.io.FileNotFoundException"));
        // a molfile read as XYZ fails on its first line, which is no atom count
        host.applet.setModel("model=ethanol.mol;format=x-xyz");
        host.awaitLoad();
        assertTrue(host.drawn().contains("NumberFormatException"));
    }
}

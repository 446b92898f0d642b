/*
 * Drives the whole applet through HostedTest: load starts it with applet parameters, and host
 * toggles menu items, types keys and reads named state. Each test checks a rule that menu items,
 * keys and setOption calls must keep, such as flag bits, colour schemes, light and selection
 * tools. A test that loads a second model calls host.close first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** Rules of Chemis3D itself that the jobs rest on. */
public class ViewerRulesTest extends HostedTest {
    @Test
    public void pressGivesKeyboardFocusToTypedCommands() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol");
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        Point p = host.applet.getLocationOnScreen();
        // A real click 20 pixels inside the applet must give it focus; otherwise the typed Shift+B
        // goes elsewhere.
        robot.mouseMove(p.x + 20, p.y + 20);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyPress(KeyEvent.VK_B);
        robot.keyRelease(KeyEvent.VK_B);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        robot.waitForIdle();
        // Key events arrive on another thread, so this polls for up to about a second before
        // asserting.
        for (int i = 0; i < 100 && !Integer.valueOf(1).equals(host.get("renderStyle")); i++)
            Thread.sleep(10);
        assertEquals(1, host.get("renderStyle"));
    }

    @Test
    public void displayFlagTogglesFlipOneBitEach() throws Exception {
        load("model", "peptide.pdb", "format", "x-pdb", "options", "hetero off");
        // "hetero off" sets bit value 2. The HYDROGENS item and the 'H' key toggle bit value 1,
        // while HETERO toggles bit value 2.
        assertEquals(2, host.get("displayFlags"));
        host.toggle(HYDROGENS);
        assertEquals(3, host.get("displayFlags"));
        host.type('H');
        assertEquals(2, host.get("displayFlags"));
        host.type('H');
        assertEquals(3, host.get("displayFlags"));
        host.toggle(HETERO);
        assertEquals(1, host.get("displayFlags"));
        host.applet.setOption("hydrogen on,hetero off");
        // setOption replaces the flags: "hydrogen on" clears bit 1 and "hetero off" sets bit 2.
        assertEquals(2, host.get("displayFlags"));
        // an option without its value resets the flags
        host.applet.setOption("hydrogen");
        assertEquals(0, host.get("displayFlags"));
    }

    @Test
    public void colourItemsAndKeysFollowTheModel() throws Exception {
        MoleculeView v = load("model", "ethanol.mol", "format", "x-mol", "color", "12").view();
        // a molfile has no residue tables, but frames to colour by chain
        assertFalse(host.item(RESIDUE).isEnabled());
        assertFalse(host.item(TEMPERATURE).isEnabled());
        assertTrue(host.item(CHAIN).isEnabled());
        // Checking CPK after USER unchecks USER and sets scheme -1; 'C' then selects scheme -5 and
        // checks CHAIN.
        host.toggle(USER);
        host.toggle(CPK);
        assertEquals(-1, host.get("colorScheme"));
        assertFalse(host.item(USER).getState());
        host.type('C');
        assertEquals(-5, host.get("colorScheme"));
        assertTrue(host.item(CHAIN).getState());
        // Under chain colouring, atom index 8 takes colour index 2.
        assertEquals(2, ((int[]) AppletHost.field(v, "colorIndex"))[8]);
        host.close();
        load("model", "peptide.pdb", "format", "x-pdb");
        // The PDB model has temperature data, so that item turns on once it is loaded.
        assertTrue(host.item(TEMPERATURE).isEnabled());
    }

    @Test
    public void negativeLightDirectionKeepsTheIntensity() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol", "light", "200,-8,-20");
        assertEquals(0xFFC8F8F0, host.get("lightColor"));
        // the spot of a carbon sphere lies 8 right and 16 down of its centre, almost white
        Image carbon = ((Image[]) AppletHost.field(host.view(), "images"))[1];
        BufferedImage sphere = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        // Draws the cached sphere onto a 96 by 96 canvas; pixel (56, 64) is the spot, and its low
        // byte is the blue channel.
        sphere.getGraphics().drawImage(carbon, 0, 0, null);
        assertTrue((sphere.getRGB(56, 64) & 0xFF) > 250);
    }

    @Test
    public void selectionWithoutSerialsDoesNothing() throws Exception {
        load("model", "ethanol.mol", "format", "x-mol");
        host.applet.setSelect("angle");
        assertFalse(host.item(ANGLE).getState());
        // too few serials for the tool
        host.applet.setSelect("angle 1,2");
        // The tool is still switched on, but no atom is picked.
        assertTrue(host.item(ANGLE).getState());
        assertEquals(0, host.get("pickCount"));
    }
}

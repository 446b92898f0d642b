/*
 * Checks Transform3D and the rules MoleculeView applies when it is built and used. Each test
 * builds a molecule by hand, through a reader or from a resource, then wraps it in a 400 by 400
 * view. Building the view is what computes bonds, colours, styles and atom types. The tests then
 * read the view's private arrays by name or call its geometry, selection, style and paint methods.
 * Transform tests map unit or origin points and round the integer results to tens before
 * comparing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.applet.Applet;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

/** Transform3D and the rules of MoleculeView: geometry, bonds, selections, styles, types. */
public class ViewRulesTest {
    /**
     * The colour, style and mode arguments go straight to the view, so each test sets up its start
     * state here and leaves the other arguments fixed.
     */
    static MoleculeView view(Molecule m, int color, int style, int mode) {
        return new MoleculeView(new Applet(), m, false, color, 0xFF000808, style, mode, false, null, 400, 400);
    }

    /**
     * Reads a private int array of the view by name through AppletHost.field, so the tests can see
     * per-atom results that have no getter.
     */
    static int[] ints(MoleculeView v, String name) throws Exception {
        return (int[]) AppletHost.field(v, name);
    }

    /** maps the unit axes, scaled by 1000, and gives their images as x, y, z triples */
    static int[] axes(Transform3D t) {
        int[] x = new int[3], y = new int[3], z = new int[3];
        // The scale changes t itself, so each call leaves t scaled; the test resets t with
        // setIdentity before each new rotation.
        t.uniformScale(1000f);
        t.transformPoints(new float[] {1, 0, 0}, new float[] {0, 1, 0}, new float[] {0, 0, 1}, x, y, z);
        int[] out = new int[9];
        for (int i = 0; i < 3; i++) {
            // truncation toward zero may take one off
            out[3 * i] = Math.round(x[i] / 10f) * 10;
            out[3 * i + 1] = Math.round(y[i] / 10f) * 10;
            out[3 * i + 2] = Math.round(z[i] / 10f) * 10;
        }
        return out;
    }

    @Test
    public void transformRotatesThenComposesInOrder() {
        Transform3D t = new Transform3D();
        t.rotateZ(90);
        // Turning 90 degrees about z sends the x axis to +y and the y axis to -x.
        assertArrayEquals(new int[] {0, 1000, 0, -1000, 0, 0, 0, 0, 1000}, axes(t));
        t.setIdentity();
        t.rotateX(90);
        // About x, the y axis goes to -z and the z axis to +y; about y, the x axis goes to -z and
        // the z axis to +x.
        assertArrayEquals(new int[] {1000, 0, 0, 0, 0, -1000, 0, 1000, 0}, axes(t));
        t.setIdentity();
        t.rotateY(90);
        assertArrayEquals(new int[] {0, 0, -1000, 0, 1000, 0, 1000, 0, 0}, axes(t));
        // a translation then a turn: the turn moves the translated point
        Transform3D first = new Transform3D();
        first.translate(1, 2, 3);
        Transform3D turn = new Transform3D();
        turn.rotateZ(90);
        first.multiply(turn);
        first.scale(10, 100, 1000);
        int[] x = new int[1], y = new int[1], z = new int[1];
        first.transformPoints(new float[] {0}, new float[] {0}, new float[] {0}, x, y, z);
        // The origin is moved to (1, 2, 3), turned to (-2, 1, 3), then scaled by (10, 100, 1000)
        // to (-20, 100, 3000).
        assertEquals(-20, Math.round(x[0] / 10f) * 10);
        assertEquals(100, Math.round(y[0] / 10f) * 10);
        assertEquals(3000, Math.round(z[0] / 10f) * 10);
    }

    @Test
    public void geometryTruncatesAndFoldsAngles() throws Exception {
        Molecule m = new Molecule(0, 1, 5, 0);
        float[][] at = {{0, 0, 0}, {1.537f, 0, 0}, {1.537f, 1, 0}, {0, -1, 0}, {3, 0, 0}};
        for (int i = 0; i < at.length; i++) {
            m.atomX[i] = at[i][0];
            m.atomY[i] = at[i][1];
            m.atomZ[i] = at[i][2];
            m.atomNames[i] = "C";
        }
        // Sets the start of the next frame to 5, so all five atoms lie in one frame.
        m.frameStarts[1] = 5;
        MoleculeView v = view(m, -1, 0, 0);
        // The distance of 1.537 is expected as exactly 1.53, so it is cut to two decimals, not
        // rounded.
        assertEquals(1.53f, v.distance(0, 1), 0f);
        assertEquals(90f, v.bondAngle(0, 1, 2), 0.5f);
        // Atoms 3 and 2 lie on opposite sides of the 0 to 1 axis, at y -1 and +1, which gives a
        // torsion of 180.
        assertEquals(180f, v.dihedral(3, 0, 1, 2), 1e-3f);
        // no angle from collinear atoms, no torsion from a repeated one
        assertEquals(0f, v.bondAngle(0, 1, 4), 0f);
        assertEquals(0f, v.dihedral(2, 1, 0, 0), 0f);
    }

    @Test
    public void conectBondsMergeOnceAndNeverAsSelfBonds() throws Exception {
        String n = ReadersTest.atom("ATOM", 1, "N", "ALA", 'A', 1, 0f);
        String ca = ReadersTest.atom("ATOM", 2, "CA", "ALA", 'A', 1, 1.46f);
        String far = ReadersTest.atom("ATOM", 3, "C", "ALA", 'A', 1, 6f);
        Molecule lone = ReadersTest.read(new PdbFormat(), n + ca + far + "CONECT    1    3\n");
        // Bonds exist only once the view is built; CA at 1.46 bonds to N by distance, and CONECT
        // adds serials 1 and 3 as indices 0 and 2. A count of 2 shows that no bond is stored
        // twice.
        view(lone, -1, 0, 0);
        assertEquals(new HashSet<String>(Arrays.asList("0-1", "0-2")), JobsTest.bonds(lone));
        assertEquals(2, lone.bondCount);
        Molecule none = ReadersTest.read(new PdbFormat(), n + ca + far);
        view(none, -1, 0, 0);
        // Without the CONECT record the C at 6 stays unbonded.
        assertEquals(new HashSet<String>(Arrays.asList("0-1")), JobsTest.bonds(none));
    }

    @Test
    public void bondsByDistanceStayInsideEachFrame() throws Exception {
        Molecule m = ReadersTest.read(new XyzFormat(), "2\na\nC 0 0 0\nC 1.5 0 0\n2\nb\nC 0 0 0\nC 1.7 0 0\n");
        view(m, -1, 0, 0);
        // In frame a, 1.5 apart gives a bond; in frame b, 1.7 apart gives none. Atoms 0 and 2
        // share the origin yet stay unbonded, because they lie in different frames.
        assertEquals(1, m.bondCount);
        assertEquals(0, m.bondAtomA[0]);
        assertEquals(1, m.bondAtomB[0]);
    }

    @Test
    public void selectionsTakeListsRangesAndSingleAtoms() throws Exception {
        MoleculeView v = view(ReadersTest.resource(new MolFormat(), "/ethanol.mol"), 5, 0, 0);
        // With base colour 5, every atom picked below takes colour index 12. Atom 9 sets index 8,
        // "2-4" sets indexes 1 to 3, and "6,x,7" sets only index 5. "-8" leaves index 7 at 5.
        v.parseSelection("9");
        // a list stops at its first bad entry, and a leading minus is no range
        v.parseSelection("6,x,7");
        // Picking an atom also fills slot 12 of the image cache.
        assertNotNull(((Image[]) AppletHost.field(v, "images"))[12]);
        v.parseSelection("2-4");
        v.parseSelection("-8");
        assertArrayEquals(new int[] {5, 12, 12, 12, 5, 12, 5, 5, 12}, ints(v, "colorIndex"));
    }

    @Test
    public void styleModesHideHydrogensAndHeteroAtoms() throws Exception {
        String pdb = "";
        for (int r = 1; r <= 3; r++)
            pdb += ReadersTest.atom("ATOM", 2 * r - 1, "CA", "GLY", 'A', r, 3 * r)
                + ReadersTest.atom("ATOM", 2 * r, "H", "GLY", 'A', r, 3 * r + 1);
        pdb += "TER\n" + ReadersTest.atom("HETATM", 7, "O", "HOH", 'W', 9, 20);
        MoleculeView v = view(ReadersTest.read(new PdbFormat(), pdb), -1, 2, 1);
        // Mode 1 gives the hydrogens style 7. applyStyleAll(2, 2) gives style 7 to the HOH atom
        // instead, mode 3 gives it to both, and mode 0 keeps the 7s already set.
        assertArrayEquals(new int[] {2, 7, 2, 7, 2, 7, 2}, ints(v, "style"));
        v.applyStyleAll(2, 2);
        assertArrayEquals(new int[] {2, 2, 2, 2, 2, 2, 7}, ints(v, "style"));
        v.applyStyleAll(2, 3);
        assertArrayEquals(new int[] {2, 7, 2, 7, 2, 7, 7}, ints(v, "style"));
        v.applyStyleAll(4, 0);
        assertArrayEquals(new int[] {4, 7, 4, 7, 4, 7, 7}, ints(v, "style"));
    }

    @Test
    public void elementTypesFollowTheSymbols() throws Exception {
        String[] symbols = {"Au", "Na", "Ni", "Cl", "Fe", "Mg", "Zn", "Br", "Si", "Ca", "Hg", "B"};
        // A counts line of 12 atoms and no bonds, with all atoms at the origin; only the symbols
        // differ.
        String mol = "types\n\n\n 12  0\n";
        for (String s : symbols)
            mol += "0 0 0 " + s + "\n";
        MoleculeView v = view(ReadersTest.read(new MolFormat(), mol), -1, 0, 0);
        assertArrayEquals(new int[] {29, 24, 9, 7, 17, 28, 30, 13, 18, 1, 12, 16}, ints(v, "atomType"));
    }

    @Test
    public void wideBondsKeepTheirOwnColourShades() throws Exception {
        Molecule m = ReadersTest.resource(new MolFormat(), "/ethanol.mol");
        MoleculeView v = view(m, 31, 2, 1);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        // scale 70 gives bonds a half-width of 9, past the eight shades of a colour
        v.paint(image.getGraphics(), 70f, 0, m.atomCount);
    }

    @Test
    public void structureColoursNeedOnlyOneRecord() throws Exception {
        String pdb = "HELIX    1   1 GLY A    2  GLY A    3  1\n";
        for (int r = 1; r <= 4; r++)
            pdb += ReadersTest.atom("ATOM", r, "CA", "GLY", 'A', r, 3 * r);
        MoleculeView v = view(ReadersTest.read(new PdbFormat(), pdb + "TER\n"), -7, 0, 0);
        // The single HELIX record covers residues 2 and 3, so only those take index 12 under
        // colour -7; residues 1 and 4 get 0.
        assertArrayEquals(new int[] {0, 12, 12, 0}, ints(v, "colorIndex"));
    }
}

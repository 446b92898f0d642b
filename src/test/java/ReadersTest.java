/*
 * Checks the text format readers directly, without an applet. Each test feeds XyzFormat or
 * PdbFormat either a string built here or a class path resource, and compares the Molecule arrays,
 * while one test writes models with toText and reads them back. atom() builds fixed-column PDB
 * records, so serial, name, residue, chain, sequence and x land where PdbFormat reads them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.Test;

/** The format readers and their text, read back. */
public class ReadersTest {
    static Molecule read(TextFormatter format, String text) throws Exception {
        // The text is encoded as UTF-8 before the reader sees it.
        return format.readModel(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    static Molecule resource(TextFormatter format, String name) throws Exception {
        // name is absolute on the class path, such as "/peptide.pdb".
        InputStream in = ReadersTest.class.getResourceAsStream(name);
        return format.readModel(in);
    }

    /** an ATOM or HETATM record in the columns that PdbFormat reads */
    static String atom(String record, int serial, String name, String res, char chain, int seq,
                       float x) {
        // Fields are fixed width, with y and z always 0 and occupancy and temperature fixed; for
        // example, atom("ATOM", 1, "N", "ALA", 'A', 1, 0f) gives "ATOM      1  N   ALA A   1
        // 0.000   0.000   0.000  1.00 20.00".
        return String.format("%-6s%5d  %-4s%-3s %c%4d    %8.3f%8.3f%8.3f  1.00 20.00\n", record, serial,
            name, res, chain, seq, x, 0f, 0f);
    }

    @Test
    public void xyzFramesOfNoAtomsAddNoFrame() throws Exception {
        // a blank line after the last frame ends the input
        Molecule m = read(new XyzFormat(), "2\nfirst\nH 0 0 0\nH 0.7 0 0\n0\nempty\n1.0\nthird\nO 1 2 3\n\n");
        assertEquals("first", m.title);
        assertEquals(2, m.frameCount);
        assertArrayEquals(new String[] {"first", "third"}, m.frameNames);
        // The two-atom frame covers atoms 0 and 1 and the last frame covers atom 2; the frame of
        // zero atoms adds no start.
        assertArrayEquals(new int[] {0, 2, 3}, m.frameStarts);
        // serials count within each frame
        assertArrayEquals(new int[] {1, 2, 1}, m.serial);
        assertEquals(3f, m.atomZ[2], 0f);
    }

    @Test
    public void pdbStartsFramesAtTerChainChangeAndModel() throws Exception {
        Molecule m = read(new PdbFormat(), "MODEL        1\n"
            + atom("ATOM", 1, "N", "ALA", 'A', 1, 0f) + atom("ATOM", 2, "CA", "ALA", 'A', 2, 1f)
            + atom("ATOM", 3, "N", "GLY", 'B', 1, 2f) + atom("ATOM", 4, "CA", "GLY", 'B', 2, 3f)
            + "TER\nTER\nENDMDL\nMODEL        2\n"
            + atom("ATOM", 5, "N", "ALA", 'B', 7, 4f) + atom("HETATM", 6, "O", "HOH", 'B', 9, 5f)
            + "MODEL        3\n" + atom("ATOM", 7, "N", "ALA", 'A', 1, 6f) + "END\n");
        assertEquals("   1", m.title);
        assertEquals(4, m.frameCount);
        // Starts fall at atom 2 (chain A to B), atom 4 (MODEL 2) and atom 6 (MODEL 3), and 7
        // closes the list. The doubled TER and the ENDMDL add no frame, and the HETATM stays in
        // model 2's frame.
        assertArrayEquals(new int[] {0, 2, 4, 6, 7}, m.frameStarts);
        assertArrayEquals(new int[] {1, 2, 1, 2, 7, 9, 1}, m.resSeq);
        // Only the CA atoms, indexes 1 and 3, are flagged.
        assertArrayEquals(new boolean[] {false, true, false, true, false, false, false}, m.backboneFlags);
        assertEquals(true, m.hetero[5]);
        assertEquals(6f, m.atomX[6], 0f);
    }

    @Test
    public void pdbReadsSecondaryStructureAndConectRecords() throws Exception {
        Molecule m = resource(new PdbFormat(), "/peptide.pdb");
        // chain as Character.getNumericValue, colour by kind, first and last residue
        assertArrayEquals(new int[] {10, 12, 1, 2, 11, 17, 1, 2, 10, 23, 2, 3}, m.secondaryInfo);
        // Read alone, the file yields only its three CONECT bonds; the distance bonds come from
        // the view.
        assertEquals(3, m.bondCount);
        assertArrayEquals(new int[] {0, 0, 19}, m.bondAtomA);
        assertArrayEquals(new int[] {4, 8, 20}, m.bondAtomB);
        // a bond listed from both ends counts once, and serials need not follow the atom index
        m = read(new PdbFormat(), atom("ATOM", 10, "N", "ALA", 'A', 1, 0f) + atom("ATOM", 11, "CA", "ALA",
            'A', 1, 1.4f) + "CONECT   10   11\nCONECT   11   10\n");
        // Serials 10 and 11 map to atom indexes 0 and 1.
        assertEquals(1, m.bondCount);
        assertEquals(0, m.bondAtomA[0]);
        assertEquals(1, m.bondAtomB[0]);
        // serials past the first 512 atoms are searched for, and one of no atom gives no bond
        m = read(new PdbFormat(), atom("ATOM", 1001, "N", "ALA", 'A', 1, 0f) + atom("ATOM", 1002, "CA",
            "ALA", 'A', 1, 1.4f) + "CONECT 1001 1003 1002\nCONECT 1003 1001\nCONECT 1002 1001\n");
        // Serial 1003 matches no atom, so both CONECT lines that mention it add nothing.
        assertEquals(1, m.bondCount);
        assertEquals(0, m.bondAtomA[0]);
        assertEquals(1, m.bondAtomB[0]);
        // A model without CONECT records reads with no bonds.
        m = read(new PdbFormat(), atom("ATOM", 1, "N", "ALA", 'A', 1, 0f));
        assertEquals(0, m.bondCount);
    }

    @Test
    public void eachFormatReadsItsOwnTextBack() throws Exception {
        Molecule xyz = resource(new XyzFormat(), "/water.xyz");
        Molecule back = read(new XyzFormat(), new XyzFormat().toText(xyz));
        assertArrayEquals(xyz.frameStarts, back.frameStarts);
        assertArrayEquals(xyz.frameNames, back.frameNames);
        assertArrayEquals(xyz.atomNames, back.atomNames);
        // written with four digits, truncated
        assertArrayEquals(xyz.atomX, back.atomX, 2e-4f);
        assertArrayEquals(xyz.atomY, back.atomY, 2e-4f);

        // the PDB text of a view holds the bonds it found and merged
        Molecule pdb = resource(new PdbFormat(), "/peptide.pdb");
        // Building a view adds the distance bonds to pdb itself, so toText writes them and the
        // text reads back with the same bond set.
        ViewRulesTest.view(pdb, -1, 0, 0);
        back = read(new PdbFormat(), new PdbFormat().toText(pdb));
        assertArrayEquals(pdb.frameStarts, back.frameStarts);
        assertArrayEquals(pdb.serial, back.serial);
        assertArrayEquals(pdb.atomNames, back.atomNames);
        assertArrayEquals(pdb.resName, back.resName);
        assertArrayEquals(pdb.resSeq, back.resSeq);
        assertArrayEquals(pdb.chainId, back.chainId);
        assertArrayEquals(pdb.hetero, back.hetero);
        // The tolerances follow the decimals written: hundredths for temperature factors and
        // thousandths for coordinates.
        assertArrayEquals(pdb.tempFactor, back.tempFactor, 1e-2f);
        assertArrayEquals(pdb.atomX, back.atomX, 2e-3f);
        assertArrayEquals(pdb.atomY, back.atomY, 2e-3f);
        assertArrayEquals(pdb.atomZ, back.atomZ, 2e-3f);
        assertArrayEquals(pdb.secondaryInfo, back.secondaryInfo);
        assertEquals(pdb.bondCount, back.bondCount);
        assertEquals(JobsTest.bonds(pdb), JobsTest.bonds(back));
        // a single chain keeps its residue numbers, which need the TER that closes it
        Molecule chain = read(new PdbFormat(), atom("ATOM", 1, "CA", "GLY", 'A', 1, 0f)
            + atom("ATOM", 2, "CA", "GLY", 'A', 2, 3f) + atom("ATOM", 3, "CA", "GLY", 'A', 3, 6f) + "TER\n");
        // Three CA atoms 3 Å apart read back with their residue numbers and no bonds.
        back = read(new PdbFormat(), new PdbFormat().toText(chain));
        assertArrayEquals(new int[] {1, 2, 3}, back.resSeq);
        assertEquals(0, back.bondCount);
    }
}

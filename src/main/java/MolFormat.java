/*
 * Writes a Molecule as MDL molfile-style text with a V2000 counts line, and reads such text back
 * into a one-frame Molecule. toText emits the title, two empty header lines, the counts line, one
 * line per atom with coordinates and element, one line per bond with 1-based atom numbers and
 * order, and then "M  END". readModel walks the same layout in the same order. It takes counts and
 * bonds from fixed three-character columns but atoms from space-separated tokens, and turns atom
 * numbers back into 0-based indices.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

class MolFormat extends TextFormatter {

    protected String toText(Molecule mol) {
        StringBuffer sb = new StringBuffer(80);
        StringBuffer line = new StringBuffer(80);

        // the title, then the program and comment lines that readModel skips, left empty
        sb.append(mol.title).append("\n\n\n");
        line.setLength(0);
        // readModel takes the atom count from the first three characters of this line and the bond
        // count from the next three.
        line.append(padLeft(3, mol.atomCount));
        line.append(padLeft(3, mol.bondCount));
        line.append("  0  0  0").append("  0  0  0").append("  0  0  0").append(" V2000");
        sb.append(line.toString()).append("\n");

        for (int at = 0; at < mol.atomCount; at++) {
            line.setLength(0);
            line.append(formatFloat(4, mol.atomX[at]));
            line.append(formatFloat(4, mol.atomY[at]));
            line.append(formatFloat(4, mol.atomZ[at]));
            line.append(" ").append(padRight(2, mol.atomNames[at]));
            line.append("  0  0  0").append("  0  0  0").append("  0  0  0");
            sb.append(line.toString()).append("\n");
        }
        for (int bn = 0; bn < mol.bondCount; bn++) {
            line.setLength(0);
            // Indices are 0-based in Molecule and written 1-based; readModel subtracts 1 again, so
            // atom 0 appears as 1.
            line.append(padLeft(3, mol.bondAtomA[bn] + 1));
            line.append(padLeft(3, mol.bondAtomB[bn] + 1));
            line.append(padLeft(3, mol.bondOrders[bn]));
            line.append("  0  0  0");
            sb.append(line.toString()).append("\n");
        }
        sb.append("M  END").append("\n");

        return sb.toString();
    }

    protected Molecule readModel(InputStream in) throws Exception {
        Molecule mol = null;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1024);
            String line;
            StringTokenizer st;

            String title = reader.readLine();
            reader.readLine();
            reader.readLine();
            line = reader.readLine();
            // Counts go through Float.valueOf and are truncated to int. A missing counts line
            // gives null and a NullPointerException here, which the IOException handler does not
            // catch.
            int noAt = Float.valueOf(line.substring(0, 3)).intValue();
            int noBn = Float.valueOf(line.substring(3, 6)).intValue();

            mol = new Molecule(0, 1, noAt, noBn);
            mol.title = title;

            for (int at = 0; at < noAt; at++) {
                // Atom lines are split on spaces, so the first four tokens are x, y, z and the
                // element whatever the column widths; any later tokens are ignored.
                st = new StringTokenizer(reader.readLine(), " ");
                mol.atomX[at] = Float.valueOf(st.nextToken()).floatValue();
                mol.atomY[at] = Float.valueOf(st.nextToken()).floatValue();
                mol.atomZ[at] = Float.valueOf(st.nextToken()).floatValue();
                mol.atomNames[at] = st.nextToken();
                mol.serial[at] = at + 1;
            }
            for (int bn = 0; bn < noBn; bn++) {
                line = reader.readLine();
                mol.bondAtomA[bn] = Float.valueOf(line.substring(0, 3)).intValue() - 1;
                mol.bondAtomB[bn] = Float.valueOf(line.substring(3, 6)).intValue() - 1;
                mol.bondOrders[bn] = Float.valueOf(line.substring(6, 9)).intValue();
            }
            // Closes the single frame at noAt; frameStarts[0] stays 0 from construction.
            mol.frameStarts[1] = noAt;
            reader.close();
        } catch (IOException e) {
            // an I/O failure is reported to the caller, not taken for the end of the model
            System.err.println("Cannot access file.");
            throw e;
        }

        return mol;
    }
}

/*
 * Reads and writes the multi-frame XYZ layout: each frame is an atom-count line, a comment line,
 * and one line per atom giving the element and x, y, z. readModel appends every frame's atoms to
 * one set of arrays, recording boundaries in frameStarts and each comment as that frame's name. It
 * grows the arrays as it reads and trims them to the counts at the end. toText walks frameStarts
 * to write the same layout back.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

class XyzFormat extends TextFormatter {

    protected String toText(Molecule mol) {
        StringBuffer sb = new StringBuffer(80);
        StringBuffer line = new StringBuffer(80);

        for (int frm = 0; frm < mol.frameCount; frm++) {
            // Each frame's count is the gap between consecutive starts; starts [0,3,6] give 3 and
            // 3.
            sb.append(mol.frameStarts[frm + 1] - mol.frameStarts[frm]).append("\n");
            sb.append(mol.frameNames[frm]).append("\n");
            for (int at = mol.frameStarts[frm]; at < mol.frameStarts[frm + 1]; at++) {
                line.setLength(0);
                line.append(padRight(2, mol.atomNames[at]));
                line.append(formatFloat(4, mol.atomX[at]));
                line.append(formatFloat(4, mol.atomY[at]));
                line.append(formatFloat(4, mol.atomZ[at]));
                sb.append(line.toString()).append("\n");
            }
        }

        return sb.toString();
    }

    protected Molecule readModel(InputStream in) throws Exception {
        int noOfAt = 0;
        int noOfBn = 0;
        int noOfFr = 0;
        // Format type 1, one frame, 256 atoms; no bonds are read, so the bond arrays keep their
        // initial 256 slots.
        Molecule mol = new Molecule(1, 1, 256, 256);
        int inc = 256;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1024);
            String name;
            int size;
            StringTokenizer st;

            while (true) {
                try {
                    // The count is parsed as a float and truncated, so "3" and "3.0" both give 3.
                    // At end of input, trim on null throws the NullPointerException caught below.
                    size = Float.valueOf(reader.readLine().trim()).intValue();
                    name = reader.readLine().trim();
                    if (mol.title == null) {
                        mol.title = name;
                    }
                    // noOfAt becomes the end of the new frame before its atoms are read; a count
                    // of 0 leaves it equal to the previous end, so no frame is recorded.
                    noOfAt += size;
                    if (mol.frameStarts[noOfFr] != noOfAt) {
                        noOfFr++;
                        // Frame slots grow by 32 (inc/8) so frameStarts[noOfFr] and
                        // frameNames[noOfFr-1] stay in range.
                        if (noOfFr >= mol.frameCount) {
                            mol.resizeFrameNames(noOfFr + inc / 8);
                        }
                        mol.frameStarts[noOfFr] = noOfAt;
                        mol.frameNames[noOfFr - 1] = name;
                    }
                    if (noOfAt >= mol.atomCount) {
                        mol.resizeAtoms(noOfAt + inc);
                    }
                } catch (NullPointerException e) {
                    break;
                } catch (NumberFormatException e) {
                    // a line after the last frame that is no count, such as a blank one, ends the
                    // input; on the first line it means the file is no XYZ
                    if (noOfFr == 0)
                        throw e;
                    break;
                }
                try {
                    // This frame's atoms fill indices noOfAt-size to noOfAt-1, and serials restart
                    // at 1 per frame: a second frame of 3 atoms gets indices 3–5 with serials 1–3.
                    for (int at = (noOfAt - size); at < noOfAt; at++) {
                        mol.serial[at] = (at - noOfAt) + size + 1;
                        st = new StringTokenizer(reader.readLine(), " ");
                        mol.atomNames[at] = st.nextToken();
                        mol.atomX[at] = Float.valueOf(st.nextToken()).floatValue();
                        mol.atomY[at] = Float.valueOf(st.nextToken()).floatValue();
                        mol.atomZ[at] = Float.valueOf(st.nextToken()).floatValue();
                    }
                } catch (RuntimeException e) {
                    // a malformed or missing atom line drops its frame and ends the input, keeping
                    // the frames before it
                    noOfAt -= size;
                    noOfFr--;
                    break;
                }
            }

            reader.close();
        } catch (IOException e) {
            // an I/O failure is reported to the caller, not taken for the end of the model
            System.err.println("Cannot access file.");
            throw e;
        }

        // After trimming, frameStarts has noOfFr+1 entries and its last entry equals noOfAt, even
        // when a broken frame was dropped.
        mol.resizeFrameNames(noOfFr);
        mol.resizeAtoms(noOfAt);

        return mol;
    }
}

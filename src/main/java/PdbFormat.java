/*
 * Converts between PDB text records and a Molecule. readModel reads line by line and dispatches on
 * the record prefix: ATOM/HETATM fill per-atom arrays from fixed columns, and CONECT adds bonds
 * stored once per pair. HELIX/SHEET/TURN add secondary-structure entries. A frame is closed by
 * TER/ENDM, a chain change, or a repeated COMPND/MODEL line. Known header records are kept
 * verbatim and end up as frameNames[0], and all arrays are trimmed to their counts at the end.
 * toText writes that header back, then ATOM/HETATM lines per frame with TER after each, then
 * CONECT lines grouped by first atom, MASTER and END.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class PdbFormat extends TextFormatter {
    /**
     * Both methods refer to entries by index (26 ATOM, 27 HETATM, 28 CONECT, 29 MASTER, 30 TER, 31
     * ENDM, 32 END), so reordering changes what is matched and written. Matching uses startsWith,
     * so ENDM must be tested before END and HETATM before HET.
     */
    private static final String[] REC_NAMES = {
            // these are informational records
            "HEA", "TIT", "COM", "SOU", "KEY", "EXP", "AUT", "REV", "SPR", "JRN", "REM", "DBR", "SEQ", "MODR",
            "HET", "FOR", "SIT", "SSB", "CRY", "ORI", "SCA", "MTR", "MODEL",
            // secondary structure and coordinate records
            "HELIX", "SHEET", "TURN", "ATOM", "HETATM",
            // connectivity and terminator records
            "CONECT", "MASTER", "TER", "ENDM", "END"
    };

    protected String toText(Molecule mol) {
        StringBuffer sb = new StringBuffer(80);
        StringBuffer line = new StringBuffer(80);
        int idx;

        // The collected header lines each already end in a newline, as readModel appended them.
        sb.append(mol.frameNames[0]);

        /* write atom records */
        for (int frm = 0; frm < mol.frameCount; frm++) {
            for (int at = mol.frameStarts[frm]; at < mol.frameStarts[frm + 1]; at++) {
                // detail arrays are read per atom only when residueCount exceeds 1, otherwise entry
                // 0 serves every atom, matching readModel, which may shrink them to one entry
                idx = (mol.residueCount > 1 ? at : 0);
                line.setLength(0);
                // readModel parses serial from columns 6–10, atom name 12–15, residue 17–19, chain
                // 21, resSeq 23–25 and x/y/z from 30, 38 and 46, so changing a width here shifts
                // what it reads back.
                line.append(padRight(6, !mol.hetero[idx] ? REC_NAMES[26] : REC_NAMES[27]));
                line.append(padLeft(5, mol.serial[at])).append("  ");
                line.append(padRight(4, mol.atomNames[at]));
                line.append(padRight(4, mol.resName[idx]));
                line.append(mol.chainId[idx]);
                line.append(padLeft(4, mol.resSeq[idx])).append("    ");
                line.append(formatFloat(3, mol.atomX[at]));
                line.append(formatFloat(3, mol.atomY[at]));
                line.append(formatFloat(3, mol.atomZ[at]));
                // Occupancy is written as a constant; readModel never reads it.
                line.append("  1.00");
                line.append(formatFloat(2, mol.tempFactor[idx]));
                sb.append(line.toString()).append("\n");
            }
            // TER closes every frame, so readModel counts the residues of the last one too
            sb.append(REC_NAMES[30]).append("\n");
        }

        /* write binding records */
        int firstAt = mol.bondAtomA[0];
        int currAt = firstAt;

        line.setLength(0);
        line.append(REC_NAMES[28]).append(padLeft(5, firstAt + 1));
        // Bonds are grouped by runs of equal bondAtomA, and each change flushes the current line
        // and starts another. For example, A=[0,0,1] with B=[1,2,2] gives one CONECT line for atom
        // 1 listing 2 and 3, and one for atom 2 listing 3.
        for (int at = 0; at < mol.bondCount; at++) {
            firstAt = mol.bondAtomA[at];
            if (firstAt != currAt) {
                sb.append(line.toString()).append("\n");
                currAt = firstAt;
                line.setLength(0);
                line.append(REC_NAMES[28]).append(padLeft(5, firstAt + 1));
            }
            line.append(padLeft(5, mol.bondAtomB[at] + 1));
        }
        // Flushes the last open CONECT line, but only when bonds exist.
        if (mol.bondCount > 0) {
            sb.append(line.toString()).append("\n");
        }
        sb.append(REC_NAMES[29]).append("\n");

        sb.append(REC_NAMES[32]).append("\n");

        return sb.toString();
    }

    protected Molecule readModel(InputStream in) throws Exception {
        StringBuffer sb = new StringBuffer(80);
        Molecule mol = null;
        // noOfFr is the index of the open frame; frameStarts[noOfFr] is the first atom in it.
        int noOfAt = 0;
        int noOfFr = 0;
        int noOfBn = 0;
        int noOfRs = 0;
        // Starts at 1 because the very first atom opens a residue without any resSeq change to
        // count. Later frames reset it to 0 and count their first residue only if its resSeq
        // differs from the previous atom's.
        int residue = 1;
        int noOfSc = 0;
        int inc = 512;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in), 2048);
            String line;
            int structColor;
            int chainCol;
            int firstCol;
            int lastCol;

            // Format type 2, one frame, 512 atoms, one bond and one secondary entry; each array
            // grows as it fills.
            mol = new Molecule(2, 1, inc, 1, 1);

            // On empty input, readLine returns null and the NullPointerException from trim reaches
            // the caller, since only IOException is caught around it.
            line = reader.readLine().trim();
            while (true) {
                try {
                    // A terminator closes the open frame only if it holds atoms, so repeated TER
                    // lines make no empty frames. Frames grow by doubling: the second close makes
                    // noOfFr 2, above frameCount 1, so capacity becomes 4.
                    if (line.startsWith(REC_NAMES[30]) || line.startsWith(REC_NAMES[31])) {
                        if (mol.frameStarts[noOfFr] != noOfAt) {
                            noOfFr++;
                            noOfRs += residue;
                            if (noOfFr > mol.frameCount) {
                                mol.resizeFrames(noOfFr * 2, noOfRs);
                            }
                            mol.frameStarts[noOfFr] = noOfAt;
                            // Indexed by the frame just closed.
                            mol.residuesPerChain[noOfFr - 1] = residue;
                            residue = 0;
                        }
                    } else if (line.startsWith(REC_NAMES[26]) ||
                            line.startsWith(REC_NAMES[27])) {
                        // The line was trimmed, but ATOM/HETATM start at column 0, so the column
                        // offsets still hold. A line too short for the coordinates throws and ends
                        // the read in the catch below.
                        mol.serial[noOfAt] = Integer.valueOf(line.substring(6, 11).trim()).intValue();
                        mol.atomNames[noOfAt] = line.substring(12, 16).trim();
                        mol.resName[noOfAt] = line.substring(17, 20).trim();
                        mol.chainId[noOfAt] = line.substring(21, 22).charAt(0);
                        mol.resSeq[noOfAt] = Integer.valueOf(line.charAt(25) != ' ' ? line.substring(23, 26).trim() : "0").intValue();
                        mol.atomX[noOfAt] = Float.valueOf(line.substring(30, 38).trim()).floatValue();
                        mol.atomY[noOfAt] = Float.valueOf(line.substring(38, 46).trim()).floatValue();
                        mol.atomZ[noOfAt] = Float.valueOf(line.substring(46, 54).trim()).floatValue();

                        // Trimming may cut a blank temperature-factor field away, so the length is
                        // checked before reading column 65, the last of columns 60–65.
                        if (line.length() > 65 && line.charAt(65) != ' ') {
                            mol.tempFactor[noOfAt] = Float.valueOf(line.substring(60, 66).trim()).floatValue();
                        } else {
                            mol.tempFactor[noOfAt] = 0.0f;
                        }

                        if (line.startsWith(REC_NAMES[26])) {
                            // Only ATOM records can be backbone; indexOf matches anywhere in the
                            // name, so both "CA" and "CAB" set the flag.
                            if (mol.atomNames[noOfAt].indexOf("CA") != -1 ||
                                    mol.atomNames[noOfAt].indexOf("O3*") != -1) {
                                mol.backboneFlags[noOfAt] = true;
                            }
                        }
                        if (line.startsWith(REC_NAMES[27])) {
                            mol.hetero[noOfAt] = true;
                        }

                        // A chain-ID change starts a new frame at this atom unless one was just
                        // opened here. The residue counter is reset before the resSeq test below,
                        // so a new chain starting on a new residue number begins at 1.
                        if (noOfAt > 0 && mol.chainId[noOfAt] != mol.chainId[noOfAt - 1] &&
                                mol.frameStarts[noOfFr] != noOfAt) {
                            noOfFr++;
                            noOfRs += residue;
                            if (noOfFr > mol.frameCount) {
                                mol.resizeFrames(noOfFr * 2, noOfRs);
                            }

                            mol.frameStarts[noOfFr] = noOfAt;
                            mol.residuesPerChain[noOfFr - 1] = residue;
                            residue = 0;
                        }
                        // Counts residues as changes of resSeq between neighbouring atoms, not as
                        // distinct values.
                        if (noOfAt > 0 && mol.resSeq[noOfAt] != mol.resSeq[noOfAt - 1]) {
                            residue++;
                        }

                        // After each atom, both core and detail arrays grow by 512 once noOfAt
                        // reaches capacity, keeping noOfAt below atomCount while reading.
                        noOfAt++;
                        if (noOfAt >= mol.atomCount) {
                            mol.resizeAtoms(noOfAt + inc);
                            mol.resizeAtomDetails(noOfAt + inc);
                        }
                    } else if (line.startsWith(REC_NAMES[2]) ||
                            line.startsWith(REC_NAMES[22])) {
                        // The first COMPND or MODEL line gives the title, from column 10 on; each
                        // later one closes the open frame as TER does, so separate models become
                        // separate frames.
                        if (mol.title == null) {
                            mol.title = line.substring(10);
                        } else if (mol.frameStarts[noOfFr] != noOfAt) {
                            noOfFr++;
                            noOfRs += residue;
                            if (noOfFr > mol.frameCount) {
                                mol.resizeFrames(noOfFr * 2, noOfRs);
                            }
                            mol.frameStarts[noOfFr] = noOfAt;
                            mol.residuesPerChain[noOfFr - 1] = residue;
                            residue = 0;
                        }
                        sb.append(line).append("\n");
                    } else if (line.startsWith(REC_NAMES[23]) ||
                            line.startsWith(REC_NAMES[24]) ||
                            line.startsWith(REC_NAMES[25])) {
                        // chainCol, firstCol and lastCol are 0-based starts of the chain character
                        // and the four-wide start and end residue fields, which sit at different
                        // columns in each record type.
                        if (line.startsWith(REC_NAMES[23])) {
                            structColor = 12;
                            chainCol = 19;
                            firstCol = 21;
                            lastCol = 33;
                        } else if (line.startsWith(REC_NAMES[24])) {
                            structColor = 17;
                            chainCol = 21;
                            firstCol = 22;
                            lastCol = 33;
                        } else {
                            structColor = 23;
                            chainCol = 19;
                            firstCol = 20;
                            lastCol = 31;
                        }
                        // four ints per entry: the chain character's numeric value ('A' gives 10),
                        // the structure colour, the first and last residue numbers; columns differ
                        // per record type
                        mol.secondaryInfo[noOfSc * 4] = Character.getNumericValue(line.substring(chainCol, chainCol + 1).charAt(0));
                        mol.secondaryInfo[noOfSc * 4 + 1] = structColor;
                        mol.secondaryInfo[noOfSc * 4 + 2] = Integer.valueOf(line.substring(firstCol, firstCol + 4).trim()).intValue();
                        mol.secondaryInfo[noOfSc * 4 + 3] = Integer.valueOf(line.substring(lastCol, lastCol + 4).trim()).intValue();
                        noOfSc++;
                        // Keeps noOfSc below secondaryCount so the next four ints fit; after the
                        // first entry, capacity doubles from 1 to 2.
                        if (noOfSc >= mol.secondaryCount) {
                            mol.resizeSecondary(noOfSc * 2);
                        }

                        sb.append(line).append("\n");
                    } else if (line.startsWith(REC_NAMES[28])) {
                        // first holds the 0-based index of the record's own atom; each later field
                        // is bonded to it.
                        int atom = 0;
                        int first = 0;
                        int length = line.length();

                        // Reads up to five four-wide fields, five columns apart from column 7:
                        // field 0 is the atom itself and fields 1–4 are its partners.
                        for (int idx = 0; idx < 5; idx++) {
                            if (length < (11 + idx * 5 - 1)) {
                                break;
                            }
                            String field = line.substring(7 + idx * 5, 11 + idx * 5).trim();
                            if (field.length() <= 0) {
                                break;
                            }
                            atom = Integer.valueOf(field).intValue() - 1;

                            // A serial is first tried as a direct index (serial n at index n-1).
                            // If that atom has another serial, a linear search over the atoms read
                            // so far finds it, and k ends at noOfAt when none matches.
                            if (atom >= noOfAt || mol.serial[atom] != atom + 1) {
                                int k;
                                for (k = 0; k < noOfAt && mol.serial[k] != atom + 1; k++) ;
                                atom = k;
                            }
                            // a serial of no atom read gives no bond: as the first field it ends
                            // the record, as a partner it is skipped
                            if (atom == noOfAt) {
                                if (idx == 0)
                                    break;
                                continue;
                            }

                            // Both orders of a pair count as one bond, so a bond listed under each
                            // of its atoms is stored once.
                            if (idx != 0) {
                                boolean duplicate = false;

                                for (int k = 0; k < noOfBn; k++) {
                                    if ((mol.bondAtomB[k] == atom && mol.bondAtomA[k] == first) ||
                                            (mol.bondAtomA[k] == atom && mol.bondAtomB[k] == first)) {
                                        duplicate = true;
                                        break;
                                    }
                                }

                                if (!duplicate) {
                                    // The lower index goes in bondAtomA, so toText lists each bond
                                    // under its lower-numbered atom.
                                    mol.bondAtomA[noOfBn] = (first < atom ? first : atom);
                                    mol.bondAtomB[noOfBn] = (first < atom ? atom : first);
                                    // Grows bond arrays by 64 (inc/8); bondOrders is never set in
                                    // this reader, so every bond keeps order 0.
                                    if (++noOfBn >= mol.bondCount) {
                                        mol.resizeBonds(noOfBn + inc / 8);
                                    }
                                }
                            } else {
                                first = atom;
                            }
                        }
                    } else if (line.startsWith(REC_NAMES[32])) {
                        if (line.length() < 1) {
                            break;
                        }
                    } else {
                        // Searches entries 22 down to 0 for a matching prefix. Lines matching
                        // none, such as MASTER, are dropped, and the rest join the header text.
                        int idx = 23;
                        do {
                            if (--idx < 0) {
                                break;
                            }
                        } while (!line.startsWith(REC_NAMES[idx]));
                        if (idx >= 0) {
                            sb.append(line).append("\n");
                        }
                    }
                } catch (Exception e) {
                    // Any parse error ends reading but keeps what was read; a partly parsed atom
                    // is not counted, because noOfAt is not yet advanced.
                    e.printStackTrace();
                    System.out.println("nAt " + noOfAt + " nBn " + noOfBn + " " + mol.atomNames[noOfAt]);
                    break;
                }

                try {
                    // At end of input readLine returns null and trim throws, which ends the loop.
                    line = reader.readLine().trim();
                } catch (NullPointerException e) {
                    break;
                }
            }

            reader.close();
        } catch (IOException e) {
            // an I/O failure is reported to the caller, not taken for the end of the model
            System.err.println("Cannot access data.");
            throw e;
        }

        // Header, secondary-structure and model lines together become the one frame name that
        // toText writes first.
        mol.frameNames[0] = sb.toString();

        // Atoms after the last terminator are closed into a final frame here; otherwise the frame
        // count is cut to the frames already closed. For example, ten atoms and TER give
        // frameStarts [0,10] and one frame. residueCount becomes the residue total minus one, so a
        // single three-residue chain gives 2.
        if (mol.frameStarts[noOfFr] != noOfAt) {
            mol.resizeFrames(noOfFr + 1, noOfRs - 1);
            mol.frameStarts[noOfFr + 1] = noOfAt;
            mol.residuesPerChain[noOfFr] = residue;
        } else {
            mol.resizeFrames(noOfFr, noOfRs - 1);
        }

        mol.resizeAtoms(noOfAt);
        mol.resizeAtomDetails((noOfRs > 1 ? noOfAt : 1));
        mol.resizeSecondary(noOfSc);
        // bondCount is the number of bonds read; the arrays keep at least the one slot that
        // toText reads
        mol.resizeBonds(noOfBn > 0 ? noOfBn : 1);
        mol.bondCount = noOfBn;

        return mol;
    }
}

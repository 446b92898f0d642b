/**
 * Holds a parsed model as parallel arrays: per-atom coordinates, names and serials, and per-bond
 * endpoint indices and orders. It also holds frame boundaries in frameStarts, where frame f covers
 * atoms from frameStarts[f] up to but not including frameStarts[f+1]. The four-argument
 * constructor allocates only these core arrays. The five-argument one also allocates residue,
 * chain, temperature-factor and flag arrays per atom, plus secondaryInfo with four ints per entry.
 * Readers allocate generously, then grow or trim the arrays through the resize methods, each of
 * which replaces arrays with new ones of the requested length holding the old overlapping prefix.
 */
class Molecule {

  protected int formatType;
  protected int frameCount;
  protected int atomCount;
  protected int bondCount;
  protected String title;
  protected int frameStarts[];
  protected String frameNames[];
  protected float atomX[];
  protected float atomY[];
  protected float atomZ[];
  protected String atomNames[];
  protected int atomBondCount[];
  protected int serial[];
  protected int bondAtomA[];
  protected int bondAtomB[];
  protected int bondOrders[];
  protected int secondaryCount;
  protected int secondaryInfo[];
  protected int residueCount;
  protected String resName[];
  protected char chainId[];
  protected int resSeq[];
  protected float tempFactor[];
  protected boolean backboneFlags[];
  protected boolean hetero[];
  protected int residuesPerChain[];

  private static final String[] copyStrings(String[] str, int size) {
    String[] tmp = new String[size];
    int len = str.length;
    // Copies min(size, old length) elements, so growing a 3-element array to 5 keeps entries 0–2
    // and leaves 3–4 at 0, null or false, while shrinking drops the tail.
    System.arraycopy(str, 0, tmp, 0, (size < len ? size : len));
    return tmp;
  }

  private static final char[] copyChars(char[] ch, int size) {
    char[] tmp = new char[size];
    int len = ch.length;
    System.arraycopy(ch, 0, tmp, 0, (size < len ? size : len));
    return tmp;
  }

  private static final float[] copyFloats(float[] fl, int size) {
    float[] tmp = new float[size];
    int len = fl.length;
    System.arraycopy(fl, 0, tmp, 0, (size < len ? size : len));
    return tmp;
  }

  private static final int[] copyInts(int[] in, int size) {
    int[] tmp = new int[size];
    int len = in.length;
    System.arraycopy(in, 0, tmp, 0, (size < len ? size : len));
    return tmp;
  }

  private static final boolean[] copyBooleans(boolean[] bl, int size) {
    boolean[] tmp = new boolean[size];
    int len = bl.length;
    System.arraycopy(bl, 0, tmp, 0, (size < len ? size : len));
    return tmp;
  }


  Molecule(int format, int noF, int noA, int noB) {
    formatType = format;
    frameCount = noF;
    atomCount = noA;
    bondCount = noB;
    // One more slot than frames, so the end of the last frame has an entry.
    frameStarts = new int[frameCount + 1];
    frameNames = new String[frameCount];
    atomX = new float[atomCount];
    atomY = new float[atomCount];
    atomZ = new float[atomCount];
    atomNames = new String[atomCount];
    atomBondCount = new int[atomCount];
    serial = new int[atomCount];

    bondAtomA = new int[bondCount];
    bondAtomB = new int[bondCount];
    bondOrders = new int[bondCount];
  }

  Molecule(int format, int noF, int noA, int noB, int noSc) {
    formatType = format;
    frameCount = noF;
    atomCount = noA;
    bondCount = noB;
    secondaryCount = noSc;
    frameStarts = new int[frameCount + 1];
    // Only one frame name slot whatever noF is; PdbFormat stores all its header text in entry 0.
    frameNames = new String[1];
    atomX = new float[atomCount];
    atomY = new float[atomCount];
    atomZ = new float[atomCount];
    atomNames = new String[atomCount];
    atomBondCount = new int[atomCount];
    bondAtomA = new int[bondCount];
    bondAtomB = new int[bondCount];
    bondOrders = new int[bondCount];

    residuesPerChain = new int[frameCount];
    // Four ints per secondary-structure entry.
    secondaryInfo = new int[secondaryCount * 4];
    serial = new int[atomCount];
    resName = new String[atomCount];
    resSeq = new int[atomCount];
    chainId = new char[atomCount];
    tempFactor = new float[atomCount];
    backboneFlags = new boolean[atomCount];
    hetero = new boolean[atomCount];
  }

  /**
   * Leaves atomCount alone, so these arrays may be sized differently from the core ones; PdbFormat
   * shrinks them to one entry.
   */
  protected void resizeAtomDetails(int noAt) {
    resName = copyStrings(resName, noAt);
    chainId = copyChars(chainId, noAt);
    resSeq = copyInts(resSeq, noAt);
    tempFactor = copyFloats(tempFactor, noAt);
    backboneFlags = copyBooleans(backboneFlags, noAt);
    hetero = copyBooleans(hetero, noAt);
  }

  protected void resizeSecondary(int noSc) {
    // secondaryCount counts entries while the array holds four times as many ints.
    secondaryInfo = copyInts(secondaryInfo, noSc * 4);
    secondaryCount = noSc;
  }

  /**
   * frameNames is not resized here, and the second argument is stored in residueCount
   */
  protected void resizeFrames(int noFr, int noRe) {
    frameStarts = copyInts(frameStarts, noFr + 1);
    residuesPerChain = copyInts(residuesPerChain, noFr);
    frameCount = noFr;
    residueCount = noRe;
  }

  protected void resizeFrameNames(int noFr) {
    // Keeps frameStarts one longer than frameNames so boundaries stay in step with names;
    // residuesPerChain is not touched.
    frameStarts = copyInts(frameStarts, noFr + 1);
    frameNames = copyStrings(frameNames, noFr);
    frameCount = noFr;
  }

  protected void resizeBonds(int size) {
    bondAtomA = copyInts(bondAtomA, size);
    bondAtomB = copyInts(bondAtomB, size);
    bondOrders = copyInts(bondOrders, size);
    bondCount = size;
  }

  /**
   * Resizes only the core per-atom arrays and updates atomCount; residue-level details go through
   * resizeAtomDetails.
   */
  protected void resizeAtoms(int noAt) {
    atomX = copyFloats(atomX, noAt);
    atomY = copyFloats(atomY, noAt);
    atomZ = copyFloats(atomZ, noAt);
    atomNames = copyStrings(atomNames, noAt);
    atomBondCount = copyInts(atomBondCount, noAt);
    serial = copyInts(serial, noAt);
    atomCount = noAt;
  }
};

/*
 * Draws a molecule held in a Molecule: per-atom screen positions, styles, colour indexes and label
 * modes are kept in parallel arrays indexed by atom. The constructor fills these in a fixed order:
 * atom types and colour tables first, then bonds and backbone links, then radii, colours, styles,
 * labels, an optional selection and the fitting zoom. paint projects the atoms once through
 * transform, sorts drawOrder by depth, and draws each atom and its bonds as spheres, dots, labels,
 * lines or shaded tubes. Palette colours 0 to 31 address palette, images (a shaded sphere per
 * colour, built on demand by createGlyph) and shades (eight levels per colour at (color << 3) +
 * level).
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.StringTokenizer;

class MoleculeView {

	private int background;
	private int labelDy;
	private int labelDx;
	private int radius;
	private Font largeFont;
	private Font font;
	private Color labelColor;
	/**
	 * Shapely colour for each residue colour that residueColorFromName gives; values must stay
	 * below 32 to address palette, images and shades.
	 */
	private static final int[] shapelyColors = { 0, 20, 3, 23, 18, 14, 19, 12,
			10, 27, 5, 10, 10, 10, 8, 13, 31, 5, 29, 10, 10, 15, 16, 25, 26, 30,
			31, 27, 11, 27, 30, 31 };
	/**
	 * Covalent radius per atom type. buildBonds joins two atoms when their distance is below the
	 * sum of their radii plus 0.1.
	 */
	private static final float[] covalentRadii = { 0.37f, 0.77f, 0.74f, 0.75f,
			1.04f, 1.1f, 0.72f, 0.99f, 1.33f, 1.15f, 1.23f, 0.93f, 0.6f, 1.17f,
			1.17f, 1.14f, 1.23f, 1.17f, 1.1f, 1.9f, 1.4f, 1.17f, 1.16f, 1.16f,
			1.54f, 1.34f, 1.18f, 1.32f, 1.36f, 1.34f, 1.26f, 1.74f };
	/**
	 * Per-type radii copied into radii by resetRadii(false); paint derives sphere sizes from them.
	 */
	private static final float[] vdwRadii = { 1.2f, 1.8f, 1.5f, 1.55f, 1.8f,
			1.85f, 1.47f, 1.75f, 2.15f, 1.24f, 2.08f, 1.4f, 1.2f, 2.0f, 1.15f,
			1.22f, 1.75f, 1.46f, 2.1f, 2.25f, 1.67f, 1.19f, 1.15f, 1.13f, 2.2f,
			1.27f, 1.5f, 1.95f, 1.73f, 1.45f, 1.15f, 1.95f };
	/**
	 * Element symbol per atom type, so atomTypeFromSymbol's result indexes it; type 12 is the
	 * fallback for unknown names.
	 */
	private static final String[] elementSymbols = { "H", "C", "O", "N", "S",
			"P", "F", "Cl", "I", "Ni", "K", "He", "X", "Br", "Cu", "Li", "B",
			"Fe", "Si", "Ba", "Sn", "Mn", "Cr", "Co", "Na", "Ag", "Al", "Ti",
			"Mg", "Au", "Zn", "Ca" };
	/**
	 * Thirty-two base colours; a colour index also addresses images[color] and shades[(color << 3)
	 * .. + 7].
	 */
	private static final Color[] palette = { new Color(0xEF, 0xEF, 0xEF),
			new Color(0x9F, 0x9F, 0x9F), new Color(0xFF, 0x00, 0x00),
			new Color(0x8F, 0x8F, 0xFF), new Color(0xFF, 0xFF, 0x00),
			new Color(0xFF, 0x7F, 0x00), new Color(0x00, 0xFF, 0xFF),
			new Color(0x00, 0xFF, 0x00), new Color(0x9F, 0x00, 0x5F),
			new Color(0xBF, 0x00, 0xBF), new Color(0xFF, 0x00, 0xFF),
			new Color(0xFF, 0xBF, 0xFF), new Color(0xFF, 0x00, 0x7F),
			new Color(0x7F, 0x3F, 0x00), new Color(0xBF, 0x00, 0x00),
			new Color(0xEF, 0x2F, 0x2F), new Color(0xFF, 0x7F, 0x5F),
			new Color(0xFF, 0xBF, 0x3F), new Color(0xFF, 0xFF, 0x7F),
			new Color(0xBF, 0xFF, 0x3F), new Color(0x00, 0xFF, 0x7F),
			new Color(0x7F, 0xFF, 0xEF), new Color(0x3F, 0xDF, 0xEF),
			new Color(0x00, 0x7F, 0xFF), new Color(0x00, 0x3F, 0xFF),
			new Color(0x3F, 0x3F, 0xBF), new Color(0x3F, 0x3F, 0x8F),
			new Color(0x00, 0x5F, 0x00), new Color(0x00, 0x7F, 0x00),
			new Color(0x9F, 0x9F, 0x3F), new Color(0x9F, 0x5F, 0x7F),
			new Color(0x00, 0x5F, 0x5F) };
	/**
	 * Next backbone atom of the same frame, or -1; allocated only for formatType 2 with more than
	 * one residue and read by trace drawing.
	 */
	private int[] chainNext;
	/**
	 * Colour per atom by residue-sequence band (15 to 25), or element colour for hetero atoms;
	 * built in initAtoms.
	 */
	private int[] groupColor;
	/**
	 * Colour per atom by temperature-factor band (15 to 25), or element colour for hetero atoms.
	 */
	private int[] temperatureColor;
	/**
	 * Colour per atom by frame, cycling through colours 2 to 31.
	 */
	private int[] moleculeColor;
	/**
	 * Colour per atom from the secondary-structure entries; atoms covered by no entry keep 0.
	 */
	private int[] structureColor;
	/**
	 * Colour per atom from residueColorFromName, in 0 to 31 so it can also index shapelyColors.
	 */
	private int[] residueColor;
	/**
	 * Eight slots per atom; bonds of atom a sit at (a << 3) + 1 up to (a << 3) + atomBondCount[a].
	 */
	private int[] bondIndex;
	/**
	 * Element index per atom, from atomTypeFromSymbol; it indexes elementSymbols, radii tables,
	 * labelSize and, for element colouring, palette.
	 */
	private int[] atomType;
	/**
	 * Palette index each atom is drawn with.
	 */
	private int[] colorIndex;
	/**
	 * 0 draws no label, 1 the element symbol, higher values longer labels; carbon is labelled only
	 * at 2 or more in bonded styles.
	 */
	private int[] labelMode;
	/**
	 * Copy of style kept by applyStyleRange and pushStyle, restored by resetStyle.
	 */
	private int[] savedStyle;
	/**
	 * Style each atom gets back from pushStyle; applyStyleRange writes it.
	 */
	private int[] defaultStyle;
	/**
	 * Draw style per atom: 1 full sphere, 2 dot, 3 half-size sphere, 0 label and thin bonds, 4
	 * backbone trace; 7 is the value used for hidden atoms.
	 */
	private int[] style;
	/**
	 * Atom indexes in decreasing depth; paint walks it from the end, so atoms with the largest
	 * depth are drawn last, over the rest.
	 */
	private int[] drawOrder;
	/**
	 * Copied into bondDrawn at each paint, so a true entry marks a bond as already drawn.
	 */
	private boolean[] bondVisible;
	/**
	 * Per-paint record of drawn bonds, so a bond shared by two atoms is drawn only once.
	 */
	private boolean[] bondDrawn;
	/**
	 * Half-size in pixels of the sphere for each atom type, recomputed by paint when the scale
	 * changes.
	 */
	private int[] labelSize;
	/**
	 * Radius per atom type, either the per-type table or 1.7 for all.
	 */
	private float[] radii;
	/**
	 * 32 colours times 8 shade levels, filled by createGlyph.
	 */
	private Color[] shades = new Color[256];
	/**
	 * Shaded sphere image per colour; null until createGlyph builds it.
	 */
	private Image[] images = new Image[32];
	private Applet applet;
	/**
	 * Filled by transform.transformPoints in ensureLayout; depth decides draw order.
	 */
	protected int[] depth;
	protected int[] screenY;
	protected int[] screenX;
	/**
	 * Last scale paint sized fonts and spheres for; the constructor sets 0 so the first paint
	 * always recomputes them.
	 */
	protected float scale;
	/**
	 * Screen pixels per coordinate unit, with the molecule centre, set by computeBounds.
	 */
	protected float zoom;
	protected float centerZ;
	protected float centerY;
	protected float centerX;
	/**
	 * Set when a pass of sortDrawOrder moved an entry.
	 */
	protected boolean swapped;
	/**
	 * paint projects atoms only while this is false; clearing it makes the next paint reproject.
	 */
	protected boolean layoutDone;
	protected Transform3D transform;
	protected Molecule molecule;

	/**
	 * Angle between the plane of atoms first, second, third and that of second, third, fourth,
	 * from the two cross-product normals; the result is unsigned, 0 to 180 degrees.
	 */
	protected float dihedral(int first, int second, int third, int fourth) {
		float v1x = this.molecule.atomX[first] - this.molecule.atomX[second];
		float v1y = this.molecule.atomY[first] - this.molecule.atomY[second];
		float v1z = this.molecule.atomZ[first] - this.molecule.atomZ[second];
		float v2x = this.molecule.atomX[third] - this.molecule.atomX[second];
		float v2y = this.molecule.atomY[third] - this.molecule.atomY[second];
		float v2z = this.molecule.atomZ[third] - this.molecule.atomZ[second];
		float v3x = this.molecule.atomX[third] - this.molecule.atomX[fourth];
		float v3y = this.molecule.atomY[third] - this.molecule.atomY[fourth];
		float v3z = this.molecule.atomZ[third] - this.molecule.atomZ[fourth];
		float n1x = v1y * v2z - v1z * v2y;
		float n1y = v1z * v2x - v1x * v2z;
		float n1z = v1x * v2y - v1y * v2x;
		float n2x = v2y * v3z - v2z * v3y;
		float n2y = v2z * v3x - v2x * v3z;
		float n2z = v2x * v3y - v2y * v3x;
		// Dot product of the normals divided by both lengths. If three atoms are collinear a
		// normal is zero, the product is NaN, and the int cast below turns it into 0.
		double cosine = (n1x * n2x + n1y * n2y + n1z * n2z)
				* Math.sqrt(1.0D / (n1x * n1x + n1y * n1y + n1z
						* n1z))
				* Math.sqrt(1.0D / (n2x * n2x + n2y * n2y + n2z
						* n2z));
		// Rounding can push the cosine just past ±1, where acos would return NaN.
		double clamped = cosine > 1.0D ? 1.0D : (cosine < -1.0D ? -1.0D : cosine);
		// Degrees truncated to three decimals: perpendicular normals give acos 0 = π/2, times
		// 180000/π is 90000, divided by 1000 is 90.0.
		return (int) (Math.acos(clamped) * 180000.0D / 3.1415926535D) / 1000.0F;
	}

	/**
	 * Angle at center by the law of cosines on the three distances; sides 4 and 3 around center
	 * with 5 opposite give (9 + 16 - 25) / 24 = 0, so 90.0 degrees.
	 */
	protected float bondAngle(int first, int center, int last) {
		float centerToLast = this.distance(center, last);
		float firstToCenter = this.distance(first, center);
		float firstToLast = this.distance(first, last);
		return (int) (Math.acos((centerToLast * centerToLast + firstToCenter * firstToCenter - firstToLast
				* firstToLast)
				/ (2.0F * centerToLast * firstToCenter))
				* 180000.0D / 3.1415926535D) / 1000.0F;
	}

	/**
	 * Euclidean distance truncated, not rounded, to two decimals: 1.2345 becomes 123.45, then 123,
	 * then 1.23.
	 */
	protected float distance(int first, int second) {
		float dx = this.molecule.atomX[first] - this.molecule.atomX[second];
		float dy = this.molecule.atomY[first] - this.molecule.atomY[second];
		float dz = this.molecule.atomZ[first] - this.molecule.atomZ[second];
		return (int) (Math.sqrt(dx * dx + dy * dy + dz
				* dz) * 100.0D) / 100.0F;
	}

	/**
	 * Returns the atom of frames firstFrame up to lastFrame - 1 whose projected point is nearest
	 * the pixel, or -1 when none is close enough or the range is empty.
	 */
	protected int findAtomAt(int px, int py, int firstFrame, int lastFrame, int displayStyle) {
		int start = this.molecule.frameStarts[firstFrame];
		int end = this.molecule.frameStarts[lastFrame];
		double best = 10000.0D;
		int found = 0;
		int atom;
		int ax;
		double dist;
		if (displayStyle < 4) {
			// Scanning from the top index with a strict comparison keeps the higher index on equal
			// distances.
			for (atom = end; --atom >= start;) {
				ax = this.screenX[atom];
				int ay = this.screenY[atom];
				dist = (px - ax) * (px - ax)
						+ (py - ay) * (py - ay);
				if (dist < best) {
					best = dist;
					found = atom;
				}
			}
		} else {
			// only backbone atoms are pickable in trace mode
			for (atom = end; --atom >= start;) {
				if (this.molecule.backboneFlags[atom]) {
					ax = this.screenX[atom];
					int ay = this.screenY[atom];
					dist = (px - ax) * (px - ax)
							+ (py - ay) * (py - ay);
					if (dist < best) {
						best = dist;
						found = atom;
					}
				}
			}
		}

		// Squared distance under 6: an offset of (2, 1) gives 5 and is picked, (2, 2) gives 8 and
		// is not.
		if (best < 6.0D) {
			return found;
		} else {
			return -1;
		}
	}

	/**
	 * Colours atoms with palette colour 12 from a 1-based list "3,7,9", an inclusive range "3-9"
	 * or one number; any parse or index error ends it silently.
	 */
	protected void parseSelection(String selection) {
		try {
			int comma = selection.indexOf(',');
			int dash = selection.indexOf('-');
			String first;
			int atom;
			// Commas win over dashes, so "1-3,5" is split on commas and stops at the "1-3" token;
			// tokens before a failing one stay coloured.
			if (comma != -1) {
				StringTokenizer tokenizer = new StringTokenizer(selection,
						",");

				try {
					while (tokenizer.hasMoreTokens()) {
						first = tokenizer.nextToken();
						atom = Integer.valueOf(first).intValue();
						this.fillColorRange(12, atom - 1, atom - 1);
					}

					return;
				} catch (Exception e) {
					return;
				}
			}

			// Both bounds are shifted to 0-based; a range with first above last colours nothing.
			if (dash != -1) {
				try {
					first = selection.substring(0, dash);
					String last = selection.substring(dash + 1);
					this.fillColorRange(12,
							Integer.valueOf(first).intValue() - 1, Integer
									.valueOf(last).intValue() - 1);
					return;
				} catch (Exception e) {
					return;
				}
			}

			// Integer.valueOf rejects surrounding spaces, so " 4" colours nothing.
			atom = Integer.valueOf(selection).intValue() - 1;
			this.fillColorRange(12, atom, atom);
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Draws atoms drawOrder[from] to drawOrder[to - 1]; newScale sets sphere, bond and font sizes.
	 */
	void paint(Graphics graphics, float newScale, int from, int to) {
		this.ensureLayout();
		// A partial range is reset to identity before sorting; a full range keeps the previous
		// order, which is often nearly sorted already.
		if (to - from < this.molecule.atomCount) {
			for (int n = to; --n >= from;) {
				this.drawOrder[n] = n;
			}
		}

		// Under 256 atoms the cocktail sort is used, otherwise the shell sort; both sort by
		// decreasing depth.
		if (to - from < 256) {
			this.sortDrawOrder(from, to);
		} else {
			this.shellSortByDepth(from, to);
		}

		// Fresh per-paint drawn flags; bonds flagged true in bondVisible start as already drawn.
		System.arraycopy(this.bondVisible, 0, this.bondDrawn, 0,
				this.molecule.bondCount);
		// Sizes depend only on the scale, so fonts and label offsets are rebuilt only when it
		// changes.
		if (this.scale != newScale) {
			this.scale = newScale;

			for (int n = 32; --n >= 0;) {
				// With scale 20 and radius 1.7 the half-size is 1.7 * 20 / 2 + 0.5 = 17.5,
				// truncated to 17; at scale 3 or below every type gets 2.
				this.labelSize[n] = newScale > 3.0F ? (int) (this.radii[n]
						* newScale / 2.0F + 0.5F) : 2;
			}

			// Bond half-width: scale 20 gives 20 / 8 + 0.5 = 3.
			this.radius = (int) (newScale / 8.0F + 0.5F);
			// The label font size follows the hydrogen sphere size, labelSize[0].
			this.font = new Font("SansSerif", Font.PLAIN, this.labelSize[0]);
			this.largeFont = new Font("SansSerif", Font.PLAIN,
					this.labelSize[0] * 3);
			FontMetrics metrics = graphics.getFontMetrics(this.font);
			// Half the ascent and half an X width, used to centre a label on the atom.
			this.labelDy = metrics.getAscent() >> 1;
			this.labelDx = metrics.charWidth('X') >> 1;
			graphics.setFont(this.font);
		}

		int bondRadius = this.radius;
		int bondWidth = bondRadius << 1;
		// Shade level for dots and bond caps: 2 up to radius 5, 5 from radius 11, else radius / 2,
		// so radius 8 gives 4.
		int bondShade = bondRadius <= 5 ? 2
				: (bondRadius >= 11 ? 5 : bondRadius >> 1);
		// Trace tubes are three times as wide as bonds.
		int traceRadius = this.radius * 3;
		int traceWidth = traceRadius << 1;
		// Up to traceRadius 5 the level is 2, from 11 it is 5, between it is bondWidth: radius 2
		// gives traceRadius 6 and level 4.
		int traceShade = traceRadius > 5 ? (traceRadius < 11 ? bondWidth : 5) : 2;

		for (int n = to; --n >= from;) {
			int atom = this.drawOrder[n];
			int x = this.screenX[atom];
			int y = this.screenY[atom];
			int atomStyle = this.style[atom];
			int color = this.colorIndex[atom];
			int type = this.atomType[atom];
			int label = this.labelMode[atom];
			// Carbon (type 1) is labelled only when label is 2 or more.
			boolean labeled = label != 0 && (type != 1 || label > 1);
			int size = this.labelSize[type];
			// Full-size sphere of diameter 2 * size; its label shows even for carbon, and no bonds
			// are drawn from it.
			if (atomStyle == 1) {
				graphics.drawImage(this.images[color], x - size, y
						- size, size << 1, size << 1, this.applet);
				if (label != 0) {
					graphics.setColor(this.labelColor);
					graphics.drawString(label == 1 ? elementSymbols[this.atomType[atom]]
							: new StringBuffer(String
									.valueOf(elementSymbols[this.atomType[atom]]))
									.append(atom + 1).toString(), x
							- this.labelDx, y + this.labelDy);
				}
				continue;
			}

			// Styles 0 to 3 draw the atom and then its bonds; style 4 is the trace, and other
			// values draw nothing.
			if (atomStyle < 4) {
				// Half-size sphere of diameter size, centred on the atom.
				if (atomStyle == 3) {
					graphics.drawImage(this.images[color], x
							- (size >> 1), y - (size >> 1),
							size, size, this.applet);
					if (label != 0) {
						graphics.setColor(this.labelColor);
						graphics.drawString(
								label == 1 ? elementSymbols[this.atomType[atom]]
										: new StringBuffer(
												String
														.valueOf(elementSymbols[this.atomType[atom]]))
												.append(atom + 1)
												.toString(),
								x - this.labelDx, y
										+ this.labelDy);
					}
				} else if (atomStyle == 2) {
					// An unlabelled dot is a disc as wide as a bond; a labelled one shows only its
					// text in the atom's colour.
					if (!labeled) {
						graphics.setColor(this.shades[(color << 3)
								+ bondShade]);
						graphics.fillOval(x - bondRadius, y - bondRadius,
								bondWidth, bondWidth);
					} else {
						// Mode 2 shows the atom name, a space and the 1-based number; other modes
						// the symbol.
						graphics.setColor(palette[color]);
						graphics.drawString(
								label == 1 ? elementSymbols[type]
										: (label == 2 ? new StringBuffer(
												String
														.valueOf(this.molecule.atomNames[atom]))
												.append(" ").append(
														atom + 1)
												.toString()
												: elementSymbols[type]),
								x - this.labelDx, y
										+ this.labelDy);
					}
				} else if (labeled) {
					// Style 0 draws no atom body, only its label, in the same forms as style 2.
					graphics.setColor(palette[color]);
					graphics.drawString(
							label == 1 ? elementSymbols[type]
									: (label == 2 ? new StringBuffer(
											String
													.valueOf(this.molecule.atomNames[atom]))
											.append(" ").append(
													atom + 1)
											.toString()
											: elementSymbols[type]),
							x - this.labelDx,
							y + this.labelDy);
				}

				// Walks this atom's indexed bonds, slots (atom << 3) + 1 up to + atomBondCount.
				for (int k = this.molecule.atomBondCount[atom]; --k >= 0;) {
					int bond = this.bondIndex[(atom << 3)
							+ k + 1];
					// The first end reached draws the whole bond, both halves included.
					if (!this.bondDrawn[bond]) {
						this.bondDrawn[bond] = true;
						int other = this.molecule.bondAtomB[bond] == atom ? this.molecule.bondAtomA[bond]
								: this.molecule.bondAtomB[bond];
						int otherX = this.screenX[other];
						int otherY = this.screenY[other];
						int otherColor = this.colorIndex[other];
						int otherStyle = this.style[other];
						int otherSize = this.labelSize[this.atomType[other]];
						int order = this.molecule.bondOrders[bond];
						// Each half of a bond is coloured by the atom at its end, split at the
						// midpoint.
						int midX = otherX + x >> 1;
						int midY = otherY + y >> 1;
						int dx = otherX - x;
						int dy = otherY - y;
						double length = Math.sqrt(dx * dx + dy
								* dy);
						// Unit direction of the bond on screen; if both atoms share a pixel the
						// length is 0, these are NaN, and every offset cast from them becomes 0.
						double sin = dy / length;
						double cos = dx / length;
						// True when the partner has neither a half-size sphere nor a shown label,
						// so its end needs no gap.
						boolean otherPlain = otherStyle != 3
								&& (this.labelMode[other] == 0
								|| this.labelMode[other] == 1 && this.atomType[other] == 1);
						int otherOffsetY = 0;
						int otherOffsetX = 0;
						int offsetY = 0;
						int offsetX = 0;
						// bonds start at the edge of drawn spheres or labels
						if (atomStyle == 3 || labeled) {
							// Bonds begin 0.4 * size from the centre; size 10 along the x axis
							// gives a 4 pixel gap.
							offsetX = (int) (cos * 0.4D * size);
							offsetY = (int) (sin * 0.4D * size);
						}

						if (!otherPlain) {
							otherOffsetX = (int) (cos * 0.4D * otherSize);
							otherOffsetY = (int) (sin * 0.4D * otherSize);
						}

						// Wide shaded tubes for styles other than 0 when bondRadius is at least 2;
						// they ignore bond order.
						if (atomStyle != 0 && bondRadius >= 2) {
							// A labelled atom without a sphere gets a round cap where its bond
							// starts.
							if (atomStyle != 3 && labeled) {
								graphics.setColor(this.shades[(color << 3)
										+ bondShade]);
								graphics.fillOval(x + offsetX - bondRadius,
										y + offsetY - bondRadius,
										bondWidth, bondWidth);
							}

							int[] xs = new int[4];
							int[] ys = new int[4];
							// A hidden partner (style 7) gets neither a cap nor its half of the
							// tube.
							if (otherStyle != 7) {
								if (otherStyle != 3 && !otherPlain) {
									graphics.setColor(this.shades[(otherColor << 3)
											+ bondShade]);
									graphics.fillOval(otherX - otherOffsetX - bondRadius,
											otherY - otherOffsetY - bondRadius,
											bondWidth, bondWidth);
								}

								// Bands from width bondRadius + 1 down to 1, each drawn over the
								// wider one before it, with its own shade, so the tube looks
								// rounded.
								for (int w = bondRadius + 2; --w > 0;) {
									int nx = (int) (-sin * w);
									int ny = (int) (cos * w);
									xs[0] = x + offsetX + nx;
									ys[0] = y + offsetY + ny;
									xs[1] = x + offsetX - nx;
									ys[1] = y + offsetY - ny;
									xs[2] = midX - nx;
									ys[2] = midY - ny;
									xs[3] = midX + nx;
									ys[3] = midY + ny;
									// Band w takes shade level w - 1, capped at 7.
									graphics.setColor(this.shades[(color << 3)
											+ (w - 1 < 8 ? w - 1 : 7)]);
									graphics.fillPolygon(new Polygon(xs, ys, 4));
									xs[0] = otherX - otherOffsetX + nx;
									ys[0] = otherY - otherOffsetY + ny;
									xs[1] = otherX - otherOffsetX - nx;
									ys[1] = otherY - otherOffsetY - ny;
									graphics.setColor(this.shades[(otherColor << 3)
											+ (w - 1 < 8 ? w - 1 : 7)]);
									graphics.fillPolygon(new Polygon(xs, ys, 4));
								}
								continue;
							}

							// hidden partner: draw only this atom's half
							for (int w = bondRadius + 2; --w > 0;) {
								int nx = (int) (-sin * w);
								int ny = (int) (cos * w);
								xs[0] = x + offsetX + nx;
								ys[0] = y + offsetY + ny;
								xs[1] = x + offsetX - nx;
								ys[1] = y + offsetY - ny;
								xs[2] = midX - nx;
								ys[2] = midY - ny;
								xs[3] = midX + nx;
								ys[3] = midY + ny;
								graphics.setColor(this.shades[(color << 3)
										+ (w - 1 < 8 ? w - 1 : 7)]);
								graphics.fillPolygon(new Polygon(xs, ys, 4));
							}
							continue;
						}

						// Thin path: single bonds are one line per half.
						if (order == 1) {
							graphics.setColor(palette[color]);
							graphics.drawLine(x + offsetX, y
									+ offsetY, midX, midY);
							if (otherStyle != 7) {
								graphics.setColor(palette[otherColor]);
								graphics.drawLine(midX, midY, otherX
										- otherOffsetX, otherY - otherOffsetY);
							}
							continue;
						}

						// Perpendicular offset of bondRadius pixels, spacing the lines of double
						// and triple bonds; other orders draw nothing here.
						int nx = (int) (-sin * bondRadius);
						int ny = (int) (cos * bondRadius);
						// Double bond: two lines, one either side of the centre line.
						if (order == 2) {
							graphics.setColor(palette[color]);
							graphics.drawLine(x + offsetX + nx,
									y + offsetY + ny,
									midX + nx,
									midY + ny);
							graphics.drawLine(x + offsetX - nx,
									y + offsetY - ny,
									midX - nx,
									midY - ny);
							if (otherStyle != 7) {
								graphics.setColor(palette[otherColor]);
								graphics.drawLine(midX + nx,
										midY + ny, otherX
												+ nx - otherOffsetX,
										otherY + ny - otherOffsetY);
								graphics.drawLine(midX - nx,
										midY - ny, otherX
												- nx - otherOffsetX,
										otherY - ny - otherOffsetY);
							}
							continue;
						}

						// Triple bond: the two offset lines plus the centre line.
						if (order == 3) {
							graphics.setColor(palette[color]);
							graphics.drawLine(x + offsetX + nx,
									y + offsetY + ny,
									midX + nx,
									midY + ny);
							graphics.drawLine(x + offsetX - nx,
									y + offsetY - ny,
									midX - nx,
									midY - ny);
							graphics.drawLine(x + offsetX,
									y + offsetY, midX,
									midY);
							if (otherStyle != 7) {
								graphics.setColor(palette[otherColor]);
								graphics.drawLine(midX, midY,
										otherX - otherOffsetX, otherY
												- otherOffsetY);
								graphics.drawLine(midX + nx,
										midY + ny, otherX
												+ nx - otherOffsetX,
										otherY + ny - otherOffsetY);
								graphics.drawLine(midX - nx,
										midY - ny, otherX
												- nx - otherOffsetX,
										otherY - ny - otherOffsetY);
							}
						}
					}
				}
				continue;
			}

			// Backbone trace: a disc three bond radii wide, then a tube to the next backbone atom.
			if (atomStyle == 4) {
				graphics.setColor(this.shades[(color << 3)
						+ traceShade]);
				graphics.fillOval(x - traceRadius, y - traceRadius, traceWidth, traceWidth);
				if (label != 0) {
					graphics.setFont(this.largeFont);
					// Label as residue name, sequence number, dash and chain id, in the large
					// font, right of the disc.
					graphics.drawString(
							new StringBuffer(String
									.valueOf(this.molecule.resName[atom]))
									.append(this.molecule.resSeq[atom])
									.append("-").append(
											this.molecule.chainId[atom])
									.toString(), x + traceWidth, y);
					graphics.setFont(this.font);
				}

				// The last backbone atom of a frame has -1 and draws only its disc.
				int next = this.chainNext[atom];
				if (next != -1) {
					int nextX = this.screenX[next];
					int nextY = this.screenY[next];
					int nextColor = this.colorIndex[next];
					int midX = nextX + x >> 1;
					int midY = nextY + y >> 1;
					int dx = nextX - x;
					int dy = nextY - y;
					double length = Math.sqrt(dx * dx + dy
									* dy);
					double sin = dy / length;
					double cos = dx / length;
					int[] xs = new int[4];
					int[] ys = new int[4];
					// traceRadius below 2 only when radius is 0, where thin lines replace the
					// tube.
					if (traceRadius < 2) {
						graphics.setColor(palette[color]);
						graphics.drawLine(x, y, midX, midY);
						graphics.setColor(palette[nextColor]);
						graphics.drawLine(midX, midY, nextX, nextY);
						continue;
					}

					// Same banded tube as for bonds, each half in the colour of its end.
					for (int w = traceRadius + 2; --w > 0;) {
						int nx = (int) (-sin * w);
						int ny = (int) (cos * w);
						xs[0] = x + nx;
						ys[0] = y + ny;
						xs[1] = x - nx;
						ys[1] = y - ny;
						xs[2] = midX - nx;
						ys[2] = midY - ny;
						xs[3] = midX + nx;
						ys[3] = midY + ny;
						graphics.setColor(this.shades[(color << 3)
								+ (w - 1 < 8 ? w - 1
										: 7)]);
						graphics.fillPolygon(new Polygon(xs,
								ys, 4));
						xs[0] = nextX + nx;
						ys[0] = nextY + ny;
						xs[1] = nextX - nx;
						ys[1] = nextY - ny;
						graphics.setColor(this.shades[(nextColor << 3)
								+ (w - 1 < 8 ? w - 1
										: 7)]);
						graphics.fillPolygon(new Polygon(xs,
								ys, 4));
					}
				}
			}
		}
	}

	protected void setLabelMode(int mode, int atom) {
		this.labelMode[atom] = mode;
	}

	/**
	 * Sets atoms from to to - 1.
	 */
	protected void setLabelModeRange(int mode, int from, int to) {
		for (int atom = to; --atom >= from;) {
			this.labelMode[atom] = mode;
		}

	}

	/**
	 * Restores the styles saved by pushStyle or the last applyStyleRange.
	 */
	protected void resetStyle() {
		System.arraycopy(this.savedStyle, 0, this.style, 0,
				this.molecule.atomCount);
	}

	/**
	 * Saves current styles, then shows defaultStyle; resetStyle undoes this.
	 */
	protected void pushStyle() {
		System.arraycopy(this.style, 0, this.savedStyle, 0,
				this.molecule.atomCount);
		System.arraycopy(this.defaultStyle, 0, this.style, 0,
				this.molecule.atomCount);
	}

	/**
	 * Sets styles of atoms from to to - 1 and then saves every atom's style. Style 4 traces the
	 * backbone and hides the rest. Mode 0 sets all, mode 1 hides hydrogens, mode 2 hides hetero
	 * atoms, mode 3 hides both.
	 */
	private void applyStyleRange(int newStyle, int mode, int from, int to) {
		int atom;
		if (newStyle == 4) {
			for (atom = to; --atom >= from;) {
				this.style[atom] = this.defaultStyle[atom] = !this.molecule.backboneFlags[atom] ? 7
						: 4;
			}
		} else {
			// Mode 0 leaves defaultStyle at 0, so pushStyle shows these atoms in style 0.
			if (mode == 0) {
				for (atom = to; --atom >= from;) {
					this.style[atom] = newStyle;
					this.defaultStyle[atom] = 0;
				}
			} else {
				int index;
				// Hydrogen is type 0.
				if (mode == 1 || mode == 3) {
					for (index = to; --index >= from;) {
						this.style[index] = this.defaultStyle[index] = this.atomType[index] != 0 ? newStyle
								: 7;
					}
				}

				if (mode >= 2) {
					for (index = to; --index >= from;) {
						// in mode 3 the hydrogens hidden above stay hidden
						this.style[index] = this.defaultStyle[index] = this.molecule.hetero[index] ? 7
								: (mode == 3 ? this.style[index] : newStyle);
					}
				}
			}
		}

		// Copies the whole molecule, not just the range, into savedStyle.
		System.arraycopy(this.style, 0, this.savedStyle, 0,
				this.molecule.atomCount);
	}

	protected void applyStyleAll(int newStyle, int mode) {
		this.applyStyleRange(newStyle, mode, 0, this.molecule.atomCount);
	}

	/**
	 * Uses residueColor, which exists only for formatType 2 with more than one residue; initAtoms
	 * already built the glyphs for these colours.
	 */
	protected void colorShapely() {
		for (int atom = this.molecule.atomCount; --atom >= 0;) {
			this.colorIndex[atom] = shapelyColors[this.residueColor[atom]];
		}

	}

	/**
	 * Colours first to last inclusive, building the colour's sphere first if needed.
	 */
	private void fillColorRange(int color, int first, int last) {
		if (this.images[color] == null) {
			this.createGlyph(this.background, color);
		}

		for (int atom = first; atom <= last; ++atom) {
			this.colorIndex[atom] = color;
		}

	}

	/**
	 * Schemes -2 to -7 copy tables built only for formatType 2 with more than one model; -7 also
	 * needs a secondary entry. Schemes 0 to 31 give every atom that palette colour.
	 * Anything else, including -1, colours by element. Only -1 keeps the per-element radii.
	 */
	protected void setColorScheme(int scheme) {
		if (scheme == -2) {
			System.arraycopy(this.residueColor, 0, this.colorIndex, 0,
					this.molecule.atomCount);
		} else if (scheme == -3) {
			// Each atom's residue colour mapped through shapelyColors.
			this.colorShapely();
		} else if (scheme == -4) {
			System.arraycopy(this.groupColor, 0, this.colorIndex, 0,
					this.molecule.atomCount);
		} else if (scheme == -5) {
			System.arraycopy(this.moleculeColor, 0, this.colorIndex, 0,
					this.molecule.atomCount);
		} else if (scheme == -6) {
			System.arraycopy(this.temperatureColor, 0, this.colorIndex, 0,
					this.molecule.atomCount);
		} else if (scheme == -7) {
			System.arraycopy(this.structureColor, 0, this.colorIndex, 0,
					this.molecule.atomCount);
		} else if (scheme >= 0 && scheme < 32) {
			// The whole molecule in one palette colour.
			this.fillColorRange(scheme, 0, this.molecule.atomCount - 1);
		} else {
			// Element colouring uses the atom type itself as palette index; initAtoms built a
			// glyph for every type present.
			System.arraycopy(this.atomType, 0, this.colorIndex, 0,
					this.molecule.atomCount);
		}

		this.resetRadii(scheme != -1);
	}

	/**
	 * Only colours that already have a glyph are rebuilt, and later ones are built on the new
	 * value. createGlyph also resets labelColor.
	 */
	protected void setBackground(int backgroundColor) {
		this.background = backgroundColor;
		// Every existing glyph and its shades are rebuilt with the new lighting and blend colour.
		for (int color = 32; --color >= 0;) {
			if (this.images[color] != null) {
				this.createGlyph(backgroundColor, color);
			}
		}

	}

	/**
	 * Takes effect when paint next sees a new scale, because labelSize is recomputed only then.
	 */
	protected void resetRadii(boolean uniform) {
		int index;
		if (uniform) {
			for (index = vdwRadii.length; --index >= 0;) {
				this.radii[index] = 1.7F;
			}
		} else {
			System.arraycopy(vdwRadii, 0, this.radii, 0, vdwRadii.length);
		}

	}

	/**
	 * Projects all atoms once; later paints reuse screenX, screenY and depth until layoutDone is
	 * cleared.
	 */
	protected void ensureLayout() {
		if (!this.layoutDone) {
			this.transform.transformPoints(this.molecule.atomX,
					this.molecule.atomY, this.molecule.atomZ, this.screenX,
					this.screenY, this.depth);
			this.layoutDone = true;
		}
	}

	// cocktail sort, deepest atoms first
	private void sortDrawOrder(int from, int to) {
		// Converts from to one below, so the first pass starts at from; to becomes the last index
		// after the first decrement.
		from--;

		do {
			if (from >= to) {
				return;
			}

			++from;
			--to;
			this.swapped = false;

			int index;
			int next;
			// Forward pass moves the smallest depth to the end of the range.
			for (index = from; index < to; ++index) {
				next = this.drawOrder[index + 1];
				if (this.depth[this.drawOrder[index]] < this.depth[next]) {
					this.drawOrder[index + 1] = this.drawOrder[index];
					this.drawOrder[index] = next;
					this.swapped = true;
				}
			}

			if (!this.swapped) {
				return;
			}

			// Backward pass moves the largest depth to the front; the ends then shrink by one
			// each.
			this.swapped = false;
			index = to;

			while (--index >= from) {
				next = this.drawOrder[index + 1];
				if (this.depth[this.drawOrder[index]] < this.depth[next]) {
					this.drawOrder[index + 1] = this.drawOrder[index];
					this.drawOrder[index] = next;
					this.swapped = true;
				}
			}
		} while (this.swapped);

	}

	/**
	 * Shell sort of drawOrder[from .. to - 1] by decreasing depth.
	 */
	private void shellSortByDepth(int from, int to) {
		int low = from;
		int high = to - 1;

		int gap;
		// Gap from the 1, 4, 13, 40 sequence: 1000 atoms give 999 / 9 = 111, so the gap starts at
		// 121 and runs 121, 40, 13, 4, 1.
		for (gap = 1; gap <= (high - low) / 9; gap = 3 * gap + 1) {
			;
		}

		while (gap > 0) {
			for (int index = low + gap; index <= high; ++index) {
				int pos = index;
				int atom = this.drawOrder[index];

				// Insertion step: shallower entries move up by gap while the held atom's depth is
				// greater.
				while (pos >= low + gap
						&& this.depth[atom] > this.depth[this.drawOrder[pos
								- gap]]) {
					this.drawOrder[pos] = this.drawOrder[pos - gap];
					pos -= gap;
				}

				this.drawOrder[pos] = atom;
			}

			gap /= 3;
		}

	}

	/**
	 * Finds the bounding box, centres on it and sets zoom so the largest side fits 90% of the
	 * smaller screen dimension.
	 */
	protected void computeBounds(int width, int height) {
		float minX = this.molecule.atomX[0];
		float maxX = minX;
		float minY = this.molecule.atomY[0];
		float maxY = minY;
		float minZ = this.molecule.atomZ[0];
		float maxZ = minZ;

		int atom;
		for (atom = this.molecule.atomCount; --atom >= 0;) {
			if (this.molecule.atomX[atom] < minX) {
				minX = this.molecule.atomX[atom];
			}

			if (this.molecule.atomX[atom] > maxX) {
				maxX = this.molecule.atomX[atom];
			}

			if (this.molecule.atomY[atom] < minY) {
				minY = this.molecule.atomY[atom];
			}

			if (this.molecule.atomY[atom] > maxY) {
				maxY = this.molecule.atomY[atom];
			}

			if (this.molecule.atomZ[atom] < minZ) {
				minZ = this.molecule.atomZ[atom];
			}

			if (this.molecule.atomZ[atom] > maxZ) {
				maxZ = this.molecule.atomZ[atom];
			}
		}

		// The largest of the three extents is used, so a rotated molecule still fits.
		float extent = maxX - minX;
		float extentY = maxY - minY;
		float extentZ = maxZ - minZ;
		if (extentY > extent) {
			extent = extentY;
		}

		if (extentZ > extent) {
			extent = extentZ;
		}

		// Extent 20 on 400 by 300 gives 20 and 15, so zoom 0.9 * 15 = 13.5; an extent of 0 divides
		// to Infinity.
		float zoomX = width / extent;
		float zoomY = height / extent;
		this.zoom = 0.9F * (zoomX < zoomY ? zoomX : zoomY);
		this.centerX = (maxX + minX) / 2.0F;
		this.centerY = (maxY + minY) / 2.0F;
		this.centerZ = (maxZ + minZ) / 2.0F;
	}

	/**
	 * For formatType 1 or 2, rebuilds bonds from distances within each frame, merges in file bonds
	 * for type 2, then fills bondIndex and the backbone chain links.
	 */
	private void buildBonds() {
		int count;
		int oldCount;
		if (this.molecule.formatType == 2
				|| this.molecule.formatType == 1) {
			count = 0;
			oldCount = this.molecule.bondCount;
			// File bonds are copied out because the distance pass overwrites the bond arrays from
			// index 0.
			int[] savedA = new int[oldCount];
			int[] savedB = new int[oldCount];
			byte[] bondCounts = new byte[this.molecule.atomCount];
			if (this.molecule.formatType == 2 && oldCount > 0) {
				System.arraycopy(this.molecule.bondAtomA, 0, savedA, 0,
						oldCount);
				System.arraycopy(this.molecule.bondAtomB, 0, savedB, 0,
						oldCount);
			}

			int first;
			int second;
			// bond atoms closer than the sum of their covalent radii
			for (int frame = 0; frame < this.molecule.frameCount; ++frame) {
				// Pairs are taken only within one frame, so frames never bond to each other.
				for (first = this.molecule.frameStarts[frame]; first < this.molecule.frameStarts[frame + 1]; ++first) {
					for (second = first + 1; second < this.molecule.frameStarts[frame + 1]; ++second) {
						// Carbon to carbon bonds below 0.77 + 0.77 + 0.1 = 1.64; a 1.54 distance
						// bonds, and carbon to hydrogen needs under 1.24.
						if (this.distance(first, second) < covalentRadii[this.atomType[first]]
								+ covalentRadii[this.atomType[second]] + 0.1F) {
							this.molecule.bondAtomA[count] = first;
							this.molecule.bondAtomB[count] = second;
							this.molecule.bondOrders[count] = 1;
							++bondCounts[first];
							++bondCounts[second];
							++count;
							// Grows the arrays before the next write needs a slot beyond
							// molecule.bondCount.
							if (count >= this.molecule.bondCount) {
								this.molecule.resizeBonds(count + 32);
							}
						}
					}
				}
			}

			// merge the bonds given in the file
			if (this.molecule.formatType == 2 && oldCount > 0) {
				for (first = 0; first < oldCount; ++first) {
					boolean found = false;
					int pos = 0;
					int a = savedA[first];
					int b = savedB[first];

					// Distance bonds come out with bondAtomA ascending and, per atom, bondAtomB
					// ascending, so a file bond is sought only in the run for its first atom.
					while (pos < count && this.molecule.bondAtomA[pos] != a) {
						++pos;
					}

					while (pos < count
							&& this.molecule.bondAtomA[pos] == a) {
						if (this.molecule.bondAtomB[pos] == b) {
							found = true;
							break;
						}

						++pos;
					}

					// pos is the end of that run, or count when the first atom has no run, so the
					// bond goes after the run or at the end.
					if (!found) {
						// A file bond is added only while both atoms hold fewer than 8 bonds, the
						// most the bond index keeps per atom. The tail moves up one slot to make
						// room at pos.
						if (bondCounts[a] < 8 && bondCounts[b] < 8) {
							System.arraycopy(this.molecule.bondAtomA, pos,
									this.molecule.bondAtomA, pos + 1, count - pos);
							System.arraycopy(this.molecule.bondAtomB, pos,
									this.molecule.bondAtomB, pos + 1, count - pos);
							System.arraycopy(this.molecule.bondOrders, pos,
									this.molecule.bondOrders, pos + 1, count - pos);
							this.molecule.bondAtomA[pos] = a;
							this.molecule.bondAtomB[pos] = b;
							this.molecule.bondOrders[pos] = 1;
							++bondCounts[a];
							++bondCounts[b];
							++count;
							if (count >= this.molecule.bondCount) {
								this.molecule.resizeBonds(count + 32);
							}
						}
					}
				}
			}

			// Trims the arrays to the bonds actually found.
			this.molecule.resizeBonds(count);
		}

		// New per-bond flag arrays, all false, sized to the final bond count.
		this.bondDrawn = new boolean[this.molecule.bondCount];
		this.bondVisible = new boolean[this.molecule.bondCount];

		int a;
		int b;
		for (int bond = 0; bond < this.molecule.bondCount; ++bond) {
			a = this.molecule.bondAtomA[bond];
			b = this.molecule.bondAtomB[bond];
			// Each atom indexes at most 8 bonds, in bondIndex[(atom << 3) + 1] up to [(atom << 3)
			// + atomBondCount[atom]]. A bond that would give either end a ninth stays in the list
			// but is never reached from paint's per-atom loop.
			if (this.molecule.atomBondCount[a] + 1 < 9
					&& this.molecule.atomBondCount[b] + 1 < 9) {
				this.molecule.atomBondCount[a]++;
				this.molecule.atomBondCount[b]++;
				this.bondIndex[(a << 3)
						+ this.molecule.atomBondCount[a]] = bond;
				this.bondIndex[(b << 3)
						+ this.molecule.atomBondCount[b]] = bond;
			}
		}

		// Links backbone atoms into a chain per frame for trace drawing.
		if (this.molecule.formatType == 2
				&& this.molecule.residueCount > 1) {
			this.chainNext = new int[this.molecule.atomCount];

			for (int frame = 0; frame < this.molecule.frameCount; ++frame) {
				int current;
				// Skips to the first backbone atom, or stops at the frame's last atom if none
				// exists.
				for (current = this.molecule.frameStarts[frame]; current < this.molecule.frameStarts[frame + 1] - 1
						&& !this.molecule.backboneFlags[current]; ++current) {
					;
				}

				// Frame atoms 10 to 15 with backbone 11 and 13 give 11 to 13, 13 to -1, others -1;
				// atom 10, before the first, keeps 0 but style 4 hides it.
				for (int next = current + 1; next < this.molecule.frameStarts[frame + 1]; ++next) {
					if (this.molecule.backboneFlags[next]) {
						this.chainNext[current] = next;
						current = next;
					} else {
						this.chainNext[next] = -1;
					}
				}

				this.chainNext[current] = -1;
			}
		}

	}

	/**
	 * Sets atom types and the colour tables used by setColorScheme, building each needed glyph
	 * along the way.
	 */
	private void initAtoms() {
		int atom;
		for (atom = this.molecule.atomCount; --atom >= 0;) {
			this.drawOrder[atom] = atom;
			// Type from the first character and the upper-cased second one, or a space for
			// one-letter names; the first character is not upper-cased.
			this.atomType[atom] = atomTypeFromSymbol(
					this.molecule.atomNames[atom].charAt(0),
					this.molecule.atomNames[atom].length() > 1 ? Character
							.toUpperCase(this.molecule.atomNames[atom]
									.charAt(1)) : ' ');
			if (this.images[this.atomType[atom]] == null) {
				this.createGlyph(this.background, this.atomType[atom]);
			}
		}

		this.moleculeColor = new int[this.molecule.atomCount];

		int index;
		for (int frame = 0; frame < this.molecule.frameCount; ++frame) {
			for (index = this.molecule.frameStarts[frame]; index < this.molecule.frameStarts[frame + 1]; ++index) {
				// Frame 0 gets 2, frame 29 gets 31, frame 30 wraps to 2.
				this.moleculeColor[index] = frame % 30 + 2;
				if (this.images[this.moleculeColor[index]] == null) {
					this.createGlyph(this.background,
							this.moleculeColor[index]);
				}
			}
		}

		if (this.molecule.formatType == 2
				&& this.molecule.residueCount > 1) {
			this.residueColor = new int[this.molecule.atomCount];
			this.groupColor = new int[this.molecule.atomCount];
			this.temperatureColor = new int[this.molecule.atomCount];
			float tempStep = 0.0F;
			float tempMax = 0.0F;
			float tempMin = 100.0F;
			// Min and max are scanned only when the first atom's factor is nonzero; otherwise
			// tempMin stays 100 and tempStep 0.
			if (this.molecule.tempFactor[0] != 0.0F) {
				index = this.molecule.atomCount;

				while (--index >= 0) {
					if (this.molecule.tempFactor[index] < tempMin) {
						tempMin = this.molecule.tempFactor[index];
					}
					if (this.molecule.tempFactor[index] > tempMax) {
						tempMax = this.molecule.tempFactor[index];
					}
				}

				tempStep = (tempMax - tempMin) / 10.0F;
			}

			// the bands give colours 15 to 25
			for (index = 15; index <= 25; ++index) {
				this.createGlyph(this.background, index);
			}

			for (int frame = 0; frame < this.molecule.frameCount; ++frame) {
				// Ten sequence bands per frame: 50 residues give a step of 5.
				float seqStep = this.molecule.residuesPerChain[frame] / 10.0F;

				for (index = this.molecule.frameStarts[frame]; index < this.molecule.frameStarts[frame + 1]; ++index) {
					// Second and third characters are taken as they are, with a space for short
					// names.
					this.residueColor[index] = residueColorFromName(
							this.molecule.resName[index].charAt(0),
							this.molecule.resName[index].length() > 1 ? this.molecule.resName[index]
									.charAt(1) : ' ',
							this.molecule.resName[index].length() > 2 ? this.molecule.resName[index]
									.charAt(2) : ' ');
					if (!this.molecule.hetero[index]) {
						int band;
						// band counts thresholds tempMin + tempStep * k, k from 0 to 9, that the
						// factor exceeds: min 10, step 2 and factor 15 give band 3, colour 22.
						for (band = 0; band < 10
								&& this.molecule.tempFactor[index] > tempMin
										+ tempStep * band; ++band) {
							;
						}

						this.temperatureColor[index] = 25 - band;

						// With step 5, resSeq 12 exceeds 0, 5 and 10 but not 15, so band 3 and
						// colour 22.
						for (band = 0; band < 10
								&& this.molecule.resSeq[index] > (int) (seqStep * band + 0.5F); ++band) {
							;
						}

						this.groupColor[index] = 25 - band;
					} else {
						// Hetero atoms use their element colour in both band tables.
						this.temperatureColor[index] = this.groupColor[index] = this.atomType[index];
					}

					if (this.images[this.residueColor[index]] == null) {
						this.createGlyph(this.background,
								this.residueColor[index]);
					}

					// Glyph for the shapely colour too, so colorShapely never meets a missing
					// image.
					if (this.images[shapelyColors[this.residueColor[index]]] == null) {
						this.createGlyph(this.background,
								shapelyColors[this.residueColor[index]]);
					}
				}
			}

			// structureColor exists only when secondary entries are present.
			if (this.molecule.secondaryCount > 0) {
				this.structureColor = new int[this.molecule.atomCount];

				// each entry: chain, color, first residue, last residue
				for (int entry = 0; entry < this.molecule.secondaryCount; ++entry) {
					int chain = this.molecule.secondaryInfo[entry * 4];
					int structColor = this.molecule.secondaryInfo[entry * 4 + 1];
					if (this.images[structColor] == null) {
						this.createGlyph(this.background, structColor);
					}

					int firstRes = this.molecule.secondaryInfo[entry * 4 + 2];
					int lastRes = this.molecule.secondaryInfo[entry * 4 + 3];

					for (int frame = 0; frame < this.molecule.frameCount; ++frame) {
						// Character.getNumericValue maps digits to 0 to 9 and letters to 10 to 35,
						// so chain A matches value 10.
						if (chain == Character
								.getNumericValue(this.molecule.chainId[this.molecule.frameStarts[frame]])) {
							for (int pos = this.molecule.frameStarts[frame]; pos < this.molecule.frameStarts[frame + 1]; ++pos) {
								// The scan stops at the first atom past lastRes, relying on resSeq
								// ascending within the frame.
								if (this.molecule.resSeq[pos] >= firstRes) {
									if (this.molecule.resSeq[pos] > lastRes) {
										break;
									}

									this.structureColor[pos] = structColor;
								}
							}
						}
					}
				}
			}
		}

	}

	// renders a shaded sphere image and its shade table for one palette color
	private void createGlyph(int backgroundColor, int color) {
		// Bits 16 to 23 of backgroundColor give the grey the shades blend toward and pick the
		// label colour.
		int bgRed = backgroundColor >> 16 & 255;
		// the light direction x and y, signed bytes from -16 to 16
		int lightX = (byte) (backgroundColor >> 8);
		int lightY = (byte) backgroundColor;
		int maxShade = 0;
		// Each sphere is a 96 by 96 indexed image, scaled when drawn.
		int size = 96;
		byte[] pixels = new byte[size * size];
		int half = size / 2;

		int row;
		int levels;
		int red;
		int green;
		int blue;
		for (row = size; --row >= 0;) {
			// Half chord of the circle at this row, rounded; pixels outside stay 0.
			int halfWidth = (int) (Math.sqrt(half * half - (row - half) * (row - half)) + 0.5D);
			int pos = row * size + half - halfWidth;

			for (int col = -halfWidth; col < halfWidth; ++col) {
				int sx = col + lightX;
				int sy = row - half + lightY;
				// Shade is the distance from the light spot, so pixels nearest it take the lowest
				// indexes.
				int shade = (int) (Math.sqrt(sx * sx + sy * sy) + 0.5D);
				if (shade > maxShade) {
					maxShade = shade;
				}

				// Index 0 is kept for outside the disc, so a pixel at the light spot is stored as
				// 1.
				pixels[pos++] = (byte) (shade <= 0 ? 1 : shade);
			}
		}

		levels = maxShade;
		red = palette[color].getRed();
		green = palette[color].getGreen();
		blue = palette[color].getBlue();
		byte[] reds = new byte[levels + 1];
		byte[] greens = new byte[levels + 1];
		byte[] blues = new byte[levels + 1];
		reds[0] = 0;
		greens[0] = 0;
		blues[0] = 0;
		float fraction;
		int level;
		// On a dark background level 0 is the pure colour and the top level is grey bgRed; red on
		// black at half the levels gives 127.
		if (bgRed < 192) {
			for (level = levels + 1; --level >= 0;) {
				fraction = (float) level / levels;
				reds[level] = (byte) (red + (bgRed - red)
						* fraction);
				greens[level] = (byte) (green + (bgRed - green)
						* fraction);
				blues[level] = (byte) (blue + (bgRed - blue)
						* fraction);
			}
		} else {
			// On a light background level 0 is white and the top level is the pure colour.
			for (level = levels + 1; --level >= 0;) {
				fraction = (float) level / levels;
				reds[level] = (byte) (255.0F + (red - 255)
						* fraction);
				greens[level] = (byte) (255.0F + (green - 255)
						* fraction);
				blues[level] = (byte) (255.0F + (blue - 255)
						* fraction);
			}
		}

		// Eight samples at levels / 10 * (k + 2): 80 levels give indexes 16, 24 and so on up to
		// 72. Bytes above 127 read back negative, hence the added 256.
		for (level = 8; --level >= 0;) {
			int sample = levels / 10 * (level + 2);
			this.shades[(color << 3) + level] = new Color(
					reds[sample] < 0 ? reds[sample] + 256 : reds[sample],
					greens[sample] < 0 ? greens[sample] + 256 : greens[sample],
					blues[sample] < 0 ? blues[sample] + 256 : blues[sample]);
		}

		// The last argument makes index 0 transparent, so only the disc shows.
		IndexColorModel model = new IndexColorModel(6, levels + 1, reds, greens,
				blues, 0);
		this.images[color] = this.applet.createImage(new MemoryImageSource(size,
				size, model, pixels, 0, size));
		// Labels are black when the background's red part exceeds 192, white otherwise.
		this.labelColor = bgRed > 192 ? Color.black : Color.white;
	}

	/**
	 * Maps the first three characters of a residue name to a palette colour from 0 to 31: ALA
	 * gives 1, GLY 0, GLU 15, GLN 21; unmatched first characters give 12.
	 */
	private static final int residueColorFromName(char first, char second, char third) {
		if (first == 'A') {
			if (second == 'D') {
				return 2;
			} else if (second == 'C') {
				return 20;
			} else if (second == 'L') {
				return 1;
			} else if (second == 'R') {
				return 24;
			} else if (second == 'S') {
				return third == 'P' ? 14 : 22;
			} else
				return 2;
		} else if (first == 'C') {
			if (second == 'Y') {
				return third == 'T' ? 10 : 4;
			} else if (second == 'P') {
				return 16;
			} else
				return 10;
		} else if (first == 'G') {
			return second == 'L' ? (third != 'N' && third != 'X' ? (third == 'Y' ? 0
					: (third != 'U' && third != 'H' ? 31 : 15)) : 21) : 7;
		} else if (first == 'H') {
			if (second == 'I') {
				return 3;
			} else if (second == 'O') {
				return 11;
			} else if (second == 'Y') {
				return 30;
			} else if (second == '2') {
				return third == 'U' ? 8 : 11;
			} else
				return 19;
		} else if (first == 'I') {
			return second == 'L' ? 29 : 8;
		} else if (first == 'L') {
			return second == 'Y' ? 23 : 28;
		} else if (first == 'M') {
			if (second == 'E') {
				return 18;
			} else {
				return second == '2' ? (third == 'G' ? 7 : 2) : 20;
			}
		} else if (first == 'N') {
			return 20;
		} else if (first == 'O') {
			return second == 'M' ? (third == 'C' ? 10 : 7) : 12;
		} else if (first == 'P') {
			return second == 'R' ? 16 : (second == 'H' ? 26
					: (second == 'C' ? 19 : (second == 'S' ? 8 : 5)));
		} else if (first == 'S') {
			return 17;
		} else if (first == 'T') {
			if (second == 'H') {
				return third == 'R' ? 5 : 6;
			} else if (second == 'R') {
				return 9;
			} else if (second == 'Y') {
				return 25;
			} else
				return second == 'I' ? 11 : 6;
		} else if (first == 'U') {
			return 8;
		} else if (first == 'V') {
			return 27;
		} else if (first == 'W') {
			return second == 'A' ? 11 : 12;
		} else if (first == '+') {
			if (second == 'A') {
				return 2;
			} else if (second == 'C') {
				return 10;
			} else if (second == 'G') {
				return 7;
			} else if (second == 'T') {
				return 6;
			} else if (second == 'U') {
				return 8;
			} else
				return second == 'I' ? 13 : 12;
		} else {
			if (first == '1' || first == '2' || first == '7') {
				if (second == 'M') {
					return third == 'A' ? 2 : 7;
				}
			}

			if (first == '5') {
				return second == 'M' ? (third == 'C' ? 10 : 8) : 12;
			} else
				return 12;
		}
	}

	/**
	 * Maps a first character and upper-cased second character to an element index: CL gives 7, a C
	 * followed by A gives 1, and anything unmatched gives 12.
	 */
	private static final int atomTypeFromSymbol(char first, char second) {
		if (first == 'H') {
			return second != 'F' && second != 'G' ? 0 : 12;
		} else if (first == 'C') {
			return second == 'L' ? 7 : (second == 'U' ? 14 : (second == 'O' ? 23
					: (second == 'R' ? 22 : (second == 'S' ? 12 : 1))));
		} else if (first == 'O') {
			return second == 'S' ? 12 : 2;
		} else if (first == 'N') {
			return (second == 'A' ? 24 : (second == 'I' ? 9 : 3));
		} else if (first == 'S') {
			return (second == 'I' ? 18 : (second == 'N' ? 20 : (second != 'E'
					&& second != 'B' && second != 'C' ? 4 : 12)));
		} else if (first == 'P') {
			return (second == 'D' || second == 'B' || second == 'T' || second == 'O' ? 12
					: 5);
		} else if (first == 'F') {
			return second == 'E' ? 17 : 6;
		} else if (first == 'M') {
			return second == 'G' ? 28 : (second == 'N' ? 21 : 25);
		} else if (first == 'I') {
			return second == ' ' ? 8 : 12;
		} else if (first == 'K') {
			return second == ' ' ? 10 : 12;
		} else if (first == 'B') {
			return (second == 'R' ? 13 : (second == ' ' ? 16 : (second == 'A' ? 19 : 12)));
		} else if (first == 'A') {
			return (second == 'L' ? 26 : (second == 'G' ? 25 : (second == 'U' ? 29 : 12)));
		} else if (first == 'L') {
			return second == 'I' ? 15 : 12;
		} else if (first == 'T') {
			return second == 'I' ? 27 : 12;
		} else {
			return first == 'Z' ? (second == 'N' ? 30 : 12) : 12;
		}
	}

	/**
	 * Each step feeds the next: atom types before bonds, colour tables before setColorScheme,
	 * backbone and hetero flags before the styles.
	 */
	MoleculeView(Applet applet, Molecule molecule, boolean uniformRadii, int colorScheme, int background,
			int initialStyle, int styleMode, boolean labels, String selection, int width, int height) {
		this.applet = applet;
		this.molecule = molecule;
		this.background = background;
		this.transform = new Transform3D();
		this.style = new int[molecule.atomCount];
		this.defaultStyle = new int[molecule.atomCount];
		this.savedStyle = new int[molecule.atomCount];
		this.labelMode = new int[molecule.atomCount];
		this.atomType = new int[molecule.atomCount];
		this.screenX = new int[molecule.atomCount];
		this.screenY = new int[molecule.atomCount];
		this.depth = new int[molecule.atomCount];
		this.drawOrder = new int[molecule.atomCount];
		this.colorIndex = new int[molecule.atomCount];
		this.bondIndex = new int[molecule.atomCount << 3];
		this.radii = new float[32];
		this.labelSize = new int[32];
		this.labelColor = Color.black;
		// Needs applet and background set, since createGlyph uses both.
		this.initAtoms();
		this.buildBonds();
		this.resetRadii(uniformRadii && colorScheme != -1);
		this.setColorScheme(colorScheme);
		this.applyStyleAll(initialStyle, styleMode);
		this.setLabelModeRange(labels ? 1 : 0, 0, molecule.atomCount);
		if (selection != null) {
			this.parseSelection(selection);
		}

		// 0 matches no real scale, forcing paint to size fonts and spheres the first time.
		this.scale = 0.0F;
		this.computeBounds(width, height);
	}
}

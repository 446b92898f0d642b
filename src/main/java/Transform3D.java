/**
 * Holds an affine transform (a 3×3 matrix plus translation) and applies it to coordinate arrays,
 * producing int results. By the code, the x output row is (m00, m01, m20, tx), the y row (m10,
 * m11, m21, ty) and the z row (m02, m12, m22, tz). Every rotation, scale, translation and multiply
 * is applied after the transform already held, so call order decides the result. setIdentity and
 * copyFrom reset the state.
 */
class Transform3D {

  /**
   * π/180, for converting degrees to radians.
   */
  private static final float DEG_TO_RAD = 0.017453292f;
  private float m00, m01, m02, m10, m11, m12, m20, m21, m22, tx, ty, tz;

  /**
   * The int arrays must be at least as long as pX. The cast truncates toward zero, so 2.9 becomes
   * 2 and -2.9 becomes -2.
   */
  protected void transformPoints(float[] pX, float[] pY, float[] pZ, int[] tX, int[] tY, int[] tZ) {
    int loopcount = pX.length;

    while (--loopcount >= 0) {
      tX[loopcount] = (int) (pX[loopcount] * m00 + pY[loopcount] * m01 + pZ[loopcount] * m20 + tx);
      tY[loopcount] = (int) (pX[loopcount] * m10 + pY[loopcount] * m11 + pZ[loopcount] * m21 + ty);
      tZ[loopcount] = (int) (pX[loopcount] * m02 + pY[loopcount] * m12 + pZ[loopcount] * m22 + tz);
    }
  }

  /**
   * Replaces this with t3d applied after it: a point is mapped first by the old state, then by
   * t3d.
   */
  protected void multiply(Transform3D t3d) {
    // all new values are computed before any is stored, so t3d may be this
    float nm00 = m00 * t3d.m00 + m10 * t3d.m01 + m02 * t3d.m20;
    float nm01 = m01 * t3d.m00 + m11 * t3d.m01 + m12 * t3d.m20;
    float nm20 = m20 * t3d.m00 + m21 * t3d.m01 + m22 * t3d.m20;
    float ntx = tx * t3d.m00 + ty * t3d.m01 + tz * t3d.m20 + t3d.tx;

    float nm10 = m00 * t3d.m10 + m10 * t3d.m11 + m02 * t3d.m21;
    float nm11 = m01 * t3d.m10 + m11 * t3d.m11 + m12 * t3d.m21;
    float nm21 = m20 * t3d.m10 + m21 * t3d.m11 + m22 * t3d.m21;
    float nty = tx * t3d.m10 + ty * t3d.m11 + tz * t3d.m21 + t3d.ty;

    float nm02 = m00 * t3d.m02 + m10 * t3d.m12 + m02 * t3d.m22;
    float nm12 = m01 * t3d.m02 + m11 * t3d.m12 + m12 * t3d.m22;
    float nm22 = m20 * t3d.m02 + m21 * t3d.m12 + m22 * t3d.m22;
    float ntz = tx * t3d.m02 + ty * t3d.m12 + tz * t3d.m22 + t3d.tz;

    m00 = nm00;
    m01 = nm01;
    m20 = nm20;
    tx = ntx;
    m10 = nm10;
    m11 = nm11;
    m21 = nm21;
    ty = nty;
    m02 = nm02;
    m12 = nm12;
    m22 = nm22;
    tz = ntz;
  }

  /**
   * Rotates about z after the current transform by mixing the x and y rows; the old y row is saved
   * because the x update needs it. At 90 degrees a point mapped to (1,0,z) ends at (0,1,z).
   */
  protected void rotateZ(float angleZ) {
    float cz = cosDeg(angleZ);
    float sz = sinDeg(angleZ);

    float tm10 = m10, tm11 = m11, tm21 = m21, tty = ty;

    m10 = tm10 * cz + m00 * sz;
    m11 = tm11 * cz + m01 * sz;
    m21 = tm21 * cz + m20 * sz;
    ty = tty * cz + tx * sz;

    m00 = m00 * cz - tm10 * sz;
    m01 = m01 * cz - tm11 * sz;
    m20 = m20 * cz - tm21 * sz;
    tx = tx * cz - tty * sz;
  }

  /**
   * Same scheme about x, mixing the y and z rows.
   */
  protected void rotateX(float angleX) {
    float cx = cosDeg(angleX);
    float sx = sinDeg(angleX);

    float tm10 = m10, tm11 = m11, tm21 = m21, tty = ty;

    m10 = tm10 * cx + m02 * sx;
    m11 = tm11 * cx + m12 * sx;
    m21 = tm21 * cx + m22 * sx;
    ty = tty * cx + tz * sx;

    m02 = m02 * cx - tm10 * sx;
    m12 = m12 * cx - tm11 * sx;
    m22 = m22 * cx - tm21 * sx;
    tz = tz * cx - tty * sx;
  }

  /**
   * Same scheme about y, mixing the x and z rows; here the x row is saved.
   */
  protected void rotateY(float angleY) {
    float cy = cosDeg(angleY);
    float sy = sinDeg(angleY);

    float tm00 = m00, tm01 = m01, tm20 = m20, ttx = tx;

    m00 = tm00 * cy + m02 * sy;
    m01 = tm01 * cy + m12 * sy;
    m20 = tm20 * cy + m22 * sy;
    tx = ttx * cy + tz * sy;

    m02 = m02 * cy - tm00 * sy;
    m12 = m12 * cy - tm01 * sy;
    m22 = m22 * cy - tm20 * sy;
    tz = tz * cy - ttx * sy;
  }

  protected void translate(float tranX, float tranY, float tranZ) {
    tx += tranX;
    ty += tranY;
    tz += tranZ;
  }

  /**
   * Scales each output axis, translation included, so an earlier translate is scaled too:
   * translate(5,0,0) then scale(2,1,1) leaves tx at 10.
   */
  protected void scale(float scaleX, float scaleY, float scaleZ) {
    m00 *= scaleX;
    m01 *= scaleX;
    m20 *= scaleX;
    tx *= scaleX;

    m10 *= scaleY;
    m11 *= scaleY;
    m21 *= scaleY;
    ty *= scaleY;

    m02 *= scaleZ;
    m12 *= scaleZ;
    m22 *= scaleZ;
    tz *= scaleZ;
  }

  protected void uniformScale(float scale) {
    m00 *= scale;
    m01 *= scale;
    m20 *= scale;
    tx *= scale;

    m10 *= scale;
    m11 *= scale;
    m21 *= scale;
    ty *= scale;

    m02 *= scale;
    m12 *= scale;
    m22 *= scale;
    tz *= scale;
  }

  protected void copyFrom(Transform3D t3d) {
    m00 = t3d.m00;
    m01 = t3d.m01;
    m20 = t3d.m20;
    tx = t3d.tx;

    m10 = t3d.m10;
    m11 = t3d.m11;
    m21 = t3d.m21;
    ty = t3d.ty;

    m02 = t3d.m02;
    m12 = t3d.m12;
    m22 = t3d.m22;
    tz = t3d.tz;
  }

  protected void setIdentity() {
    m00 = 1f;
    m01 = 0f;
    m20 = 0f;
    tx = 0f;
    m10 = 0f;
    m11 = 1f;
    m21 = 0f;
    ty = 0f;
    m02 = 0f;
    m12 = 0f;
    m22 = 1f;
    tz = 0f;
  }

  /**
   * Starts as a copy of t3d; the fields are floats, so later changes to either do not affect the
   * other.
   */
  Transform3D(Transform3D t3d) {
    copyFrom(t3d);
  }

  Transform3D() {
    setIdentity();
  }

  private static float cosDeg(float deg) {
    return (float) Math.cos(deg * DEG_TO_RAD);
  }

  private static float sinDeg(float deg) {
    return (float) Math.sin(deg * DEG_TO_RAD);
  }
}

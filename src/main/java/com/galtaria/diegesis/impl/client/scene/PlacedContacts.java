/*
 * Computes contact points between two oriented boxes, each given as a centre, three axes and
 * half-extents. Face axes are used as passed, so they must be unit length for the overlap
 * arithmetic to hold. `boxBox` runs the separating-axis test, picks an axis with a pull toward
 * `previousAxis`, and orients the normal from B to A. It then calls `face`, which clips and
 * reduces to at most four points, or `edges`, which gives one point. Every scratch vector is an
 * instance field reused on each call, so an instance serves one call at a time. The caller's
 * Manifold is overwritten on each call, and feeding `out.axis` back as `previousAxis` keeps the
 * chosen axis steady between frames.
 */
package com.galtaria.diegesis.impl.client.scene;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Oriented-box contacts: SAT picks a separating axis, then either a reference face is clipped
 * against the incident face (up to four manifold points) or an edge-edge pair gives one point.
 * Allocation-free after construction.
 */
public final class PlacedContacts {
    public static final int MOST = 4;

    /** Up to {@link #MOST} contact points, each with its own penetration depth. */
    public static final class Manifold {
        /**
         * Only the first count entries of the arrays are valid; later slots keep stale values.
         */
        public int count;
        /**
         * Unit normal pointing from box B toward box A.
         */
        public final Vector3f normal = new Vector3f();
        /** Separation axis index 0-14: 0-2 faces of A, 3-5 faces of B, 6-14 edge pairs. */
        public int axis;
        /** Contact point on box A and on box B for each point. */
        public final Vector3f[] onA = new Vector3f[MOST], onB = new Vector3f[MOST];
        /**
         * Positive depth means the boxes penetrate at that point. Depths down to -margin are kept
         * for near-touching points.
         */
        public final float[] depth = new float[MOST];
        /**
         * All point vectors are allocated here once and overwritten with set() afterwards.
         */
        public Manifold() {
            for (int i = 0; i < MOST; i++) { onA[i] = new Vector3f(); onB[i] = new Vector3f(); }
        }
    }

    // Hysteresis for axis selection:
    private static final float KEEP_SHARE = 0.05f; // share of the overlap the previous axis may lose by
    /**
     * Added on top of the proportional share so tiny overlaps still get some stickiness.
     */
    private static final float KEEP_HAIR = 0.005f; // absolute floor for shallow overlaps
    private static final float EDGE_HAIR = 0.01f; // edge axes must win clearly
    private static final float EDGE_SHARE = 0.05f;

    /**
     * Centre offset A minus B, used both for the overlap test and for orienting the normal.
     */
    private final Vector3f between = new Vector3f();
    private final Vector3f axis = new Vector3f(), best = new Vector3f(), kept = new Vector3f();
    private final Vector3f faceRef = new Vector3f();
    private final Vector3f refN = new Vector3f(), faceInc = new Vector3f(), incN = new Vector3f();
    private final Vector3f edgeA = new Vector3f(), edgeB = new Vector3f(), rel = new Vector3f();
    /**
     * Clipping four corners against four planes yields at most eight vertices, so sixteen slots
     * leave headroom.
     */
    private final Vector3f[] poly = new Vector3f[16], clip = new Vector3f[16],
            pts = new Vector3f[16];
    /**
     * Signed distances of the kept points from the reference face; negative values are below it,
     * that is, penetrating.
     */
    private final float[] seps = new float[16];
    public PlacedContacts() {
        for (int i = 0; i < 16; i++) {
            poly[i] = new Vector3f(); clip[i] = new Vector3f(); pts[i] = new Vector3f();
        }
    }

    private static float get(Vector3fc v, int axis) {
        return axis == 0 ? v.x() : axis == 1 ? v.y() : v.z();
    }

    /**
     * Radius of the box's projection onto n. Example: an axis-aligned box with half (1,2,3) and
     * n=(0,1,0) gives 2.
     */
    private static float reach(Vector3fc[] axes, Vector3fc half, Vector3fc n) {
        return half.x() * Math.abs(axes[0].dot(n)) + half.y() * Math.abs(axes[1].dot(n))
                + half.z() * Math.abs(axes[2].dot(n));
    }

    /**
     * Tests two oriented boxes on the 15 SAT axes. Returns false when any axis separates them by
     * more than {@code margin}. The axis with the smallest score wins, but {@code previousAxis}
     * is kept while it stays nearly as good. Fills {@code out} and returns whether it holds any
     * points.
     */
    public boolean boxBox(Vector3fc ca, Vector3fc[] aa, Vector3fc ha,
            Vector3fc cb, Vector3fc[] ab, Vector3fc hb, float margin, int previousAxis, Manifold out) {
        between.set(ca).sub(cb);
        int bestAxis = -1;
        // keptScore stays NaN when previousAxis is never scored, for example -1 or a skipped
        // parallel edge pair.
        float bestScore = Float.MAX_VALUE, keptScore = Float.NaN, keptOverlap = 0f;
        for (int a = 0; a < 15; a++) {
            if (a < 3) axis.set(aa[a]);
            else if (a < 6) axis.set(ab[a - 3]);
            else {
                // Edge pair index a-6 maps to A axis (a-6)/3 crossed with B axis (a-6)%3. Example:
                // a=10 is A axis 1 with B axis 1.
                aa[(a - 6) / 3].cross(ab[(a - 6) % 3], axis);
                // Near-parallel edges give an almost zero cross product with no usable direction;
                // the face axes already cover that case.
                if (axis.lengthSquared() < 1e-6f) continue;
                axis.normalize();
            }
            // Combined reach minus the projected centre distance: positive is the overlap depth
            // along this axis, negative is a gap.
            float overlap = reach(aa, ha, axis) + reach(ab, hb, axis)
                    - Math.abs(between.dot(axis));
            // A gap wider than margin proves separation, so the remaining axes are not tested.
            if (overlap < -margin) return false;
            // Selection score: face axes exact, edge axes penalized so they must win clearly:
            float score = a < 6 ? overlap : overlap + EDGE_HAIR + KEEP_SHARE * Math.abs(overlap);
            if (a == previousAxis) { keptScore = score; keptOverlap = overlap; kept.set(axis); }
            // Strict comparison keeps the earlier axis on ties: faces of A, then faces of B, then
            // edges.
            if (score < bestScore) { bestScore = score; bestAxis = a; best.set(axis); }
        }
        if (bestAxis < 0) return false;
        // Continuity: keep the previous axis while its score stays close to the best:
        if (!Float.isNaN(keptScore) && keptScore <= bestScore + KEEP_SHARE * Math.abs(keptOverlap)
                + KEEP_HAIR) {
            // Example: best 0.10 and previous overlap 0.11 give a limit of 0.10 + 0.0055 + 0.005 =
            // 0.1055. A previous score of 0.11 exceeds it and is dropped, while 0.105 would be
            // kept.
            bestAxis = previousAxis;
            best.set(kept);
        }
        Vector3f normal = out.normal.set(best);
        // between points from B to A, so a positive dot means the normal already faces A.
        if (normal.dot(between) < 0f) normal.negate(); // normal points from B towards A
        out.axis = bestAxis;
        out.count = 0;
        // For an A face the outward reference normal faces B, hence -normal. For a B face it faces
        // A, hence +normal. refIsA tells face which side of the manifold is the reference.
        if (bestAxis < 3) face(ca, aa, ha, bestAxis, refN.set(normal).negate(), cb, ab, hb, margin, true, out);
        else if (bestAxis < 6) face(cb, ab, hb, bestAxis - 3, refN.set(normal), ca, aa, ha, margin, false, out);
        else edges(ca, aa, ha, (bestAxis - 6) / 3, cb, ab, hb, (bestAxis - 6) % 3, margin, out);
        // Contacts can be empty even without separation, when clipping leaves no point within
        // margin.
        return out.count > 0;
    }

    /** Face axis: clip the incident box's most opposing face against the four reference side
     *  planes and keep the points within {@code margin} of the reference plane. */
    private void face(Vector3fc cr, Vector3fc[] ar, Vector3fc hr, int rf, Vector3f n,
            Vector3fc ci, Vector3fc[] arr, Vector3fc hi, float margin, boolean refIsA, Manifold out) {
        // n is the reference face's outward normal, so centre plus n times the half-extent on rf
        // lies on that face.
        faceRef.set(n).mul(get(hr, rf)).add(cr); // a point on the reference plane
        // The two reference axes that span the face; their planes bound the clip.
        int t1 = (rf + 1) % 3, t2 = (rf + 2) % 3;
        // Incident face axis most aligned with the reference normal:
        int inf = 0; float most = -1f;
        for (int a = 0; a < 3; a++) {
            float d = Math.abs(arr[a].dot(n));
            if (d > most) { most = d; inf = a; }
        }
        // Flips the incident axis so its face points against n, toward the reference box.
        float s = arr[inf].dot(n) > 0f ? -1f : 1f; // pick the side facing against the normal
        incN.set(arr[inf]).mul(s);
        faceInc.set(incN).mul(get(hi, inf)).add(ci);
        Vector3fc au = arr[(inf + 1) % 3], av = arr[(inf + 2) % 3];
        float u = get(hi, (inf + 1) % 3), v = get(hi, (inf + 2) % 3);
        // Quad corners (faceInc +- u*au +- v*av):
        poly[0].set(faceInc).fma(u, au).fma(v, av);
        poly[1].set(faceInc).fma(-u, au).fma(v, av);
        poly[2].set(faceInc).fma(-u, au).fma(-v, av);
        poly[3].set(faceInc).fma(u, au).fma(-v, av);
        int count = 4;
        // Clip against the 4 reference side planes; each plane adds at most one vertex:
        count = clip(count, ar[t1], 1f, cr, get(hr, t1));
        count = clip(count, ar[t1], -1f, cr, get(hr, t1));
        count = clip(count, ar[t2], 1f, cr, get(hr, t2));
        count = clip(count, ar[t2], -1f, cr, get(hr, t2));
        int kept = 0;
        for (int i = 0; i < count; i++) {
            // Signed height above the reference face; points more than margin above it are
            // dropped.
            float sep = rel.set(poly[i]).sub(faceRef).dot(n);
            if (sep <= margin) { pts[kept].set(poly[i]); seps[kept] = sep; kept++; }
        }
        reduce(kept, n, out);
        // Project the incident points onto the reference box: pt + depth * normal:
        for (int i = 0; i < out.count; i++) {
            // add stored the incident point in both arrays. This moves the reference-side copy by
            // depth along n, which lands exactly on the reference plane because depth is -sep and
            // n is unit length.
            Vector3f dst = refIsA ? out.onA[i] : out.onB[i];
            Vector3f src = refIsA ? out.onB[i] : out.onA[i];
            dst.set(src).fma(out.depth[i], n);
        }
    }

    /**
     * Clips the polygon in poly against one plane. Vertices inside are kept, a crossing point is
     * added for each edge that crosses the plane, and the result is copied back into poly with its
     * new count returned.
     */
    private int clip(int count, Vector3fc axis, float sign, Vector3fc center, float h) {
        if (count == 0) return 0;
        int made = 0;
        for (int i = 0; i < count; i++) {
            Vector3f p = poly[i], q = poly[(i + 1) % count];
            // Signed distance beyond the plane sign·axis·x = h; zero or less is inside.
            float dp = sign * (axis.x() * (p.x - center.x()) + axis.y() * (p.y - center.y())
                    + axis.z() * (p.z - center.z())) - h;
            float dq = sign * (axis.x() * (q.x - center.x()) + axis.y() * (q.y - center.y())
                    + axis.z() * (q.z - center.z())) - h;
            if (dp <= 0f) clip[made++].set(p);
            if (dp <= 0f != dq <= 0f && made < clip.length) {
                // Example: dp=0.2 and dq=-0.6 give t=0.25, a quarter of the way from p to q.
                float t = dp / (dp - dq);
                clip[made++].set(q).sub(p).mul(t).add(p);
            }
        }
        for (int i = 0; i < made; i++) poly[i].set(clip[i]);
        return made;
    }

    /** Reduce {@code count} clipped points to at most four: the deepest, the point farthest
     *  from it, and the two points most extreme on either side of the line between those two. */
    private void reduce(int count, Vector3f n, Manifold out) {
        out.count = 0;
        if (count <= MOST) { for (int i = 0; i < count; i++) add(out, i); return; }
        int deep = 0;
        // The lowest signed distance is the deepest point.
        for (int i = 1; i < count; i++) if (seps[i] < seps[deep]) deep = i;
        int far = -1; float farD = -1f;
        for (int i = 0; i < count; i++) {
            float d = pts[i].distanceSquared(pts[deep]);
            if (i == deep) continue;
            if (d > farD) { farD = d; far = i; }
        }
        // The ±1e-6 thresholds leave points on the deep-far line unchosen, so the manifold may end
        // with two or three points.
        int plus = -1, minus = -1; float pv = 1e-6f, mv = -1e-6f;
        edgeA.set(pts[far]).sub(pts[deep]);
        for (int i = 0; i < count; i++) {
            if (i == deep || i == far) continue;
            // The cross product dotted with n gives the side of the deep-to-far line, and its size
            // is twice the triangle area, so the most extreme point wins on each side.
            float sign = edgeA.cross(rel.set(pts[i]).sub(pts[deep]), edgeB).dot(n);
            if (sign > pv) { pv = sign; plus = i; }
            if (sign < mv) { mv = sign; minus = i; }
        }
        add(out, deep); add(out, far);
        if (plus >= 0) add(out, plus);
        if (minus >= 0) add(out, minus);
    }

    private void add(Manifold out, int i) {
        out.onA[out.count].set(pts[i]);
        out.onB[out.count].set(pts[i]);
        // Depth is negated sep, so penetration comes out positive.
        out.depth[out.count] = -seps[i];
        out.count++;
    }

    /** Edge-edge: one contact at the closest points of the two supporting edges, clamped to the
     *  edges' extents. */
    private void edges(Vector3fc ca, Vector3fc[] aa, Vector3fc ha, int i,
            Vector3fc cb, Vector3fc[] ab, Vector3fc hb, int j, float margin, Manifold out) {
        Vector3f n = out.normal;
        // Midpoint of A's supporting edge along -n, of B's along +n:
        edgeA.set(ca);
        // For the two axes other than i, A steps toward -n, that is toward B, giving the midpoint
        // of A's edge along axis i that lies nearest B. B steps toward +n on the next lines.
        for (int a = 0; a < 3; a++) if (a != i) edgeA.fma(aa[a].dot(n) > 0f ? -get(ha, a) : get(ha, a), aa[a]);
        edgeB.set(cb);
        for (int a = 0; a < 3; a++) if (a != j) edgeB.fma(ab[a].dot(n) > 0f ? get(hb, a) : -get(hb, a), ab[a]);
        // Closest points of the two edge lines:
        Vector3fc d0 = aa[i], d1 = ab[j];
        rel.set(edgeA).sub(edgeB);
        // With unit directions, b is the cosine between the edges, and c and f project the
        // midpoint offset onto each edge.
        float b = d0.dot(d1), c = d0.dot(rel), f = d1.dot(rel);
        // denom is the squared sine; parallel edges give about zero, and s then starts at the
        // midpoint.
        float denom = 1f - b * b;
        float s = denom > 1e-6f ? clamp((b * f - c) / denom, get(ha, i)) : 0f;
        // t follows from s and is clamped to B's half-length, then s is recomputed from the
        // clamped t so both points stay on their edges.
        float t = clamp(b * s + f, get(hb, j));
        s = clamp(b * t - c, get(ha, i));
        out.onA[0].set(edgeA).fma(s, d0);
        out.onB[0].set(edgeB).fma(t, d1);
        // onB minus onA along n is positive when the edges interpenetrate.
        float depth = rel.set(out.onB[0]).sub(out.onA[0]).dot(n);
        if (depth < -margin) { out.count = 0; return; }
        out.depth[0] = depth;
        out.count = 1;
    }

    /**
     * Restricts v to [-bound, bound], the parameter range of an edge measured from its midpoint.
     */
    private static float clamp(float v, float bound) {
        return Math.max(-bound, Math.min(bound, v));
    }

}

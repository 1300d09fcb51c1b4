// Stand-in for Brewin' and Chewin's FluidUnit: only what this project calls.
package umpaz.brewinandchewin.common.utility;

/** A unit of fluid amounts, by how many of it make a bucket. */
public enum FluidUnit {
    MILLIBUCKET(1000);

    private final long perBucket;

    FluidUnit(long perBucket) {
        this.perBucket = perBucket;
    }

    /** The unit tanks count in; millibuckets here. */
    public static FluidUnit getLoaderUnit() {
        return MILLIBUCKET;
    }

    public static long convert(long amount, FluidUnit from, FluidUnit to) {
        return amount * to.perBucket / from.perBucket;
    }
}

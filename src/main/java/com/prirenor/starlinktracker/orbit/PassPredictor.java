/*
 * Steps a satellite model through a time window and turns each sampled position into azimuth and
 * elevation for an observer on the ellipsoid surface. Each position is rotated from TEME to ECEF
 * with OrbitMath.gmst and OrbitMath.temeToEcef. Consecutive samples at or above the minimum
 * elevation are merged into one Pass. Within a pass, a sample also counts as visible when the Sun,
 * from the low-precision sunEci model rotated by the same GMST, is below SUN_DARK_DEG and the
 * satellite is outside a cylindrical Earth shadow. At the highest visible sample, the observer
 * range and Sun phase angle are kept on the Pass, in the units magnitude takes; compass turns
 * azimuths into 16-point labels.
 */
package com.prirenor.starlinktracker.orbit;

import java.util.ArrayList;
import java.util.List;

/**
 * Predicts when a satellite is above the horizon for a ground observer.
 */
public final class PassPredictor {

    private PassPredictor() {
    }

    private static final double EARTH_RADIUS_KM = 6378.137;
    private static final double DEG2RAD = Math.PI / 180.0;
    private static final double RAD2DEG = 180.0 / Math.PI;

    /**
     * Return the primary visible, naked-eye mag the satellite
     * would appear at observer's location given its range and phase angle
     */
    public static double magnitude(double magAt1000km, double rangeKm, double phaseAngleDeg) {
        // The phase angle is clamped to 0..179 degrees because the diffuse-sphere factor below
        // reaches zero at 180 degrees, where log10 would be undefined.
        double psi = Math.toRadians(Math.max(0, Math.min(179, phaseAngleDeg)));
        // The factor is 1 at 0 degrees and 1/pi (about 0.318) at 90 degrees.
        double phaseFactor = (Math.sin(psi) + (Math.PI - psi) * Math.cos(psi)) / Math.PI;
        // The guard returns 99 as an effectively invisible magnitude instead of taking log10 of a
        // near-zero value; at the 179 degree clamp the factor is about 5.6e-7, so this branch is
        // taken.
        if (phaseFactor <= 1e-6) {
            return 99.0;
        }
        // The range term is zero at 1000 km and adds about 1.505 at 2000 km.
        double rangePart = 5.0 * Math.log10(rangeKm / 1000.0);
        // The phase term is measured against the 90 degree factor, so magAt1000km is the magnitude
        // at 1000 km and 90 degrees phase; at 0 degrees the term is -2.5*log10(pi), about -1.24,
        // which makes the result brighter.
        double phasePart = -2.5 * Math.log10(phaseFactor / (1.0 / Math.PI));
        return magAt1000km + rangePart + phasePart;
    }

    /**
     * Low-precision Sun position in ECI, km
     */
    public static void sunEci(long utcEpochMillis, double[] out) {
        // Julian date from Unix milliseconds; 2440587.5 is the Julian date of the Unix epoch.
        double jd = utcEpochMillis / 86400000.0 + 2440587.5;
        // Days since the J2000.0 epoch, which all the linear angle terms below are referenced to.
        double n = jd - 2451545.0;
        double meanLon = (280.460 + 0.9856474 * n) * DEG2RAD;
        double meanAnom = (357.528 + 0.9856003 * n) * DEG2RAD;
        double eclipticLon = meanLon + (1.915 * Math.sin(meanAnom) + 0.020 * Math.sin(2 * meanAnom)) * DEG2RAD;
        double obliquity = (23.439 - 0.0000004 * n) * DEG2RAD;
        // Sun distance in astronomical units, times kilometres per astronomical unit.
        double rKm = (1.00014 - 0.01671 * Math.cos(meanAnom) - 0.00014 * Math.cos(2 * meanAnom)) * 149597870.700;
        // The ecliptic longitude is rotated about the x axis by the obliquity, which gives an
        // equatorial vector; callers then treat it like a TEME vector for the GMST rotation.
        out[0] = rKm * Math.cos(eclipticLon);
        out[1] = rKm * Math.cos(obliquity) * Math.sin(eclipticLon);
        out[2] = rKm * Math.sin(obliquity) * Math.sin(eclipticLon);
    }

    /**
     * True if the satellite is illuminated by the Sun (simple cylindrical Earth-shadow test).
     */
    public static boolean isSunlit(double[] satEci, double[] sunEci) {
        // Unit vector toward the Sun, so that the dot product below is the satellite's signed
        // distance along the Earth-Sun axis.
        double sn = OrbitMath.norm(sunEci);
        double ux = sunEci[0] / sn, uy = sunEci[1] / sn, uz = sunEci[2] / sn;
        double dot = satEci[0] * ux + satEci[1] * uy + satEci[2] * uz;
        // A positive projection means the satellite is on the sunward half-space, so it cannot be
        // in the shadow.
        if (dot > 0) {
            return true;
        }
        // Distance from the Earth-Sun axis; for example, a satellite at 6928 km directly
        // anti-sunward has a distance of 0 and is reported as not sunlit.
        double px = satEci[0] - dot * ux, py = satEci[1] - dot * uy, pz = satEci[2] - dot * uz;
        return Math.sqrt(px * px + py * py + pz * pz) > EARTH_RADIUS_KM;
    }

    /**
     * Azimuth (deg, 0 = N, clockwise) and elevation (deg) of target from observer.
     */
    public static void lookAngles(double[] target, double[] observerEcef, double latDeg, double lonDeg, double[] out) {
        double rx = target[0] - observerEcef[0];
        double ry = target[1] - observerEcef[1];
        double rz = target[2] - observerEcef[2];
        double lat = latDeg * DEG2RAD;
        double lon = lonDeg * DEG2RAD;
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat);
        double sinLon = Math.sin(lon), cosLon = Math.cos(lon);

        // ECEF -> SEZ
        double south = sinLat * cosLon * rx + sinLat * sinLon * ry - cosLat * rz;
        // These are the topocentric south, east and up components of the range vector in the SEZ
        // frame.
        double east = -sinLon * rx + cosLon * ry;
        double zenith = cosLat * cosLon * rx + cosLat * sinLon * ry + sinLat * rz;

        // North is -south, so atan2(east, north) measures clockwise from north; a target due east
        // gives 90.
        double azimuth = Math.atan2(east, -south) * RAD2DEG;
        // atan2 returns -180..180; the shift maps the result into 0..360.
        if (azimuth < 0) {
            azimuth += 360.0;
        }
        // Elevation is the angle between the up component and the horizontal component.
        double elevation = Math.atan2(zenith, Math.sqrt(south * south + east * east)) * RAD2DEG;
        out[0] = azimuth;
        out[1] = elevation;
    }

    /**
     * One satellite pass above the horizon. Times are UTC epoch millis.
     */
    public static final class Pass {
        /**
         * start and end are the first and last sample times at or above the minimum, so their
         * accuracy is limited to the step size.
         */
        public long start;
        public long maxTime;
        public long end;
        /**
         * maxElevation and maxTime come from the highest sample; on ties the earliest sample is
         * kept.
         */
        public double maxElevation;
        public double startAzimuth;
        public double endAzimuth;
        /**
         * visible is set once any sample in the pass has a dark sky and a sunlit satellite.
         */
        public boolean visible;
        /**
         * visibleStart and visibleEnd span from the first visible sample to the last one, even if
         * non-visible samples occur between them.
         */
        public long visibleStart;
        public long visibleEnd;
        public double visibleStartAzimuth;
        public double visibleEndAzimuth;
        public double visibleMaxElevation;
        /**
         * Range (km) and the observer-satellite-Sun angle (degrees) are taken at the
         * visibleMaxElevation sample.
         */
        public double visibleRangeKm;
        public double visiblePhaseDeg;
    }

    /**
     * Elevation of the Sun at a given observer position, degrees
     */
    public static double sunElevation(long utcEpochMillis, double[] observerEcef, double latDeg, double lonDeg) {
        double[] sunEciPos = new double[3];
        sunEci(utcEpochMillis, sunEciPos);
        // The same GMST rotation as in passes brings the Sun vector into ECEF before the look
        // angles are computed.
        double gmst = OrbitMath.gmst(utcEpochMillis);
        double[] sunEcefPos = new double[3];
        OrbitMath.temeToEcef(sunEciPos, gmst, sunEcefPos);
        double[] look = new double[2];
        lookAngles(sunEcefPos, observerEcef, latDeg, lonDeg, look);
        return look[1];
    }

    /**
     * Sun elevation at the observer, degrees, below which the sky counts as dark
     */
    public static final double SUN_DARK_DEG = -6.0;

    /**
     * Find all passes above minElevationDeg between startMillis and endMillis (UTC).
     *
     * @param sgp             initialized satellite model
     * @param observerLatDeg  observer latitude
     * @param observerLonDeg  observer longitude
     * @param startMillis     search window start (UTC)
     * @param endMillis       search window end (UTC)
     * @param minElevationDeg horizon to consider the satellite "up"
     * @param stepSeconds     propagation step
     */
    public static List<Pass> passes(Sgp4 sgp, double observerLatDeg, double observerLonDeg,
                                    long startMillis, long endMillis,
                                    double minElevationDeg, int stepSeconds) {
        List<Pass> result = new ArrayList<>();
        double[] observer = new double[3];
        // The observer is placed at altitude 0 km on the WGS84 ellipsoid.
        OrbitMath.geodeticToEcef(observerLatDeg, observerLonDeg, 0, observer);
        double[] teme = new double[3];
        double[] ecef = new double[3];
        double[] sunEci = new double[3];
        double[] sunEcef = new double[3];
        double[] look = new double[2];
        double[] sunLook = new double[2];

        Pass current = null;
        // The 1000L literal makes the multiplication long arithmetic.
        long step = stepSeconds * 1000L;
        // The end time is inclusive.
        for (long t = startMillis; t <= endMillis; t += step) {
            // If propagation fails, any open pass is discarded without being added to the result.
            if (!sgp.propagate(t, teme, null)) {
                current = null;
                continue;
            }
            double gmst = OrbitMath.gmst(t);
            OrbitMath.temeToEcef(teme, gmst, ecef);
            lookAngles(ecef, observer, observerLatDeg, observerLonDeg, look);
            if (look[1] >= minElevationDeg) {
                if (current == null) {
                    current = new Pass();
                    current.start = t;
                    current.startAzimuth = look[0];
                    // The -90 starting value makes the first sample become the maximum.
                    current.maxElevation = -90;
                    current.visibleMaxElevation = -90;
                }
                // end is updated on every qualifying sample, so it ends up as the last one.
                current.end = t;
                current.endAzimuth = look[0];
                if (look[1] > current.maxElevation) {
                    current.maxElevation = look[1];
                    current.maxTime = t;
                }
                // visible pass conditions
                sunEci(t, sunEci);
                OrbitMath.temeToEcef(sunEci, gmst, sunEcef);
                lookAngles(sunEcef, observer, observerLatDeg, observerLonDeg, sunLook);
                // Both conditions are required: Sun below -6 degrees at the observer, and the
                // satellite outside the shadow cylinder.
                if (sunLook[1] < SUN_DARK_DEG && isSunlit(teme, sunEci)) {
                    if (!current.visible) {
                        current.visible = true;
                        current.visibleStart = t;
                        current.visibleStartAzimuth = look[0];
                    }
                    current.visibleEnd = t;
                    current.visibleEndAzimuth = look[0];
                    if (look[1] > current.visibleMaxElevation) {
                        current.visibleMaxElevation = look[1];
                        // s points from the satellite to the observer and e points from the
                        // satellite to the Sun; the angle between them is the phase angle.
                        double sx = observer[0] - ecef[0];
                        double sy = observer[1] - ecef[1];
                        double sz = observer[2] - ecef[2];
                        double ex = sunEcef[0] - ecef[0];
                        double ey = sunEcef[1] - ecef[1];
                        double ez = sunEcef[2] - ecef[2];
                        double rangeKm = Math.sqrt(sx * sx + sy * sy + sz * sz);
                        double exn = Math.sqrt(ex * ex + ey * ey + ez * ez);
                        current.visibleRangeKm = rangeKm;
                        // The cosine is clamped to -1..1 so that rounding cannot push acos out of
                        // its domain and produce NaN.
                        current.visiblePhaseDeg = Math.toDegrees(Math.acos(
                                Math.max(-1, Math.min(1, (sx * ex + sy * ey + sz * ez) / (rangeKm * exn)))));
                    }
                }
            } else {
                // The first sample below the threshold closes the open pass.
                if (current != null) {
                    result.add(current);
                    current = null;
                }
            }
        }
        // A pass still open at the window end is added with end at the last sample. For example,
        // with stepSeconds 30 and the satellite up at 0, 30 and 60 s in a 60 s window, the pass
        // runs from 0 to 60.
        if (current != null) {
            result.add(current);
        }
        return result;
    }

    /**
     * Compass direction label for an azimuth in degrees.
     */
    public static String compass(double azimuthDeg) {
        String[] dirs = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        // Negative azimuths are normalized into 0..360, split into 22.5 degree sectors and rounded
        // to the nearest one; % 16 wraps 360 back to N. For example, -10 becomes 350, then 15.56,
        // rounds to 16, and wraps to 0, giving N; 100 gives 4.44, which rounds to 4, giving E.
        int idx = (int) Math.round(((azimuthDeg % 360 + 360) % 360) / 22.5) % 16;
        return dirs[idx];
    }
}

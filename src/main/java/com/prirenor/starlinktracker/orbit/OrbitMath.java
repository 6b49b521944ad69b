package com.prirenor.starlinktracker.orbit;

/**
 * Coordinate and time conversions: TEME -> ECEF, ECEF -> WGS84 geodetic,
 * geodetic -> ECEF, GMST, and ranging helpers.
 */
public final class OrbitMath {

    private OrbitMath() {
    }

    // WGS84
    private static final double A = 6378.137;            // km
    private static final double F = 1.0 / 298.257223563; // flattening
    /**
     * Equals F * (2 - F), about 0.00669438; the conversions below use this value rather than F.
     */
    private static final double E2 = 0.0066943799901413165; // first eccentricity squared

    private static final double DEG2RAD = Math.PI / 180.0;
    private static final double RAD2DEG = 180.0 / Math.PI;
    private static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Greenwich Mean Sidereal Time for a given UTC instant, radians.
     * IAU 1982 model.
     */
    public static double gmst(long utcEpochMillis) {
        // Unix epoch 0 is Julian date 2440587.5, and a day is 86,400,000 ms, so an input of 0
        // gives jd 2440587.5.
        double jd = utcEpochMillis / 86400000.0 + 2440587.5;
        // Julian centuries since J2000 (JD 2451545.0); negative for instants before it.
        double t = (jd - 2451545.0) / 36525.0;
        double gmstSeconds = -6.2e-6 * t * t * t
                + 0.093104 * t * t
                + t * (876600.0 * 3600 + 8640184.812866)
                + 67310.54841;
        // A sidereal day of 86400 s spans 360 degrees, so seconds / 240 gives degrees.
        double gmstRad = (gmstSeconds * DEG2RAD / 240.0) % TWO_PI;
        // Java's % keeps the sign of the dividend, so the angle is shifted into [0, 2*PI) here.
        if (gmstRad < 0) {
            gmstRad += TWO_PI;
        }
        return gmstRad;
    }

    /**
     * Rotate a TEME vector into ECEF using the given GMST.
     */
    public static void temeToEcef(double[] teme, double gmst, double[] ecef) {
        double cosG = Math.cos(gmst);
        double sinG = Math.sin(gmst);
        // Rotation about the z axis by the sidereal angle only; z is shared by both frames.
        ecef[0] = cosG * teme[0] + sinG * teme[1];
        ecef[1] = -sinG * teme[0] + cosG * teme[1];
        ecef[2] = teme[2];
    }

    /**
     * Convert an ECEF position (km) to WGS84 geodetic coordinates.
     * Writes {latitudeDeg, longitudeDeg, altitudeKm} into geodetic.
     */
    public static void ecefToGeodetic(double[] ecef, double[] geodetic) {
        double x = ecef[0];
        double y = ecef[1];
        double z = ecef[2];
        double lon = Math.atan2(y, x);
        double p = Math.sqrt(x * x + y * y);
        // Starting guess for the latitude iteration.
        double lat = Math.atan2(z, p * (1 - E2));
        double alt = 0;
        // Fixed six passes with no convergence test: each recomputes the prime-vertical radius and
        // altitude from the current latitude, then refines the latitude.
        for (int i = 0; i < 6; i++) {
            double sinLat = Math.sin(lat);
            double n = A / Math.sqrt(1 - E2 * sinLat * sinLat);
            alt = p / Math.cos(lat) - n;
            lat = Math.atan2(z, p * (1 - E2 * n / (n + alt)));
        }
        geodetic[0] = lat * RAD2DEG;
        geodetic[1] = lon * RAD2DEG;
        geodetic[2] = alt;
    }

    /**
     * Convert a geodetic position (degrees, degrees, km) to ECEF in km.
     */
    public static void geodeticToEcef(double latDeg, double lonDeg, double altKm, double[] ecef) {
        double lat = latDeg * DEG2RAD;
        double lon = lonDeg * DEG2RAD;
        double sinLat = Math.sin(lat);
        // Prime-vertical radius of curvature at this latitude.
        double n = A / Math.sqrt(1 - E2 * sinLat * sinLat);
        ecef[0] = (n + altKm) * Math.cos(lat) * Math.cos(lon);
        ecef[1] = (n + altKm) * Math.cos(lat) * Math.sin(lon);
        // z uses n * (1 - E2) because the ellipsoid is flattened at the poles.
        ecef[2] = (n * (1 - E2) + altKm) * sinLat;
    }

    /**
     * Elevation angle in degrees of a target ECEF position seen from an observer
     * at the given geodetic lat/lon (spherical earth local horizon).
     */
    public static double elevationDeg(double[] target, double[] observerEcef, double latDeg, double lonDeg) {
        double rx = target[0] - observerEcef[0];
        double ry = target[1] - observerEcef[1];
        double rz = target[2] - observerEcef[2];
        double lat = latDeg * DEG2RAD;
        double lon = lonDeg * DEG2RAD;
        // up vector at observer
        double ux = Math.cos(lat) * Math.cos(lon);
        double uy = Math.cos(lat) * Math.sin(lon);
        double uz = Math.sin(lat);
        double dot = rx * ux + ry * uy + rz * uz;
        double norm = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // dot / norm is the cosine of the angle between the line of sight and local up. If target
        // and observer coincide, norm is 0 and the result is NaN.
        return Math.asin(dot / norm) * RAD2DEG;
    }

    public static double norm(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }
}

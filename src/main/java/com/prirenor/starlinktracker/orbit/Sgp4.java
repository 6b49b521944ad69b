/*
 * Propagates a satellite orbit from a Tle's mean elements to a TEME position in km and a velocity
 * in km/s at any instant. The constructor converts the elements to radians and rad/min, recovers
 * the un-Kozai mean motion and precomputes drag and secular-rate coefficients. For orbits with a
 * period of 225 minutes or more it also calls initDeepSpace, which fills the solar, lunar and
 * resonance fields. propagate turns a timestamp into minutes since epoch for propagateMinutes,
 * which applies secular and drag updates, then dspace and dpper for deep orbits, solves Kepler's
 * equation and adds short-period terms. After construction, propagation only reads the fields, so
 * repeated calls leave the object unchanged.
 */
package com.prirenor.starlinktracker.orbit;

/**
 * Algoritmo SGP4 (Simplified General Perturbations 4) en Java puro, con la
 * extension de espacio profundo (SDP4) y las constantes WGS-72.
 *
 * La propagacion devuelve la posicion (km) y la velocidad (km/s) en la
 * referencia TEME (True Equator, Mean Equinox).
 */
public final class Sgp4 {

    /** Constantes gravitatorias WGS-72 (usadas por SGP4). */
    public static final double MU = 398600.8;          // km^3/s^2
    public static final double RE = 6378.135;          // km
    /**
     * Mean-motion scale in the algorithm's units of Earth radii and minutes; the 60.0 turns a
     * per-second figure into a per-minute one, and VKMPERSEC uses it to convert velocities back to
     * km/s.
     */
    private static final double XKE = 60.0 / Math.sqrt(650942.9922085947); // RE^3 / MU

    // Perturbaciones por achatamiento terrestre
    private static final double J2 = 0.001082616;
    private static final double J3 = -2.53881e-06;
    private static final double J4 = -1.65597e-06;
    /**
     * Equals J3 divided by J2 (-2.53881e-06 / 0.001082616); it scales the odd-zonal terms cc3,
     * xlcof and aycof.
     */
    private static final double J3OJ2 = -0.002345069720011528;

    private static final double X2O3 = 2.0 / 3.0;
    private static final double DEG2RAD = Math.PI / 180.0;
    private static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Source elements kept as given; propagation reads only the copies taken into the fields
     * below.
     */
    public final Tle tle;
    /**
     * Reference instant in milliseconds; propagate measures tsince from it, and the constructor
     * derives epochDays1950 and gsto from it.
     */
    private final long epochMillis;

    // Escala de velocidad: km/s
    private static final double VKMPERSEC = RE * XKE / 60.0;

    // --- Elementos orbitales en unidades del algoritmo (rad, rad/min) ---
    private final double bstar;
    private final double ecco;
    private final double inclo;
    private final double nodeo;
    private final double argpo;
    private final double mo;
    /**
     * Mean motion with the J2 Kozai correction removed, in rad/min; every rate, the deep-space
     * tests and the final mean-anomaly update start from it.
     */
    private final double noUnkozai;

    // --- Constantes calculadas en la inicializacion ---
    private final boolean supported;
    private double inclo0;
    private double eta;
    /**
     * Coefficients filled only inside the supported branch of the constructor; if supported is
     * false they stay at zero and propagateMinutes never reads them.
     */
    private double aycof, con41, cc1, cc4, cc5, x1mth2;
    private double x7thm1, mdot, argpdot, nodedot, omgcof, xmcof;
    private double nodecf, t2cof, xlcof, delmo, sinmao;
    private double d2, d3, d4, t3cof, t4cof, t5cof;
    /**
     * Selects the reduced drag model; when true, d2 through t5cof are never computed and the cubic
     * and higher drag terms are skipped during propagation.
     */
    private boolean isimp;

    // --- Estado de gravedad profunda (orbitas periodo >= 225 min) ---
    private final boolean deep;
    private double epochDays1950;
    private double dedt, didt, dmdt, domdt, dnodt;
    private int irez;
    /**
     * gsto is the sidereal angle at epoch, the starting point for the resonance angle in dspace;
     * xlamo and xfact seed and drive its numeric integration.
     */
    private double xlamo, xfact, gsto;
    private double d2201, d2211, d3210, d3222, d4410, d4422, d5220, d5232, d5421, d5433;
    /**
     * zmol and zmos are the lunar and solar mean anomalies at epoch that dpper advances with
     * tsince.
     */
    private double del1, del2, del3, zmol, zmos;
    /**
     * Periodic offsets subtracted in dpper; initDeepSpace sets all five to zero and no other
     * method writes them.
     */
    private double peo, pinco, plo, pgho, pho;
    private double se2, se3, ee2, e3;
    private double sgh2, sgh3, sgh4, sh2, sh3, si2, si3, sl2, sl3, sl4;
    private double xgh2, xgh3, xgh4, xh2, xh3, xi2, xi3, xl2, xl3, xl4;

    /**
     * Steps run in a fixed order: the element conversion and mean-motion recovery come first, then
     * the flags, then the epoch timing, and only then the drag and rate coefficients that
     * initDeepSpace reads. Example: 15.5 rev/day gives noKozai = 15.5 * 2 * pi / 1440 ≈ 0.0676
     * rad/min.
     */
    public Sgp4(Tle tle) {
        this.tle = tle;
        this.epochMillis = tle.epochMillis;

        this.bstar = tle.bstar;
        this.ecco = tle.eccentricity;
        this.inclo = tle.inclinationDeg * DEG2RAD;
        this.nodeo = tle.raanDeg * DEG2RAD;
        this.argpo = tle.argPerigeeDeg * DEG2RAD;
        this.mo = tle.meanAnomalyDeg * DEG2RAD;
        final double noKozai = tle.meanMotionRevPerDay * TWO_PI / 1440.0; // rad/min

        final double cosio = Math.cos(inclo);
        final double cosio2 = cosio * cosio;

        // --- Recuperar el movimiento medio original (no Kozai) ---
        final double eo = ecco;
        final double eosq = eo * eo;
        final double betao2 = 1.0 - eosq;
        final double betao = Math.sqrt(betao2);
        // a1 is the semi-major axis in Earth radii implied by the Kozai mean motion through
        // Kepler's third law in these units.
        final double a1 = Math.pow(XKE / noKozai, X2O3);
        // ak gathers the J2 secular factor for this inclination and eccentricity; delta1 and the
        // series for a0 use it to undo the Kozai definition of mean motion.
        final double ak = 0.75 * J2 * (3.0 * cosio2 - 1.0) / (betao * betao2);
        final double delta1 = ak / (a1 * a1);
        final double a0 = a1 * (1.0 - delta1 * delta1 - delta1 * (134.0 * delta1 * delta1 / 81.0 + 1.0 / 3.0));
        // The Kozai motion is divided by 1 + ak / a0^2; for inclinations where 3*cos^2(i) - 1 is
        // positive, the recovered value is slightly smaller.
        this.noUnkozai = noKozai / (ak / (a0 * a0) + 1.0); // rad/min, recuperado

        final double gmrad = noUnkozai;
        final double ao = Math.pow(XKE / gmrad, X2O3);
        final double sinio = Math.sin(inclo);
        // posq is the square of the semi-latus rectum a(1 - e^2); pinvsq later uses it for the J2
        // and J4 rate terms.
        final double posq = ao * betao2;
        final double con42 = 1.0 - 5.0 * cosio2;
        // con41 reduces to 3*cos^2(i) - 1, which propagateMinutes also recomputes from the
        // perturbed inclination for deep orbits.
        this.con41 = -con42 - cosio2 - cosio2;
        // Perigee distance from the Earth's center in Earth radii; subtracting 1 and multiplying
        // by RE gives its altitude in km.
        final double rp = (1.0 - eo) * ao; // radio del perigeo (radios terrestres)

        // --- Flags de operacion ---
        this.supported = (noUnkozai > 0.0) && (ecco < 1.0);
        // Period in minutes is 2*pi / n. Example: 0.0676 rad/min gives about 93 minutes, so the
        // orbit stays near-Earth; 0.004375 rad/min gives about 1436 minutes, so it goes deep.
        this.deep = (TWO_PI / gmrad) >= 225.0;

        // --- Gravedad profunda ---
        this.epochDays1950 = epochMillis / 86_400_000.0 + 2_440_587.5 - 2_433_281.5;
        // Computed before the supported check so initDeepSpace and dspace can rely on it.
        this.gsto = OrbitMath.gmst(epochMillis);
        this.inclo0 = inclo;

        if (supported) {
            // A perigee altitude under 220 km selects the reduced drag model; the deep branch
            // below may force the same choice.
            this.isimp = rp < (220.0 / RE + 1.0);

            // Densidad atmosferica ajustada y factores eta
            final double perigee = (rp - 1.0) * RE; // altitud (km)
            double s4;
            double qzms24;
            // Low perigees move the density reference s4 down toward the perigee. Example: a
            // perigee of 120 km gives sfour = 42; a perigee of 90 km falls under 98 and uses sfour
            // = 20. At 156 km or more, s4 and qzms24 keep their fixed values.
            if (perigee < 156.0) {
                double sfour = perigee - 78.0;
                if (perigee < 98.0) {
                    sfour = 20.0;
                }
                final double qzms2ttemp = (120.0 - sfour) / RE;
                qzms24 = qzms2ttemp * qzms2ttemp * qzms2ttemp * qzms2ttemp;
                s4 = sfour / RE + 1.0;
            } else {
                s4 = 78.0 / RE + 1.0;
                qzms24 = 1.880279159015271e-9; // ((120 - 78) / RE)^4
            }
            final double pinvsq = 1.0 / (posq * posq);
            // tsi is 1 / (ao - s4); eta = a*e*tsi is the quantity the drag series in cc2, cc4 and
            // cc5 expands in.
            final double tsi = 1.0 / (ao - s4);
            this.eta = ao * ecco * tsi;
            final double etasq = eta * eta;
            final double eeta = eta * ecco;
            // The absolute value keeps psisq positive so that the power 3.5 in coef1 stays real
            // even when etasq exceeds 1.
            final double psisq = Math.abs(1.0 - etasq);
            final double coef = qzms24 * Math.pow(tsi, 4.0);
            final double coef1 = coef / Math.pow(psisq, 3.5);

            final double cc2 = coef1 * gmrad * (ao * (1.0 + 1.5 * etasq + eeta * (4.0 + etasq))
                    + 0.375 * J2 * tsi / psisq * con41 * (8.0 + 3.0 * etasq * (8.0 + etasq)));
            // cc1 is the main drag rate; propagateMinutes reduces the semi-major axis factor by
            // cc1 * tsince, and t2cof and nodecf derive from it.
            this.cc1 = bstar * cc2;
            double cc3 = 0.0;
            // Skipped for nearly circular orbits because cc3 divides by ecco; with e at or below
            // 1e-4, cc3 stays 0 and so does omgcof.
            if (ecco > 1.0e-4) {
                cc3 = -2.0 * coef * tsi * J3OJ2 * gmrad * sinio / ecco;
            }
            this.x1mth2 = 1.0 - cosio2;
            this.cc4 = 2.0 * gmrad * coef1 * ao * betao2 * (eta * (2.0 + 0.5 * etasq)
                    + ecco * (0.5 + 2.0 * etasq)
                    - J2 * tsi / (ao * psisq) * (-3.0 * con41 * (1.0 - 2.0 * eeta + etasq * (1.5 - 0.5 * eeta))
                    + 0.75 * x1mth2 * (2.0 * etasq - eeta * (1.0 + etasq)) * Math.cos(2.0 * argpo)));
            this.cc5 = 2.0 * coef1 * ao * betao2 * (1.0 + 2.75 * (etasq + eeta) + eeta * etasq);

            // Tasas seculares (con efecto de los armonicos zonales J2/J4)
            final double theta4 = cosio2 * cosio2;
            final double temp1 = 1.5 * J2 * pinvsq * gmrad;
            final double temp2 = 0.5 * temp1 * J2 * pinvsq;
            final double temp3 = -0.46875 * J4 * pinvsq * pinvsq * gmrad;
            // Secular rate of mean anomaly, in rad/min, including J2 and J2-squared terms; argpdot
            // and nodedot add J4 terms for perigee and node.
            mdot = gmrad + 0.5 * temp1 * betao * con41
                    + 0.0625 * temp2 * betao * (13.0 - 78.0 * cosio2 + 137.0 * theta4);
            argpdot = -0.5 * temp1 * con42 + 0.0625 * temp2 * (7.0 - 114.0 * cosio2 + 395.0 * theta4)
                    + temp3 * (3.0 - 36.0 * cosio2 + 49.0 * theta4);
            final double xhdot1 = -temp1 * cosio;
            nodedot = xhdot1 + (0.5 * temp2 * (4.0 - 19.0 * cosio2) + 2.0 * temp3 * (3.0 - 7.0 * cosio2)) * cosio;

            // Rate of the longitude of perigee; initDeepSpace uses it to set xfact for synchronous
            // resonance.
            final double xpidot = argpdot + nodedot;
            omgcof = bstar * cc3 * Math.cos(argpo);
            xmcof = 0.0;
            // Same guard as cc3, because eeta = eta*e goes to zero with e; xmcof stays 0 for
            // near-circular orbits.
            if (ecco > 1.0e-4) {
                xmcof = -X2O3 * coef * bstar / eeta;
            }
            nodecf = 3.5 * betao2 * xhdot1 * cc1;
            t2cof = 1.5 * cc1;
            // Evitar singularidad cuando i = 180 deg
            if (Math.abs(cosio + 1.0) > 1.5e-12) {
                xlcof = -0.25 * J3OJ2 * sinio * (3.0 + 5.0 * cosio) / (1.0 + cosio);
            } else {
                xlcof = -0.25 * J3OJ2 * sinio * (3.0 + 5.0 * cosio) / 1.5e-12;
            }
            aycof = -0.5 * J3OJ2 * sinio;
            // delmo is the epoch value of (1 + eta*cos M)^3; propagateMinutes subtracts it so the
            // drag correction delm is zero at tsince = 0.
            final double delmoBase = 1.0 + eta * Math.cos(mo);
            delmo = delmoBase * delmoBase * delmoBase;
            sinmao = Math.sin(mo);
            x7thm1 = 7.0 * cosio2 - 1.0;

            // initDeepSpace reads mdot, nodedot and gsto, so it must run after they are set above.
            if (deep) {
                // En espacio profundo se usa siempre el modo simplificado
                this.isimp = true;
                initDeepSpace(eosq, xpidot);
            }

            // Higher-order drag coefficients exist only for the full model; in the simplified
            // model they stay zero, and propagateMinutes skips the same branch.
            if (!isimp) {
                double cc1sq = cc1 * cc1;
                d2 = 4.0 * ao * tsi * cc1sq;
                double temp = d2 * tsi * cc1 / 3.0;
                d3 = (17.0 * ao + s4) * temp;
                d4 = 0.5 * temp * ao * tsi * (221.0 * ao + 31.0 * s4) * cc1;
                t3cof = d2 + 2.0 * cc1sq;
                // t3cof, t4cof and t5cof multiply tsince^3, tsince^4 and tsince^5 in the
                // mean-longitude drag term templ.
                t4cof = 0.25 * (3.0 * d3 + cc1 * (12.0 * d2 + 10.0 * cc1sq));
                t5cof = 0.2 * (3.0 * d4 + 12.0 * cc1 * d3 + 6.0 * d2 * d2 + 15.0 * cc1sq * (2.0 * d2 + cc1sq));
            }
        }
    }

    /**
     * Callers can check this before propagating; when it is false, every propagation returns false
     * and leaves the output arrays untouched.
     */
    public boolean isSupported() {
        return supported;
    }

    /** Propaga al instante dado y devuelve posicion/velocidad en TEME. */
    public boolean propagate(long timeMillis, double[] posKm, double[] velKmS) {
        final double tsince = (timeMillis - epochMillis) / 60000.0;
        return propagateMinutes(tsince, posKm, velKmS);
    }

    /** Propaga a tsince minutos desde la epoca del TLE. */
    public boolean propagateMinutes(double tsince, double[] posKm, double[] velKmS) {
        if (!supported) {
            return false;
        }

        // Actualizar secularmente M, omega, Omega
        double xmdf = mo + mdot * tsince;
        final double argpdf = argpo + argpdot * tsince;
        final double nodedf = nodeo + nodedot * tsince;
        double argpm = argpdf;
        double mm = xmdf;
        final double t2 = tsince * tsince;
        double nodem = nodedf + nodecf * t2;
        double tempa = 1.0 - cc1 * tsince;
        double tempe = bstar * cc4 * tsince;
        double templ = t2cof * t2;

        // Full model only: the drag correction delm follows the change in (1 + eta*cos M)^3 since
        // epoch, and it moves mean anomaly and perigee by equal and opposite amounts.
        if (!isimp) {
            final double delomg = omgcof * tsince;
            final double delmBase = 1.0 + eta * Math.cos(xmdf);
            final double delm = xmcof * (delmBase * delmBase * delmBase - delmo);
            final double temp = delomg + delm;
            mm = xmdf + temp;
            argpm = argpdf - temp;
            final double t3 = t2 * tsince;
            final double t4 = t3 * tsince;
            tempa = tempa - d2 * t2 - d3 * t3 - d4 * t4;
            tempe = tempe + bstar * cc5 * (Math.sin(mm) - sinmao);
            templ = templ + t3cof * t3 + t4 * (t4cof + tsince * t5cof);
        }

        double nm = noUnkozai;
        double em = ecco;
        double inclm = inclo;

        // dspace works on the six values through the array p, in the order em, argpm, inclm, mm,
        // nodem, nm, and this order must match its unpacking.
        if (deep) {
            final double[] p = {em, argpm, inclm, mm, nodem, nm};
            dspace(tsince, p);
            em = p[0];
            argpm = p[1];
            inclm = p[2];
            mm = p[3];
            nodem = p[4];
            nm = p[5];
        }

        if (nm <= 0.0) {
            return false;
        }

        // The mean motion after dspace gives a semi-major axis, which drag shrinks by tempa^2; nm
        // is then recomputed from that axis so the two agree.
        final double am = Math.pow(XKE / nm, X2O3) * tempa * tempa;
        nm = XKE / Math.pow(am, 1.5);
        em = em - tempe;
        // After the drag decay, e must lie in [-0.001, 1); values in [-0.001, 1e-6) are raised to
        // 1e-6 so the Kepler solution and the divisions stay defined.
        if (em >= 1.0 || em < -0.001) {
            return false;
        }
        if (em < 1.0e-6) {
            em = 1.0e-6; // limite inferior de la excentricidad
        }
        // The mean longitude xlm is built before wrapping and mm is recovered from it afterwards.
        // nodem uses % and keeps the sign of its input, while argpm and xlm are reduced to [0,
        // 2*pi).
        mm = mm + noUnkozai * templ;
        double xlm = mm + argpm + nodem;
        nodem = nodem % TWO_PI;
        argpm = mod2pi(argpm);
        xlm = mod2pi(xlm);
        mm = mod2pi(xlm - argpm - nodem);

        final double sinim = Math.sin(inclm);
        final double cosim = Math.cos(inclm);

        // Copies the mean elements and the inclination-based coefficients into locals so that, for
        // deep orbits, dpper's perturbed values replace them without touching the fields.
        double ep = em;
        double xincp = inclm;
        double argpp = argpm;
        double nodep = nodem;
        double mp = mm;
        double sinip = sinim;
        double cosip = cosim;
        double aycof = this.aycof;
        double xlcof = this.xlcof;
        double con41 = this.con41;
        double x1mth2 = this.x1mth2;
        double x7thm1 = this.x7thm1;
        double axnl, aynl, xl, betal;

        if (deep) {
            // dpper's array order is e, inclination, node, perigee, mean anomaly, which differs
            // from dspace's order.
            double[] dp = new double[]{ep, xincp, nodep, argpp, mp};
            dpper(tsince, false, dp);
            ep = dp[0];
            xincp = dp[1];
            nodep = dp[2];
            argpp = dp[3];
            mp = dp[4];
            // A negative inclination from dpper is made positive; the node is turned by +pi and
            // the perigee by -pi so the orbit geometry stays the same.
            if (xincp < 0.0) {
                xincp = -xincp;
                nodep += Math.PI;
                argpp -= Math.PI;
            }
            if (ep < 0.0 || ep > 1.0) {
                return false;
            }
            sinip = Math.sin(xincp);
            cosip = Math.cos(xincp);
            // These coefficients depend on inclination, so they are recomputed from the perturbed
            // xincp instead of the epoch values in the fields.
            aycof = -0.5 * J3OJ2 * sinip;
            if (Math.abs(cosip + 1.0) > 1.5e-12) {
                xlcof = -0.25 * J3OJ2 * sinip * (3.0 + 5.0 * cosip) / (1.0 + cosip);
            } else {
                xlcof = -0.25 * J3OJ2 * sinip * (3.0 + 5.0 * cosip) / 1.5e-12;
            }
            final double cosisq = cosip * cosip;
            con41 = 3.0 * cosisq - 1.0;
            x1mth2 = 1.0 - cosisq;
            x7thm1 = 7.0 * cosisq - 1.0;
        }

        // axnl and aynl are e*cos(omega) and e*sin(omega) plus the long-period correction aycof /
        // (a(1 - e^2)); xl adds the matching correction to the mean longitude.
        axnl = ep * Math.cos(argpp);
        double temp = 1.0 / (am * (1.0 - ep * ep));
        aynl = ep * Math.sin(argpp) + temp * aycof;
        xl = mp + argpp + nodep + temp * xlcof * axnl;

        // Resolver la ecuacion de Kepler
        double u = mod2pi(xl - nodep);
        double eo1 = u;
        double sineo1 = 0.0;
        double coseo1 = 0.0;
        int ktr = 1;
        double delta;
        while (true) {
            sineo1 = Math.sin(eo1);
            coseo1 = Math.cos(eo1);
            delta = (u - aynl * coseo1 + axnl * sineo1 - eo1) / (1.0 - coseo1 * axnl - sineo1 * aynl);
            if (Math.abs(delta) >= 0.95) {
                delta = (delta > 0.0) ? 0.95 : -0.95;
            }
            eo1 += delta;
            ktr++;
            if (!(Math.abs(delta) >= 1.0e-12 && ktr <= 10)) {
                break;
            }
        }

        final double ecose = axnl * coseo1 + aynl * sineo1;
        final double esine = axnl * sineo1 - aynl * coseo1;
        // elsq is the squared eccentricity rebuilt from axnl and aynl, so pl = a(1 - elsq) is the
        // semi-latus rectum; if it is negative, no position is returned.
        final double elsq = axnl * axnl + aynl * aynl;

        temp = 1.0 - elsq;
        final double pl = am * temp;
        if (pl < 0.0) {
            return false;
        }

        // Radius in Earth radii from a(1 - e*cos E); rdot and rfdot are its radial and transverse
        // rates per XKE time unit, which the mvt and rvdot lines scale by nm / XKE.
        final double r = am * (1.0 - ecose);
        final double rdot = Math.sqrt(am) * esine / r;
        final double rfdot = Math.sqrt(pl) / r;

        betal = Math.sqrt(temp);
        temp = esine / (1.0 + betal);
        final double amr = am / r;
        // sinu and cosu give the sine and cosine of the argument of latitude without a separate
        // true anomaly; atan2 returns su in (-pi, pi].
        final double sinu = amr * (sineo1 - aynl - axnl * temp);
        final double cosu = amr * (coseo1 - axnl + aynl * temp);
        final double su = Math.atan2(sinu, cosu);
        final double sin2u = (cosu + cosu) * sinu;
        final double cos2u = 1.0 - 2.0 * sinu * sinu;
        temp = 1.0 / pl;
        // temp1 = J2 / (2p) and temp2 = temp1 / p scale the J2 short-period terms that follow.
        final double temp1 = 0.5 * J2 * temp;
        final double temp2 = temp1 * temp;

        // Perturbaciones de periodo corto al radio, argumento de latitud e inclinacion
        final double mrt = r * (1.0 - 1.5 * temp2 * betal * con41) + 0.5 * temp1 * x1mth2 * cos2u;
        final double argLat = su - 0.25 * temp2 * x7thm1 * sin2u;
        final double xnode = nodep + 1.5 * temp2 * cosip * sin2u;
        final double xinc = xincp + 1.5 * temp2 * cosip * sinip * cos2u;
        final double mvt = rdot - nm * temp1 * x1mth2 * sin2u / XKE;
        final double rvdot = rfdot + nm * temp1 * (x1mth2 * cos2u + 1.5 * con41) / XKE;

        // Posicion y velocidad orientadas (marco TEME)
        final double sinsu = Math.sin(argLat);
        final double cossu = Math.cos(argLat);
        final double snod = Math.sin(xnode);
        final double cnod = Math.cos(xnode);
        final double sini = Math.sin(xinc);
        final double cosi = Math.cos(xinc);
        // ux, uy, uz form the unit vector toward the satellite and vx, vy, vz the in-plane unit
        // vector ahead of it, both from node, inclination and argument of latitude in TEME.
        final double xmx = -snod * cosi;
        final double xmy = cosi * cnod;
        final double ux = xmx * sinsu + cnod * cossu;
        final double uy = xmy * sinsu + snod * cossu;
        final double uz = sini * sinsu;
        final double vx = xmx * cossu - cnod * sinsu;
        final double vy = xmy * cossu - snod * sinsu;
        final double vz = sini * cossu;

        // Position becomes km by multiplying the radius in Earth radii by RE; velocity combines
        // the radial rate mvt along u with the transverse rate rvdot along v, then converts with
        // VKMPERSEC.
        posKm[0] = mrt * ux * RE;
        posKm[1] = mrt * uy * RE;
        posKm[2] = mrt * uz * RE;
        if (velKmS != null) {
            velKmS[0] = (mvt * ux + rvdot * vx) * VKMPERSEC;
            velKmS[1] = (mvt * uy + rvdot * vy) * VKMPERSEC;
            velKmS[2] = (mvt * uz + rvdot * vz) * VKMPERSEC;
        }
        // A result below 1 Earth radius returns false, but posKm and velKmS have already been
        // written.
        return mrt >= 1.0;
    }

    // =========================================================================
    // SGP4 / SDP4 - gravedad profunda (Deep Space)
    // =========================================================================

    private void initDeepSpace(double eosq, double xpidot) {
        final double zes = 0.01675;
        final double zel = 0.05490;
        final double c1ss = 2.9864797e-6;
        final double c1l = 4.7968065e-7;
        final double zsinis = 0.39785416;
        final double zcosis = 0.91744867;
        final double zcosgs = 0.1945905;
        final double zsings = -0.98088458;
        final double rptim = 0.0043752690880113; // rotacion terrestre (rad/min)

        final double nm = noUnkozai;
        final double em = ecco;
        final double snodm = Math.sin(nodeo);
        final double cnodm = Math.cos(nodeo);
        final double sinomm = Math.sin(argpo);
        final double cosomm = Math.cos(argpo);
        final double sinim = Math.sin(inclo);
        final double cosim = Math.cos(inclo);
        final double emsq = em * em;
        final double betasq = 1.0 - emsq;
        final double rtemsq = Math.sqrt(betasq);

        this.peo = 0.0; this.pinco = 0.0; this.plo = 0.0; this.pgho = 0.0; this.pho = 0.0;

        // Geometria del Sol y la Luna en la epoca
        final double day = epochDays1950 + 18261.5 + 0.0;
        // Lunar node, inclination and longitude at epoch, as linear functions of day; zcosil
        // through zsingl describe the Moon's orbit orientation for the second pass.
        final double xnodce = mod2pi(4.5236020 - 9.2422029e-4 * day);
        final double stem = Math.sin(xnodce);
        final double ctem = Math.cos(xnodce);
        final double zcosil = 0.91375164 - 0.03568096 * ctem;
        final double zsinil = Math.sqrt(1.0 - zcosil * zcosil);
        final double zsinhl = 0.089683511 * stem / zsinil;
        final double zcoshl = Math.sqrt(1.0 - zsinhl * zsinhl);
        final double gam = 5.8351514 + 0.0019443680 * day;
        final double zx = gam + Math.atan2(zsinis * stem / zsinil, zcoshl * ctem + zcosis * zsinhl * stem) - xnodce;
        final double zcosgl = Math.cos(zx);
        final double zsingl = Math.sin(zx);

        // The first pass uses the fixed solar orientation and c1ss; the end of that pass switches
        // these variables to the lunar values and c1l.
        double zcosg = zcosgs;
        double zsing = zsings;
        double zcosi = zcosis;
        double zsini = zsinis;
        double zcosh = cnodm;
        double zsinh = snodm;
        double cc = c1ss;
        final double xnoi = 1.0 / nm;

        double ss1 = 0.0, ss2 = 0.0, ss3 = 0.0, ss4 = 0.0, ss5 = 0.0, ss6 = 0.0, ss7 = 0.0;
        double sz1 = 0.0, sz2 = 0.0, sz3 = 0.0, sz11 = 0.0, sz12 = 0.0, sz13 = 0.0;
        double sz21 = 0.0, sz22 = 0.0, sz23 = 0.0, sz31 = 0.0, sz32 = 0.0, sz33 = 0.0;
        double s1 = 0.0, s2 = 0.0, s3 = 0.0, s4 = 0.0, s5 = 0.0, s6 = 0.0, s7 = 0.0;
        double z1 = 0.0, z2 = 0.0, z3 = 0.0, z11 = 0.0, z12 = 0.0, z13 = 0.0;
        double z21 = 0.0, z22 = 0.0, z23 = 0.0, z31 = 0.0, z32 = 0.0, z33 = 0.0;

        // Primera pasada: Sol; segunda pasada: Luna
        for (int lsFlag = 1; lsFlag <= 2; lsFlag++) {
            final double a1 = zcosg * zcosh + zsing * zcosi * zsinh;
            final double a3 = -zsing * zcosh + zcosg * zcosi * zsinh;
            final double a7 = -zcosg * zsinh + zsing * zcosi * zcosh;
            final double a8 = zsing * zsini;
            final double a9 = zsing * zsinh + zcosg * zcosi * zcosh;
            final double a10 = zcosg * zsini;
            final double a2 = cosim * a7 + sinim * a8;
            final double a4 = cosim * a9 + sinim * a10;
            final double a5 = -sinim * a7 + cosim * a8;
            final double a6 = -sinim * a9 + cosim * a10;
            final double x1 = a1 * cosomm + a2 * sinomm;
            final double x2 = a3 * cosomm + a4 * sinomm;
            final double x3 = -a1 * sinomm + a2 * cosomm;
            final double x4 = -a3 * sinomm + a4 * cosomm;
            final double x5 = a5 * sinomm;
            final double x6 = a6 * sinomm;
            final double x7 = a5 * cosomm;
            final double x8 = a6 * cosomm;
            z31 = 12.0 * x1 * x1 - 3.0 * x3 * x3;
            z32 = 24.0 * x1 * x2 - 6.0 * x3 * x4;
            z33 = 12.0 * x2 * x2 - 3.0 * x4 * x4;
            z1 = 3.0 * (a1 * a1 + a2 * a2) + z31 * emsq;
            z2 = 6.0 * (a1 * a3 + a2 * a4) + z32 * emsq;
            z3 = 3.0 * (a3 * a3 + a4 * a4) + z33 * emsq;
            z11 = -6.0 * a1 * a5 + emsq * (-24.0 * x1 * x7 - 6.0 * x3 * x5);
            z12 = -6.0 * (a1 * a6 + a3 * a5) + emsq * (-24.0 * (x2 * x7 + x1 * x8) - 6.0 * (x3 * x6 + x4 * x5));
            z13 = -6.0 * a3 * a6 + emsq * (-24.0 * x2 * x8 - 6.0 * x4 * x6);
            z21 = 6.0 * a2 * a5 + emsq * (24.0 * x1 * x5 - 6.0 * x3 * x7);
            z22 = 6.0 * (a4 * a5 + a2 * a6) + emsq * (24.0 * (x2 * x5 + x1 * x6) - 6.0 * (x4 * x7 + x3 * x8));
            z23 = 6.0 * a4 * a6 + emsq * (24.0 * x2 * x6 - 6.0 * x4 * x8);
            z1 = z1 + z1 + betasq * z31;
            z2 = z2 + z2 + betasq * z32;
            z3 = z3 + z3 + betasq * z33;
            s3 = cc * xnoi;
            s2 = -0.5 * s3 / rtemsq;
            s4 = s3 * rtemsq;
            s1 = -15.0 * em * s4;
            s5 = x1 * x3 + x2 * x4;
            s6 = x2 * x3 + x1 * x4;
            s7 = x2 * x4 - x1 * x3;

            if (lsFlag == 1) {
                ss1 = s1; ss2 = s2; ss3 = s3; ss4 = s4; ss5 = s5; ss6 = s6; ss7 = s7;
                sz1 = z1; sz2 = z2; sz3 = z3; sz11 = z11; sz12 = z12; sz13 = z13;
                sz21 = z21; sz22 = z22; sz23 = z23; sz31 = z31; sz32 = z32; sz33 = z33;
                zcosg = zcosgl;
                zsing = zsingl;
                zcosi = zcosil;
                zsini = zsinil;
                // Lunar node direction relative to the satellite's node, built from the satellite
                // node snodm and cnodm and the lunar zsinhl and zcoshl.
                zcosh = zcoshl * cnodm + zsinhl * snodm;
                zsinh = snodm * zcoshl - cnodm * zsinhl;
                cc = c1l;
            }
        }

        // Epoch mean anomalies of Moon and Sun, reduced to [0, 2*pi); dpper advances them with t.
        zmol = mod2pi(0.22997150 * day + 4.7199672 - gam);
        zmos = mod2pi(0.017201977 * day + 6.2565837);

        // Coeficientes periodicos solares
        se2 = 2.0 * ss1 * ss6;
        se3 = 2.0 * ss1 * ss7;
        si2 = 2.0 * ss2 * sz12;
        si3 = 2.0 * ss2 * (sz13 - sz11);
        sl2 = -2.0 * ss3 * sz2;
        sl3 = -2.0 * ss3 * (sz3 - sz1);
        sl4 = -2.0 * ss3 * (-21.0 - 9.0 * emsq) * zes;
        sgh2 = 2.0 * ss4 * sz32;
        sgh3 = 2.0 * ss4 * (sz33 - sz31);
        sgh4 = -18.0 * ss4 * zes;
        sh2 = -2.0 * ss2 * sz22;
        sh3 = -2.0 * ss2 * (sz23 - sz21);
        // Coeficientes periodicos lunares
        ee2 = 2.0 * s1 * s6;
        e3 = 2.0 * s1 * s7;
        xi2 = 2.0 * s2 * z12;
        xi3 = 2.0 * s2 * (z13 - z11);
        xl2 = -2.0 * s3 * z2;
        xl3 = -2.0 * s3 * (z3 - z1);
        xl4 = -2.0 * s3 * (-21.0 - 9.0 * emsq) * zel;
        xgh2 = 2.0 * s4 * z32;
        xgh3 = 2.0 * s4 * (z33 - z31);
        xgh4 = -18.0 * s4 * zel;
        xh2 = -2.0 * s2 * z22;
        xh3 = -2.0 * s2 * (z23 - z21);

        final double inclm = inclo;
        irez = 0;
        // The resonance class is chosen from the mean motion in rad/min. Example: 0.004375 lies
        // between 0.0034906585 and 0.0052359877, so irez = 1. A value of 0.00875 with e = 0.7
        // meets the second test, so irez = 2. Any orbit failing both keeps irez = 0 and skips the
        // resonance setup.
        if (noUnkozai < 0.0052359877 && noUnkozai > 0.0034906585) {
            irez = 1;
        }
        if (noUnkozai >= 0.00826 && noUnkozai <= 0.00924 && ecco >= 0.5) {
            irez = 2;
        }

        // Tasas seculares solares
        final double ses = ss1 * 1.19459e-5 * ss5;
        final double sis = ss2 * 1.19459e-5 * (sz11 + sz13);
        final double sls = ss3 * -1.19459e-5 * (sz1 + sz3 - 14.0 - 6.0 * emsq);
        final double sghs = ss4 * 1.19459e-5 * (sz31 + sz33 - 6.0);
        double shs = ss2 * -1.19459e-5 * (sz21 + sz23);
        // The node rate is zeroed for inclinations within 0.052359877 rad of 0 or pi, where
        // dividing by sin(i) would blow up; the sinim check still guards an exact zero.
        if (inclm < 0.052359877 || inclm > Math.PI - 0.052359877) {
            shs = 0.0;
        }
        if (sinim != 0.0) {
            shs = shs / sinim;
        }
        final double sgs = sghs - cosim * shs;

        // Tasas seculares lunares
        dedt = ses + s1 * 0.00015835218 * s5;
        didt = sis + s2 * 0.00015835218 * (z11 + z13);
        dmdt = sls - s3 * 0.00015835218 * (z1 + z3 - 14.0 - 6.0 * emsq);
        final double sghl = s4 * 0.00015835218 * (z31 + z33 - 6.0);
        double shll = s2 * -0.00015835218 * (z21 + z23);
        if (inclm < 0.052359877 || inclm > Math.PI - 0.052359877) {
            shll = 0.0;
        }
        // The perigee rate takes the solar term plus the lunar term minus cos(i)/sin(i) times the
        // lunar node term; the node rate adds the lunar term divided by sin(i).
        domdt = sgs + sghl;
        dnodt = shs;
        if (sinim != 0.0) {
            domdt = domdt - cosim / sinim * shll;
            dnodt = shs + shll / sinim;
        }

        final double theta = mod2pi(gsto + 0.0);

        // Coeficientes de resonancia: semidiaria (irez 2) y sincrona (irez 1)
        if (irez != 0) {
            // aonv is 1 / a in Earth radii; each resonance amplitude below gets an extra factor of
            // aonv through temp1.
            final double aonv = Math.pow(nm / XKE, X2O3);

            if (irez == 2) {
                final double cosisq = cosim * cosim;
                final double eoc = em * eosq;
                final double g201 = -0.306 - (em - 0.64) * 0.440;
                double g211, g310, g322, g410, g422, g520;
                // The eccentricity functions use polynomial fits that switch branch at e = 0.65,
                // with g520 splitting again at 0.715 and g533, g521 and g532 at 0.7.
                if (em <= 0.65) {
                    g211 = 3.616 - 13.247 * em + 16.290 * eosq;
                    g310 = 117.390 * em - 19.302 - 228.419 * eosq + 156.591 * eoc;
                    g322 = 109.7927 * em - 18.9068 - 214.6334 * eosq + 146.5816 * eoc;
                    g410 = 242.694 * em - 41.122 - 471.094 * eosq + 313.953 * eoc;
                    g422 = 841.880 * em - 146.407 - 1629.014 * eosq + 1083.435 * eoc;
                    g520 = 3017.977 * em - 532.114 - 5740.032 * eosq + 3708.276 * eoc;
                } else {
                    g211 = 331.819 * em - 72.099 - 508.738 * eosq + 266.724 * eoc;
                    g310 = 1582.851 * em - 346.844 - 2415.925 * eosq + 1246.113 * eoc;
                    g322 = 1554.908 * em - 342.585 - 2366.899 * eosq + 1215.972 * eoc;
                    g410 = 4758.686 * em - 1052.797 - 7193.992 * eosq + 3651.957 * eoc;
                    g422 = 16178.11 * em - 3581.69 - 24462.77 * eosq + 12422.52 * eoc;
                    if (em > 0.715) {
                        g520 = 29936.92 * em - 5149.66 - 54087.36 * eosq + 31324.56 * eoc;
                    } else {
                        g520 = 1464.74 - 4664.75 * em + 3763.64 * eosq;
                    }
                }
                double g533, g521, g532;
                if (em < 0.7) {
                    g533 = 4988.61 * em - 919.2277 - 9064.77 * eosq + 5542.21 * eoc;
                    g521 = 4568.6173 * em - 822.71072 - 8491.4146 * eosq + 5337.524 * eoc;
                    g532 = 4690.25 * em - 853.666 - 8624.77 * eosq + 5341.4 * eoc;
                } else {
                    g533 = 161616.52 * em - 37995.78 - 229838.2 * eosq + 109377.94 * eoc;
                    g521 = 218913.95 * em - 51752.104 - 309468.16 * eosq + 146349.42 * eoc;
                    g532 = 170470.89 * em - 40023.88 - 242699.48 * eosq + 115605.82 * eoc;
                }

                final double sini2 = sinim * sinim;
                final double f220 = 0.75 * (1.0 + 2.0 * cosim + cosisq);
                final double f221 = 1.5 * sini2;
                final double f321 = 1.875 * sinim * (1.0 - 2.0 * cosim - 3.0 * cosisq);
                final double f322 = -1.875 * sinim * (1.0 + 2.0 * cosim - 3.0 * cosisq);
                final double f441 = 35.0 * sini2 * f220;
                final double f442 = 39.3750 * sini2 * sini2;
                final double f522 = 9.84375 * sinim * (sini2 * (1.0 - 2.0 * cosim - 5.0 * cosisq)
                        + 0.33333333 * (-2.0 + 4.0 * cosim + 6.0 * cosisq));
                final double f523 = sinim * (4.92187512 * sini2 * (-2.0 - 4.0 * cosim + 10.0 * cosisq)
                        + 6.56250012 * (1.0 + 2.0 * cosim - 3.0 * cosisq));
                final double f542 = 29.53125 * sinim * (2.0 - 8.0 * cosim
                        + cosisq * (-12.0 + 8.0 * cosim + 10.0 * cosisq));
                final double f543 = 29.53125 * sinim * (-2.0 - 8.0 * cosim
                        + cosisq * (12.0 + 8.0 * cosim - 10.0 * cosisq));

                // temp1 starts at 3 n^2 a^-2 and is multiplied by aonv before each higher group,
                // so the 3xx, 4xx and 5xx amplitudes carry one, two and three more powers of 1/a.
                double temp1 = nm * nm * 3.0 * (aonv * aonv);
                double temp = 1.7891679e-6 * temp1;
                d2201 = f220 * temp * g201;
                d2211 = temp * f221 * g211;
                temp1 = temp1 * aonv;
                temp = 3.7393792e-7 * temp1;
                d3210 = g310 * (f321 * temp);
                d3222 = temp * f322 * g322;
                temp1 = temp1 * aonv;
                temp = temp1 * 2.0 * 7.3636953e-9;
                d4410 = f441 * temp * g410;
                d4422 = temp * f442 * g422;
                temp1 = temp1 * aonv;
                temp = 1.1428639e-7 * temp1;
                d5220 = f522 * temp * g520;
                d5232 = temp * f523 * g532;
                temp = temp1 * 2.0 * 2.1765803e-9;
                d5421 = f542 * temp * g521;
                d5433 = temp * f543 * g533;
                // Resonance angle for irez 2 at epoch: M + 2*node - 2*theta. xfact is its rate
                // minus the mean motion, so dspace gets xldot = xni + xfact.
                xlamo = mod2pi(mo + nodeo + nodeo - theta - theta);
                xfact = mdot + dmdt + (nodedot + dnodt - rptim) * 2.0 - noUnkozai;
            }

            if (irez == 1) {
                final double cosp1 = 1.0 + cosim;
                final double cosTerm = 0.75 * cosp1;
                // del0 = 3 n^2 / a^2; del1, del2 and del3 are the synchronous amplitudes that
                // dspace pairs with the phases fasx2, fasx4 and fasx6.
                final double del0 = nm * 3.0 * nm * aonv * aonv;
                del2 = del0 * 2.0 * (cosTerm * cosp1) * ((0.8125 * emsq - 2.5) * emsq + 1.0) * 1.7891679e-6;
                del3 = 3.0 * del0 * (1.875 * cosp1 * cosp1 * cosp1) * (emsq * (6.60937 * emsq - 6.0) + 1.0)
                        * 2.2123015e-7 * aonv;
                del1 = del0 * (0.9375 * sinim * sinim * (3.0 * cosim + 1.0) - cosTerm) * (2.0 * emsq + 1.0)
                        * 2.1460748e-6 * aonv;
                // Resonance angle for irez 1 at epoch is M + node + perigee - theta; xfact again
                // excludes the mean motion, which dspace adds back.
                xlamo = mod2pi(mo + nodeo + argpo - theta);
                xfact = mdot + xpidot - rptim + dmdt + domdt + dnodt - noUnkozai;
            }
        }
    }

    /**
     * Adds the solar and lunar secular rates to e, i, perigee, node and mean anomaly, in the order
     * of p. For resonant orbits it also integrates mean motion and the resonance angle from epoch
     * to t, then rebuilds mm from the angle. It writes results back into p in the same order.
     */
    private void dspace(double t, double[] p) {
        final double fasx2 = 0.13130908;
        final double fasx4 = 2.8843198;
        final double fasx6 = 0.37448087;
        final double g22 = 5.7686396;
        final double g32 = 0.95240898;
        final double g44 = 1.8014998;
        final double g52 = 1.050833;
        final double g54 = 4.4108898;
        final double rptim = 0.0043752690880113;
        final double stepp = 720.0;
        final double step2 = 259200.0;

        double em = p[0], argpm = p[1], inclm = p[2], mm = p[3], nodem = p[4], nm = p[5];

        // Sidereal angle at time t, from the epoch value plus earth rotation; it turns the
        // integrated resonance angle back into a mean anomaly.
        final double theta = mod2pi(gsto + rptim * t);
        em = em + dedt * t;
        inclm = inclm + didt * t;
        argpm = argpm + domdt * t;
        nodem = nodem + dnodt * t;
        mm = mm + dmdt * t;

        if (irez != 0) {
            // Integracion numerica de la resonancia en pasos de 720 min
            double xni = noUnkozai;
            double xli = xlamo;
            double atime = 0.0;
            // The step sign follows t, so negative times are integrated backward from epoch.
            final double delt = t > 0.0 ? stepp : -stepp;
            double ft, xndt, xnddt, xldot, xomi;
            while (true) {
                // irez 1 uses the three-term synchronous series and irez 2 the ten-term series,
                // whose angles also depend on the perigee advanced by argpdot * atime.
                if (irez != 2) {
                    final double ang1 = xli - fasx2;
                    final double ang2 = (xli - fasx4) * 2.0;
                    final double ang3 = (xli - fasx6) * 3.0;
                    xndt = del1 * Math.sin(ang1) + del2 * Math.sin(ang2) + del3 * Math.sin(ang3);
                    xldot = xfact + xni;
                    xnddt = (del1 * Math.cos(ang1) + del2 * 2.0 * Math.cos(ang2) + del3 * 3.0 * Math.cos(ang3))
                            * xldot;
                } else {
                    xomi = argpo + argpdot * atime;
                    final double x2omi = xomi + xomi;
                    final double x2li = xli + xli;
                    final double ang2201 = x2omi + xli - g22;
                    final double ang2211 = xli - g22;
                    final double ang3210 = xomi + xli - g32;
                    final double ang3222 = -xomi + xli - g32;
                    final double ang4410 = x2omi + x2li - g44;
                    final double ang4422 = x2li - g44;
                    final double ang5220 = xomi + xli - g52;
                    final double ang5232 = -xomi + xli - g52;
                    final double ang5421 = xomi + x2li - g54;
                    final double ang5433 = -xomi + x2li - g54;
                    xndt = d2201 * Math.sin(ang2201) + d2211 * Math.sin(ang2211)
                            + d3210 * Math.sin(ang3210) + d3222 * Math.sin(ang3222)
                            + d4410 * Math.sin(ang4410) + d4422 * Math.sin(ang4422)
                            + d5220 * Math.sin(ang5220) + d5232 * Math.sin(ang5232)
                            + d5421 * Math.sin(ang5421) + d5433 * Math.sin(ang5433);
                    xldot = xni + xfact;
                    xnddt = (d2201 * Math.cos(ang2201) + d2211 * Math.cos(ang2211) + d3210 * Math.cos(ang3210)
                            + d3222 * Math.cos(ang3222) + d5220 * Math.cos(ang5220) + d5232 * Math.cos(ang5232)
                            + (d4410 * Math.cos(ang4410) + d4422 * Math.cos(ang4422) + d5421 * Math.cos(ang5421)
                            + d5433 * Math.cos(ang5433)) * 2.0) * xldot;
                }
                ft = t - atime;
                // The loop ends once less than a full 720-minute step remains, leaving xndt, xnddt
                // and xldot at atime for the final partial step.
                if (!(Math.abs(ft) >= stepp)) {
                    break;
                }
                // Second-order Taylor step: step2 = 720^2 / 2 = 259200 multiplies the second
                // derivatives of n and of the angle.
                xni = xni + xndt * delt + xnddt * step2;
                atime += delt;
                xli = xli + xldot * delt + xndt * step2;
            }
            final double xndtFt = xndt * ft;
            // The remaining ft minutes are covered with the same second-order expansion without
            // advancing atime.
            nm = xni + xndtFt + xnddt * ft * ft * 0.5;
            final double xl = xli + xldot * ft + xndtFt * ft * 0.5;
            // The mean anomaly is recovered by reversing the epoch definition of the angle for
            // each resonance class, using the already advanced node, perigee and current theta.
            if (irez != 1) {
                mm = xl - 2.0 * nodem + 2.0 * theta;
            } else {
                mm = xl - nodem - argpm + theta;
            }
            nm = noUnkozai + (nm - noUnkozai);
        }

        p[0] = em;
        p[1] = argpm;
        p[2] = inclm;
        p[3] = mm;
        p[4] = nodem;
        p[5] = nm;
    }

    /**
     * Adds the solar and lunar long-period terms to e, i, node, perigee and mean anomaly in the
     * order of p. With init false, both anomalies advance by t and the offsets peo through pho are
     * subtracted; with init true, neither happens and p is returned unchanged.
     */
    private void dpper(double t, boolean init, double[] p) {
        double ep = p[0], inclp = p[1], nodep = p[2], argpp = p[3], mp = p[4];

        // Terminos solares de periodo largo
        double zm = zmos;
        if (!init) {
            zm += 1.19459e-5 * t;
        }
        // The true-anomaly-like angle zf = zm + 0.0335 sin(zm) feeds f2 and f3, the shared factors
        // of every solar term.
        double zf = zm + 0.0335 * Math.sin(zm);
        double sinzf = Math.sin(zf);
        double f2 = 0.5 * sinzf * sinzf - 0.25;
        double f3 = -0.5 * sinzf * Math.cos(zf);
        final double ses = se2 * f2 + se3 * f3;
        final double sis = si2 * f2 + si3 * f3;
        final double sls = sl2 * f2 + sl3 * f3 + sl4 * sinzf;
        final double sghs = sgh2 * f2 + sgh3 * f3 + sgh4 * sinzf;
        final double shs = sh2 * f2 + sh3 * f3;

        // Terminos lunares de periodo largo
        zm = zmol;
        if (!init) {
            zm += 0.00015835218 * t;
        }
        // The same construction for the Moon, with 0.1098 in place of 0.0335.
        zf = zm + 0.1098 * Math.sin(zm);
        sinzf = Math.sin(zf);
        f2 = 0.5 * sinzf * sinzf - 0.25;
        f3 = -0.5 * sinzf * Math.cos(zf);
        final double sel = ee2 * f2 + e3 * f3;
        final double sil = xi2 * f2 + xi3 * f3;
        final double sll = xl2 * f2 + xl3 * f3 + xl4 * sinzf;
        final double sghl = xgh2 * f2 + xgh3 * f3 + xgh4 * sinzf;
        final double shll = xh2 * f2 + xh3 * f3;

        double pe = ses + sel;
        double pinc = sis + sil;
        double pl = sls + sll;
        double pgh = sghs + sghl;
        double ph = shs + shll;

        if (!init) {
            pe = pe - peo;
            pinc = pinc - pinco;
            pl = pl - plo;
            pgh = pgh - pgho;
            ph = ph - pho;
            inclp += pinc;
            ep += pe;
            final double sinip = Math.sin(inclp);
            final double cosip = Math.cos(inclp);
            // At 0.2 rad or more, the node and perigee terms are applied directly, with the node
            // term divided by sin(i).
            if (inclp >= 0.2) {
                ph = ph / sinip;
                mp += pl;
                nodep += ph;
                argpp += pgh - cosip * ph;
            } else {
                // Inclinacion baja: se aplican las perturbaciones en forma vectorial
                final double sinop = Math.sin(nodep);
                final double cosop = Math.cos(nodep);
                final double pincCos = pinc * cosip;
                final double xnoh = nodep % TWO_PI;
                final double xls = mp + argpp + pl + pgh + (cosip - pinc * sinip) * xnoh;
                final double alfdp = sinip * sinop + (ph * cosop + pincCos * sinop);
                final double betdp = sinip * cosop + (-ph * sinop + pincCos * cosop);
                nodep = Math.atan2(alfdp, betdp);
                // atan2 returns a value in (-pi, pi], so a jump of more than pi from the previous
                // node is undone with a 2*pi shift to keep the node continuous.
                if (Math.abs(xnoh - nodep) > Math.PI) {
                    if (nodep < xnoh) {
                        nodep += TWO_PI;
                    } else {
                        nodep -= TWO_PI;
                    }
                }
                mp += pl;
                argpp = xls - mp - cosip * nodep;
            }
        }

        p[0] = ep;
        p[1] = inclp;
        p[2] = nodep;
        p[3] = argpp;
        p[4] = mp;
    }

    /**
     * Reduce una magnitud angular al rango [0, 2*pi).
     */
    private static double mod2pi(double angle) {
        double r = angle % TWO_PI;
        if (r < 0.0) {
            r += TWO_PI;
        }
        return r;
    }
}

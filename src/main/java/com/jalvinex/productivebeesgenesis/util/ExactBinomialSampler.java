package com.jalvinex.productivebeesgenesis.util;

import java.util.function.DoubleSupplier;
import java.util.random.RandomGenerator;

import net.minecraft.util.RandomSource;

/**
 * Exact binomial sampler for large attempt counts.
 *
 * <p>The large branch repeatedly splits the trials at a Beta-distributed order statistic, drawn as a
 * ratio of Marsaglia-Tsang Gamma variates, and recurses into the side that holds {@code p}. Once few
 * trials remain, each one is sampled directly as a Bernoulli trial.
 */
public final class ExactBinomialSampler {
    // Large counts are partitioned into disjoint chunks of at most this many trials.
    private static final long MAX_CHUNK = 1L << 40;

    private ExactBinomialSampler() {
    }

    public static long sample(RandomSource rng, long n, double p) {
        return sample(rng::nextDouble, rng::nextGaussian, n, p);
    }

    public static long sample(RandomGenerator rng, long n, double p) {
        return sample(rng::nextDouble, rng::nextGaussian, n, p);
    }

    private static long sample(DoubleSupplier uniform, DoubleSupplier gaussian, long n, double p) {
        if (n < 0 || !Double.isFinite(p) || p < 0.0 || p > 1.0) {
            throw new IllegalArgumentException("Invalid binomial parameters");
        }
        if (n == 0 || p == 0.0) {
            return 0L;
        }
        if (p == 1.0) {
            return n;
        }

        long result = 0L;
        while (n > MAX_CHUNK) {
            result += chunk(uniform, gaussian, MAX_CHUNK, p);
            n -= MAX_CHUNK;
        }
        return result + chunk(uniform, gaussian, n, p);
    }

    private static long chunk(DoubleSupplier uniform, DoubleSupplier gaussian, long n, double p) {
        long result = 0L;
        while (n > 32L && p > 0.0 && p < 1.0) {
            // The k-th smallest of n uniforms follows Beta(k, n+1-k), drawn as a Gamma ratio. For
            // example, n = 100 gives k = 51, with shapes 51 and 50.
            long k = n / 2L + 1L;
            double left = gamma(uniform, gaussian, k);
            double right = gamma(uniform, gaussian, n + 1L - k);
            double median = left / (left + right);
            if (p < median) {
                // The k-th uniform is above p, so only the k-1 uniforms below it can succeed. They
                // are uniform on [0, median), so p is rescaled to that range.
                n = k - 1L;
                p /= median;
            } else {
                // All k uniforms up to the split are at or below p. The rest are uniform on
                // (median, 1).
                result += k;
                n -= k;
                p = (p - median) / (1.0 - median);
            }
        }

        // Rescaling can round p up to 1, so every remaining trial succeeds.
        if (p >= 1.0) {
            return result + n;
        }
        for (long i = 0L; i < n; ++i) {
            if (uniform.getAsDouble() < p) {
                ++result;
            }
        }
        return result;
    }

    private static double gamma(DoubleSupplier uniform, DoubleSupplier gaussian, double shape) {
        double d = shape - 1.0 / 3.0;
        double c = 1.0 / Math.sqrt(9.0 * d);
        while (true) {
            double x = gaussian.getAsDouble();
            double v = 1.0 + c * x;
            if (v <= 0.0) {
                continue;
            }
            v = v * v * v;
            double u = uniform.getAsDouble();
            double x2 = x * x;
            // The cheap squeeze test avoids the log call for most draws.
            if (u < 1.0 - 0.0331 * x2 * x2 || Math.log(u) < 0.5 * x2 + d * log1pmx(v - 1.0)) {
                return d * v;
            }
        }
    }

    /** Computes log(1 + x) - x, using a power series near zero for accuracy. */
    private static double log1pmx(double x) {
        if (Math.abs(x) >= 0.1) {
            return Math.log1p(x) - x;
        }

        double term = x * x;
        double result = -term / 2.0;
        // Since |x| < 0.1 here, terms past x^18 fall below double precision.
        for (int i = 3; i <= 18; ++i) {
            term *= -x;
            result -= term / i;
        }
        return result;
    }
}

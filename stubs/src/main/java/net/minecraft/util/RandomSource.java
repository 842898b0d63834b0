// Stand-in for Minecraft's net.minecraft.util.RandomSource: a seedable pseudo-random source (same seed, same sequence).
package net.minecraft.util;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public interface RandomSource {
    static RandomSource create() {
        return create(ThreadLocalRandom.current().nextLong());
    }

    static RandomSource create(long seed) {
        return new Seeded(seed);
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** The java.util.Random generator behind a seeded source. */
    final class Seeded implements RandomSource {
        /**
         * java.util.Random may be shared between threads, whereas Minecraft's seeded source throws
         * when two threads draw from it at once.
         */
        private final Random random;

        Seeded(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public RandomSource fork() {
            return new Seeded(random.nextLong());
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}

/*
 * Stand-in for Logan's LoganConfig (com.dianping.logan): where the day files go, how many days
 * they are kept and how large they grow. Cache path, key and IV are taken and unused, since the
 * stand-in writes plain text straight to the files.
 */
package com.dianping.logan;

public class LoganConfig {
    final String path;
    final long day;
    final long maxFile;
    final long minSDCard;

    private LoganConfig(Builder builder) {
        path = builder.path;
        day = builder.day;
        maxFile = builder.maxFile;
        minSDCard = builder.minSDCard;
    }

    public static class Builder {
        private String path;
        /**
         * If unset, day, maxFile and minSDCard stay 0 in this stub, unlike Logan's builder, which
         * gives them defaults.
         */
        private long day;
        private long maxFile;
        private long minSDCard;

        public Builder setCachePath(String cachePath) {
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * Days that a file is kept.
         */
        public Builder setDay(long day) {
            this.day = day;
            return this;
        }

        /**
         * Largest size of a day's file, in MB.
         */
        public Builder setMaxFile(long maxFile) {
            this.maxFile = maxFile;
            return this;
        }

        /**
         * Free space, in MB, below which nothing is written.
         */
        public Builder setMinSDCard(long minSDCard) {
            this.minSDCard = minSDCard;
            return this;
        }

        public Builder setEncryptKey16(byte[] encryptKey16) {
            return this;
        }

        public Builder setEncryptIV16(byte[] encryptIV16) {
            return this;
        }

        public LoganConfig build() {
            return new LoganConfig(this);
        }
    }
}

// Stand-in for the patch-merge library: what to merge and where to write it.
package com.jalnelix.android.lib.supdate;

public class MergeConfig {
    String patchPath;
    String patchMd5;
    String sourcePath;
    String outputPath;

    public static class Builder {
        private final MergeConfig config = new MergeConfig();

        public Builder setPatchPath(String patchPath) {
            config.patchPath = patchPath;
            return this;
        }

        public Builder setPatchMd5(String patchMd5) {
            config.patchMd5 = patchMd5;
            return this;
        }

        public Builder setSourcePath(String sourcePath) {
            config.sourcePath = sourcePath;
            return this;
        }

        public Builder setOutputPath(String outputPath) {
            config.outputPath = outputPath;
            return this;
        }

        public MergeConfig build() {
            return config;
        }
    }
}

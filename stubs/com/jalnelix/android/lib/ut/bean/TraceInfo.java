// Stand-in for the tracking library (WDUT): one event to commit.
package com.jalnelix.android.lib.ut.bean;

import java.util.Map;

public class TraceInfo {
    public static class TraceBuilder {
        private int eventId;
        private String page;
        private String arg1;
        private String arg2;
        private String arg3;
        private Map<String, String> args;
        private boolean failed;

        public TraceBuilder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public TraceBuilder setPage(String page) {
            this.page = page;
            return this;
        }

        public TraceBuilder setArg1(String arg1) {
            this.arg1 = arg1;
            return this;
        }

        public TraceBuilder setArg2(String arg2) {
            this.arg2 = arg2;
            return this;
        }

        public TraceBuilder setArg3(String arg3) {
            this.arg3 = arg3;
            return this;
        }

        public TraceBuilder setArgs(Map<String, String> args) {
            this.args = args;
            return this;
        }

        public TraceBuilder setFailed(boolean failed) {
            this.failed = failed;
            return this;
        }

        @Override
        public String toString() {
            return "event=" + eventId + " page=" + page + " arg1=" + arg1 + " arg2=" + arg2 + " arg3=" + arg3
                    + " failed=" + failed + " args=" + args;
        }
    }
}

package com.fenbetor.two;

public final class R {
    private R(){}
    public static final class drawable {
        public static int ic_millie=0x7f010000;
        public static int ic_millie_foreground=0x7f010001;
        public static int ic_millie_status=0x7f010002;
        private drawable(){}
    }
    public static final class xml {
        public static int device_filter=0x7f030000;
        private xml(){}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f020000;
        private mipmap(){}
    }
}

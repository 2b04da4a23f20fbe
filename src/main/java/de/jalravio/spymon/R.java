package de.jalravio.spymon;

public final class R {
    private R() {}

    public static final class color {
        public static int bg      = 0x7f010000;
        public static int orange  = 0x7f010001;
        public static int panel   = 0x7f010002;
        private color() {}
    }

    public static final class drawable {
        public static int ic_fg    = 0x7f020000;
        public static int sc_lens  = 0x7f020001;
        public static int sc_nets  = 0x7f020002;
        public static int sc_radar = 0x7f020003;
        public static int sc_sweep = 0x7f020004;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class string {
        public static int sc_lens_l  = 0x7f040000;
        public static int sc_lens_s  = 0x7f040001;
        public static int sc_nets_l  = 0x7f040002;
        public static int sc_nets_s  = 0x7f040003;
        public static int sc_radar_l = 0x7f040004;
        public static int sc_radar_s = 0x7f040005;
        public static int sc_sweep_l = 0x7f040006;
        public static int sc_sweep_s = 0x7f040007;
        private string() {}
    }

    public static final class style {
        public static int Sweep        = 0x7f050000;
        public static int SweepDialog  = 0x7f050001;
        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f060000;
        private xml() {}
    }
}

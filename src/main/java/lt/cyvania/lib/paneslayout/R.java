package lt.cyvania.lib.paneslayout;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int action_search=0x7f060015;
        public static final int drawer_shadow=0x7f060093;
        public static final int ic_drawer=0x7f06015c;
        public static final int ic_launcher=0x7f06016e;
        public static final int shadow_left=0x7f0601fc;
        public static final int shadow_right=0x7f0601fd;
    }

    public static final class dimen {
        private dimen() {}

        public static final int bevel_size=0x7f050003;
        public static final int menu_offset=0x7f050016;
        public static final int shadow_size=0x7f050021;
    }

    public static final class id {
        private id() {}

        public static final int content_frame=0x7f0700a6;
        public static final int drawer_layout=0x7f0700c7;
        public static final int menu_frame=0x7f070173;
        public static final int menu_settings=0x7f070187;
        public static final int panes=0x7f0701bf;
    }

    public static final class layout {
        private layout() {}

        public static final int menu_frame=0x7f090085;
        public static final int panes_layout=0x7f09008b;
        public static final int phone_layout=0x7f09008c;
    }

    public static final class menu {
        private menu() {}

        public static final int activity_pane_layout_example=0x7f0a0005;
    }

    public static final class string {
        private string() {}

        public static final int app_name=0x7f0c0030;
        public static final int drawer_close=0x7f0c0159;
        public static final int drawer_open=0x7f0c015b;
        public static final int menu_settings=0x7f0c01a4;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme=0x7f0d0008;
        public static final int AppTheme=0x7f0d0009;
    }
}

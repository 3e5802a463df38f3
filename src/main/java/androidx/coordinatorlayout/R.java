package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class id {
        public static int bottom = 2131361906;
        public static int end = 2131362013;
        public static int left = 2131362144;
        public static int none = 2131362226;
        public static int right = 2131362270;
        public static int start = 2131362346;
        public static int top = 2131362411;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131887198;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130969163, 2130969567};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {android.R.attr.layout_gravity, 2130969174, 2130969175, 2130969176, 2130969225, 2130969235, 2130969236};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968880;
        public static int keylines = 2130969163;
        public static int layout_anchor = 2130969174;
        public static int layout_anchorGravity = 2130969175;
        public static int layout_behavior = 2130969176;
        public static int layout_dodgeInsetEdges = 2130969225;
        public static int layout_insetEdge = 2130969235;
        public static int layout_keyline = 2130969236;
        public static int statusBarBackground = 2130969567;

        private attr() {
        }
    }
}

package com.baoyz.swipemenulistview;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837603;
    }

    public static final class id {
        public static final int clickRemove = 2131492875;
        public static final int flingRemove = 2131492876;
        public static final int onDown = 2131492877;
        public static final int onLongPress = 2131492878;
        public static final int onMove = 2131492879;
    }

    public static final class string {
        public static final int app_name = 2131099668;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296261;
        public static final int AppTheme = 2131296388;
    }

    public static final class attr {
        public static final int click_remove_id = 2130771984;
        public static final int collapsed_height = 2130771968;
        public static final int color_checked = 2130772111;
        public static final int color_tick = 2130772110;
        public static final int color_unchecked = 2130772112;
        public static final int color_unchecked_stroke = 2130772113;
        public static final int drag_enabled = 2130771978;
        public static final int drag_handle_id = 2130771982;
        public static final int drag_scroll_start = 2130771969;
        public static final int drag_start_mode = 2130771981;
        public static final int drop_animation_duration = 2130771977;
        public static final int duration = 2130772108;
        public static final int fling_handle_id = 2130771983;
        public static final int float_alpha = 2130771974;
        public static final int float_background_color = 2130771971;
        public static final int max_drag_scroll_speed = 2130771970;
        public static final int remove_animation_duration = 2130771976;
        public static final int remove_enabled = 2130771980;
        public static final int remove_mode = 2130771972;
        public static final int slide_shuffle_speed = 2130771975;
        public static final int sort_enabled = 2130771979;
        public static final int stroke_width = 2130772109;
        public static final int track_drag_sort = 2130771973;
        public static final int use_default_controller = 2130771985;
    }

    public static final class styleable {
        public static final int DragSortListView_click_remove_id = 16;
        public static final int DragSortListView_collapsed_height = 0;
        public static final int DragSortListView_drag_enabled = 10;
        public static final int DragSortListView_drag_handle_id = 14;
        public static final int DragSortListView_drag_scroll_start = 1;
        public static final int DragSortListView_drag_start_mode = 13;
        public static final int DragSortListView_drop_animation_duration = 9;
        public static final int DragSortListView_fling_handle_id = 15;
        public static final int DragSortListView_float_alpha = 6;
        public static final int DragSortListView_float_background_color = 3;
        public static final int DragSortListView_max_drag_scroll_speed = 2;
        public static final int DragSortListView_remove_animation_duration = 8;
        public static final int DragSortListView_remove_enabled = 12;
        public static final int DragSortListView_remove_mode = 4;
        public static final int DragSortListView_slide_shuffle_speed = 7;
        public static final int DragSortListView_sort_enabled = 11;
        public static final int DragSortListView_track_drag_sort = 5;
        public static final int DragSortListView_use_default_controller = 17;
        public static final int SmoothCheckBox_color_checked = 3;
        public static final int SmoothCheckBox_color_tick = 2;
        public static final int SmoothCheckBox_color_unchecked = 4;
        public static final int SmoothCheckBox_color_unchecked_stroke = 5;
        public static final int SmoothCheckBox_duration = 0;
        public static final int SmoothCheckBox_stroke_width = 1;
        public static final int[] DragSortListView = {R.attr.collapsed_height, R.attr.drag_scroll_start, R.attr.max_drag_scroll_speed, R.attr.float_background_color, R.attr.remove_mode, R.attr.track_drag_sort, R.attr.float_alpha, R.attr.slide_shuffle_speed, R.attr.remove_animation_duration, R.attr.drop_animation_duration, R.attr.drag_enabled, R.attr.sort_enabled, R.attr.remove_enabled, R.attr.drag_start_mode, R.attr.drag_handle_id, R.attr.fling_handle_id, R.attr.click_remove_id, R.attr.use_default_controller};
        public static final int[] SmoothCheckBox = {R.attr.duration, R.attr.stroke_width, R.attr.color_tick, R.attr.color_checked, R.attr.color_unchecked, R.attr.color_unchecked_stroke};
    }
}

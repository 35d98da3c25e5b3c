package uk.co.dorlavex.cameracompanion;

public final class R {

    public static final class drawable {
        public static int camera_limit_sign = 2131165187;
        public static int gps_dot = 2131165210;
        public static int ic_camera = 2131165217;
        public static int ic_close = 2131165218;
        public static int ic_launcher_background = 2131165219;
        public static int ic_launcher_foreground = 2131165220;
        public static int mascot_traffic_pig = 2131165227;
        public static int rally_camera_icon = 2131165251;
        public static int rally_chequer = 2131165252;
        public static int rally_limit_panel = 2131165253;
        public static int rally_widget_action = 2131165254;
        public static int rally_widget_surface = 2131165255;
        public static int standard_widget_action = 2131165259;
        public static int standard_widget_surface = 2131165260;
        public static int stop_square_dark = 2131165261;
        public static int stop_square_light = 2131165262;
        public static int widget_background = 2131165264;
        public static int widget_button = 2131165265;
        public static int widget_camera_icon = 2131165266;
        private drawable() {}
    }

    public static final class font {
        public static int driving_speed = 2131230720;
        public static int rally_speed = 2131230721;
        public static int standard_speed = 2131230722;
        private font() {}
    }

    public static final class id {
        public static int panel_camera = 2131296354;
        public static int panel_close = 2131296355;
        public static int panel_header = 2131296356;
        public static int panel_limit = 2131296357;
        public static int panel_speed = 2131296358;
        public static int panel_status = 2131296359;
        public static int rally_action = 2131296362;
        public static int rally_action_label = 2131296363;
        public static int rally_age = 2131296364;
        public static int rally_bar = 2131296365;
        public static int rally_compact_top = 2131296366;
        public static int rally_compact_trip = 2131296367;
        public static int rally_fullscreen = 2131296368;
        public static int rally_limit = 2131296369;
        public static int rally_limit_label = 2131296370;
        public static int rally_report = 2131296371;
        public static int rally_root = 2131296372;
        public static int rally_speed = 2131296373;
        public static int rally_status = 2131296374;
        public static int rally_telemetry = 2131296375;
        public static int rally_time = 2131296376;
        public static int rally_time_label = 2131296377;
        public static int rally_top = 2131296378;
        public static int rally_top_label = 2131296379;
        public static int rally_trip = 2131296380;
        public static int rally_trip_label = 2131296381;
        public static int standard_title = 2131296391;
        public static int widget_action = 2131296431;
        public static int widget_age = 2131296432;
        public static int widget_camera = 2131296433;
        public static int widget_distance = 2131296434;
        public static int widget_limit = 2131296435;
        public static int widget_progress = 2131296436;
        public static int widget_report = 2131296437;
        public static int widget_root = 2131296438;
        public static int widget_speed = 2131296439;
        public static int widget_status = 2131296440;
        private id() {}
    }

    public static final class layout {
        public static int driving_widget = 2131427330;
        public static int driving_widget_awake = 2131427331;
        public static int driving_widget_compact = 2131427332;
        public static int driving_widget_compact_awake = 2131427333;
        public static int driving_widget_compact_wide = 2131427334;
        public static int driving_widget_compact_wide_awake = 2131427335;
        public static int floating_driving_panel = 2131427336;
        public static int rally_widget = 2131427354;
        public static int rally_widget_awake = 2131427355;
        public static int rally_widget_compact = 2131427356;
        public static int rally_widget_compact_awake = 2131427357;
        public static int widget_hidden = 2131427358;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class raw {
        public static int button_oink = 2131558400;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623941;
        public static int camera_limit_mph = 2131623962;
        public static int camera_limit_short = 2131623963;
        public static int close_floating_panel = 2131623966;
        public static int google_maps_key = 2131624004;
        public static int mph = 2131624080;
        public static int open_driving_view = 2131624085;
        public static int rally_description = 2131624087;
        public static int rally_instrument_title = 2131624088;
        public static int rally_title = 2131624089;
        public static int speed_mph = 2131624101;
        public static int unknown_reading = 2131624114;
        public static int widget_description = 2131624115;
        public static int widget_idle = 2131624116;
        public static int widget_stopped = 2131624117;
        public static int widget_title = 2131624118;
        private string() {}
    }

    public static final class style {
        public static int Theme_CameraCompanion = 2131689486;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131820544;
        public static int backup_rules = 2131820545;
        public static int data_extraction_rules = 2131820546;
        public static int driving_widget_info = 2131820547;
        public static int rally_widget_info = 2131820548;
        private xml() {}
    }

    private R() {}
}

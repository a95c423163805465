package id.evvodex.app;

public final class R {
    private R() { }

    public static final class anim {
        private anim() { }
        public static int bubble_in = 0x7f010018;
        public static int fade_in = 0x7f01001d;
        public static int fade_out = 0x7f01001e;
        public static int slide_in_right = 0x7f01002f;
        public static int slide_out_right = 0x7f010030;
    }

    public static final class color {
        private color() { }
        public static int bg = 0x7f050021;
        public static int bg2 = 0x7f050022;
        public static int black = 0x7f050023;
        public static int card = 0x7f05002e;
        public static int card2 = 0x7f05002f;
        public static int cyan = 0x7f050034;
        public static int green = 0x7f050063;
        public static int muted = 0x7f0502f1;
        public static int pink = 0x7f0502f4;
        public static int red = 0x7f0502fd;
        public static int stroke = 0x7f050304;
        public static int stroke2 = 0x7f050305;
        public static int text = 0x7f05030c;
        public static int transparent = 0x7f05030f;
        public static int violet = 0x7f050310;
        public static int white = 0x7f050311;
    }

    public static final class drawable {
        private drawable() { }
        public static int bg_app = 0x7f070079;
        public static int bg_avatar_ring = 0x7f07007a;
        public static int bg_btn_danger = 0x7f07007b;
        public static int bg_btn_ghost = 0x7f07007c;
        public static int bg_btn_primary = 0x7f07007d;
        public static int bg_bubble_me = 0x7f07007e;
        public static int bg_bubble_me_alt = 0x7f07007f;
        public static int bg_bubble_them = 0x7f070080;
        public static int bg_card = 0x7f070081;
        public static int bg_chat_wallpaper = 0x7f070082;
        public static int bg_circle = 0x7f070083;
        public static int bg_circle_pink = 0x7f070084;
        public static int bg_dot_online = 0x7f070085;
        public static int bg_input = 0x7f070086;
        public static int bg_input_pill = 0x7f070087;
        public static int bg_logo_tile = 0x7f070088;
        public static int bg_nav_active = 0x7f070089;
        public static int bg_pill = 0x7f07008a;
        public static int bg_pill_green = 0x7f07008b;
        public static int bg_pill_pink = 0x7f07008c;
        public static int bg_reply_quote = 0x7f07008d;
        public static int bg_splash = 0x7f07008e;
        public static int bg_tag = 0x7f07008f;
        public static int grad_ring = 0x7f07009d;
        public static int ic_add = 0x7f07009e;
        public static int ic_attach = 0x7f0700a0;
        public static int ic_back = 0x7f0700a1;
        public static int ic_camera = 0x7f0700a8;
        public static int ic_chat = 0x7f0700a9;
        public static int ic_check = 0x7f0700aa;
        public static int ic_close = 0x7f0700ad;
        public static int ic_edit = 0x7f0700ae;
        public static int ic_fire = 0x7f0700af;
        public static int ic_heart = 0x7f0700b0;
        public static int ic_heart_outline = 0x7f0700b1;
        public static int ic_launcher_background = 0x7f0700b3;
        public static int ic_launcher_foreground = 0x7f0700b4;
        public static int ic_lock = 0x7f0700b5;
        public static int ic_logout = 0x7f0700b6;
        public static int ic_mic = 0x7f0700ba;
        public static int ic_more = 0x7f0700bb;
        public static int ic_pause = 0x7f0700c0;
        public static int ic_person = 0x7f0700c1;
        public static int ic_play = 0x7f0700c2;
        public static int ic_search = 0x7f0700c3;
        public static int ic_send = 0x7f0700c5;
        public static int ic_settings = 0x7f0700c6;
        public static int ic_star = 0x7f0700c7;
        public static int ic_trash = 0x7f0700c8;
        public static int ic_verified = 0x7f0700c9;
        public static int scrim_bottom = 0x7f070112;
        public static int scrim_top = 0x7f070113;
    }

    public static final class id {
        private id() { }
        public static int actions = 0x7f080044;
        public static int age = 0x7f080047;
        public static int artBox = 0x7f080052;
        public static int artIcon = 0x7f080053;
        public static int avatar = 0x7f08005a;
        public static int avatarRing = 0x7f08005b;
        public static int badgeAi = 0x7f08005c;
        public static int badgeOnline = 0x7f08005d;
        public static int bar = 0x7f08005e;
        public static int bio = 0x7f080064;
        public static int bottomBar = 0x7f080067;
        public static int btnAddPhoto = 0x7f08006c;
        public static int btnAttach = 0x7f08006d;
        public static int btnBack = 0x7f08006e;
        public static int btnChatNow = 0x7f08006f;
        public static int btnEdit = 0x7f080070;
        public static int btnFilter = 0x7f080071;
        public static int btnInfo = 0x7f080072;
        public static int btnKeepSwiping = 0x7f080073;
        public static int btnLike = 0x7f080074;
        public static int btnLogout = 0x7f080075;
        public static int btnNext = 0x7f080076;
        public static int btnNope = 0x7f080077;
        public static int btnReload = 0x7f080078;
        public static int btnRewind = 0x7f080079;
        public static int btnSave = 0x7f08007a;
        public static int btnSayHi = 0x7f08007b;
        public static int btnSearch = 0x7f08007c;
        public static int btnSend = 0x7f08007d;
        public static int btnSubmitLogin = 0x7f08007e;
        public static int btnSubmitRegister = 0x7f08007f;
        public static int btnSuperLike = 0x7f080080;
        public static int bubble = 0x7f080081;
        public static int bubbleRow = 0x7f080082;
        public static int chatBadge = 0x7f080090;
        public static int composer = 0x7f08009b;
        public static int deckHost = 0x7f0800af;
        public static int desc = 0x7f0800b4;
        public static int dots = 0x7f0800c2;
        public static int emptyState = 0x7f0800d5;
        public static int errText = 0x7f0800da;
        public static int formLogin = 0x7f0800ec;
        public static int formRegister = 0x7f0800ed;
        public static int fragmentHost = 0x7f0800ee;
        public static int gallery = 0x7f0800f2;
        public static int headSub = 0x7f0800fc;
        public static int headTitle = 0x7f0800fd;
        public static int header = 0x7f0800fe;
        public static int hero = 0x7f080100;
        public static int image = 0x7f08010c;
        public static int img = 0x7f08010d;
        public static int inAge = 0x7f08010f;
        public static int inBio = 0x7f080110;
        public static int inCity = 0x7f080111;
        public static int inInterests = 0x7f080112;
        public static int inJob = 0x7f080113;
        public static int inName = 0x7f080114;
        public static int inPass = 0x7f080115;
        public static int inPass2 = 0x7f080116;
        public static int inUser = 0x7f080117;
        public static int inUser2 = 0x7f080118;
        public static int initial = 0x7f08011c;
        public static int input = 0x7f08011d;
        public static int interests = 0x7f08011e;
        public static int lblChats = 0x7f080128;
        public static int lblDiscover = 0x7f080129;
        public static int lblLikes = 0x7f08012a;
        public static int lblProfile = 0x7f08012b;
        public static int list = 0x7f080132;
        public static int loadingBox = 0x7f080135;
        public static int logoBox = 0x7f080136;
        public static int matchName = 0x7f08013a;
        public static int menuAbout = 0x7f080152;
        public static int menuMatches = 0x7f080153;
        public static int message = 0x7f080154;
        public static int name = 0x7f080176;
        public static int navBar = 0x7f080177;
        public static int navChats = 0x7f080178;
        public static int navDiscover = 0x7f080179;
        public static int navLikes = 0x7f08017a;
        public static int navProfile = 0x7f08017b;
        public static int onlineDot = 0x7f080191;
        public static int pager = 0x7f0801a4;
        public static int pct = 0x7f0801ad;
        public static int photo = 0x7f0801b0;
        public static int photoList = 0x7f0801b1;
        public static int preview = 0x7f0801b7;
        public static int refresh = 0x7f0801bd;
        public static int replyBar = 0x7f0801be;
        public static int replyBox = 0x7f0801bf;
        public static int replyClose = 0x7f0801c0;
        public static int replyName = 0x7f0801c1;
        public static int replyText = 0x7f0801c2;
        public static int skip = 0x7f0801e9;
        public static int spGender = 0x7f0801f2;
        public static int spLooking = 0x7f0801f3;
        public static int statLikes = 0x7f080204;
        public static int statMatch = 0x7f080205;
        public static int statSwipe = 0x7f080206;
        public static int status = 0x7f080209;
        public static int sub = 0x7f08020c;
        public static int subtitle = 0x7f08020f;
        public static int tabLogin = 0x7f080211;
        public static int tabRegister = 0x7f080213;
        public static int tags = 0x7f080221;
        public static int text = 0x7f080222;
        public static int tick = 0x7f080232;
        public static int time = 0x7f080233;
        public static int title = 0x7f080234;
        public static int unread = 0x7f080246;
        public static int verified = 0x7f080249;
    }

    public static final class layout {
        private layout() { }
        public static int activity_auth = 0x7f0b001c;
        public static int activity_chat = 0x7f0b001d;
        public static int activity_edit_profile = 0x7f0b001e;
        public static int activity_main = 0x7f0b001f;
        public static int activity_onboarding = 0x7f0b0020;
        public static int activity_profile_view = 0x7f0b0021;
        public static int activity_splash = 0x7f0b0022;
        public static int dialog_match = 0x7f0b0033;
        public static int fragment_chats = 0x7f0b0034;
        public static int fragment_discover = 0x7f0b0035;
        public static int fragment_likes = 0x7f0b0036;
        public static int fragment_profile = 0x7f0b0037;
        public static int item_conversation = 0x7f0b003a;
        public static int item_like = 0x7f0b003b;
        public static int item_message = 0x7f0b003c;
        public static int item_onboarding = 0x7f0b003d;
        public static int item_swipe_card = 0x7f0b003e;
        public static int item_thumb = 0x7f0b003f;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0f001c;
        public static int tagline = 0x7f0f00a7;
    }

    public static final class style {
        private style() { }
        public static int KjBody = 0x7f100122;
        public static int KjBtnGhost = 0x7f100123;
        public static int KjBtnPrimary = 0x7f100124;
        public static int KjCardGlass = 0x7f100125;
        public static int KjH2 = 0x7f100126;
        public static int KjInput = 0x7f100127;
        public static int KjMuted = 0x7f100128;
        public static int KjTitle = 0x7f100129;
        public static int Theme_EvvoDex = 0x7f10022f;
        public static int Theme_EvvoDex_Splash = 0x7f100230;
    }

    public static final class xml {
        private xml() { }
        public static int network_security_config = 0x7f120000;
    }
}

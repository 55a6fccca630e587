package com.dratenex.rokomaribajar;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int scale_in = 2130772012;

        private anim() {
        }
    }

    public static final class color {
        public static int bg_grey_light = 2131034145;
        public static int bg_main = 2131034146;
        public static int black = 2131034147;
        public static int colorAccent = 2131034162;
        public static int colorPrimary = 2131034163;
        public static int colorPrimaryDark = 2131034164;
        public static int flash_sale_bg = 2131034220;
        public static int green_success = 2131034223;
        public static int ic_launcher_background = 2131034226;
        public static int purple_200 = 2131035062;
        public static int purple_500 = 2131035063;
        public static int purple_700 = 2131035064;
        public static int red_error = 2131035065;
        public static int shimmer_grey = 2131035072;
        public static int teal_200 = 2131035079;
        public static int teal_700 = 2131035080;
        public static int text_color_always_black = 2131035081;
        public static int text_hint = 2131035082;
        public static int text_primary = 2131035083;
        public static int text_secondary = 2131035084;
        public static int white = 2131035087;
        public static int yellow_star = 2131035088;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_background = 2131165306;
        public static int bg_badge_capsule = 2131165307;
        public static int bg_badge_flash_sale = 2131165308;
        public static int bg_badge_free_delivery = 2131165309;
        public static int bg_border_gray = 2131165310;
        public static int bg_border_selection = 2131165311;
        public static int bg_bottom_nav = 2131165312;
        public static int bg_cart_badge = 2131165313;
        public static int bg_circle_light_gray = 2131165314;
        public static int bg_circle_light_red = 2131165315;
        public static int bg_circle_pink = 2131165316;
        public static int bg_circle_white = 2131165317;
        public static int bg_circle_white_shadow = 2131165318;
        public static int bg_copy_button = 2131165319;
        public static int bg_copy_button_new = 2131165320;
        public static int bg_discount_badge = 2131165321;
        public static int bg_discount_tag = 2131165322;
        public static int bg_edittext_border = 2131165323;
        public static int bg_edittext_modern = 2131165324;
        public static int bg_flash_badge = 2131165325;
        public static int bg_gradient_light = 2131165326;
        public static int bg_gradient_success = 2131165327;
        public static int bg_gray_rounded = 2131165328;
        public static int bg_header_gradient = 2131165329;
        public static int bg_icon_circle_blue = 2131165330;
        public static int bg_icon_circle_green = 2131165331;
        public static int bg_icon_circle_orange = 2131165332;
        public static int bg_icon_circle_purple = 2131165333;
        public static int bg_indicator_container = 2131165334;
        public static int bg_message_input = 2131165335;
        public static int bg_message_received = 2131165336;
        public static int bg_message_sent = 2131165337;
        public static int bg_nav_item_selected = 2131165338;
        public static int bg_payment_expanded = 2131165339;
        public static int bg_progress_flash = 2131165340;
        public static int bg_ring_animation = 2131165341;
        public static int bg_search_bar = 2131165342;
        public static int bg_search_bar_daraz = 2131165343;
        public static int bg_search_button = 2131165344;
        public static int bg_status_bar_gradient = 2131165345;
        public static int bg_status_green = 2131165346;
        public static int bg_status_red = 2131165347;
        public static int bg_success_circle = 2131165348;
        public static int bg_timer_box = 2131165349;
        public static int bg_timer_container = 2131165350;
        public static int bg_timer_digit = 2131165351;
        public static int bg_top_rounded_white = 2131165352;
        public static int bg_total_highlight = 2131165353;
        public static int bg_trust_badges = 2131165354;
        public static int bg_white_rounded = 2131165355;
        public static int bg_wishlist_icon = 2131165356;
        public static int bottom_nav_selector = 2131165357;
        public static int circle_red_bg = 2131165366;
        public static int circle_white_bg = 2131165367;
        public static int gradient_divider = 2131165394;
        public static int gradient_header = 2131165395;
        public static int ic_arrow_back = 2131165396;
        public static int ic_box = 2131165398;
        public static int ic_calendar = 2131165399;
        public static int ic_cart = 2131165406;
        public static int ic_check_circle = 2131165407;
        public static int ic_check_circle_24 = 2131165408;
        public static int ic_check_white = 2131165409;
        public static int ic_chevron_left = 2131165410;
        public static int ic_chevron_right = 2131165411;
        public static int ic_content_copy_24 = 2131165414;
        public static int ic_copy = 2131165415;
        public static int ic_delete_24 = 2131165416;
        public static int ic_filter = 2131165419;
        public static int ic_fire = 2131165420;
        public static int ic_launcher_background = 2131165422;
        public static int ic_launcher_foreground = 2131165423;
        public static int ic_location_pin = 2131165424;
        public static int ic_menu_orders = 2131165428;
        public static int ic_nav_account = 2131165434;
        public static int ic_nav_cart = 2131165435;
        public static int ic_nav_category = 2131165436;
        public static int ic_nav_category_bottom = 2131165437;
        public static int ic_nav_chat = 2131165438;
        public static int ic_nav_home = 2131165439;
        public static int ic_nav_orders = 2131165440;
        public static int ic_orders = 2131165441;
        public static int ic_payment = 2131165442;
        public static int ic_person = 2131165443;
        public static int ic_placeholder = 2131165444;
        public static int ic_profile = 2131165445;
        public static int ic_shopping_bag = 2131165447;
        public static int ic_tracking = 2131165448;
        public static int ic_truck = 2131165449;
        public static int ic_whatsapp = 2131165450;
        public static int ic_wifi_off = 2131165451;
        public static int ic_zigzag_bottom = 2131165452;
        public static int indicator_selector = 2131165453;
        public static int item_payment_method_row = 2131165454;
        public static int radio_purple_selector = 2131165528;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomBar = 2131230824;
        public static int bottomButtons = 2131230825;
        public static int bottomNavigation = 2131230826;
        public static int btnAddBag = 2131230832;
        public static int btnApplyCoupon = 2131230833;
        public static int btnApplyFilter = 2131230834;
        public static int btnAttachImage = 2131230835;
        public static int btnBack = 2131230836;
        public static int btnBuyNow = 2131230837;
        public static int btnCart = 2131230838;
        public static int btnCartRemove = 2131230839;
        public static int btnCheckout = 2131230840;
        public static int btnCloseDialog = 2131230841;
        public static int btnContinueShopping = 2131230842;
        public static int btnCopy = 2131230843;
        public static int btnCopyOrderId = 2131230844;
        public static int btnEditProfile = 2131230845;
        public static int btnFilterAll = 2131230846;
        public static int btnFilterCanceled = 2131230847;
        public static int btnFilterCompleted = 2131230848;
        public static int btnFilterOpen = 2131230849;
        public static int btnFilterPending = 2131230850;
        public static int btnFilterReturned = 2131230851;
        public static int btnLogin = 2131230852;
        public static int btnPlaceOrder = 2131230853;
        public static int btnQtyMinus = 2131230854;
        public static int btnQtyPlus = 2131230855;
        public static int btnRegister = 2131230856;
        public static int btnReset = 2131230857;
        public static int btnResetPassword = 2131230858;
        public static int btnRetry = 2131230859;
        public static int btnSaveProfile = 2131230860;
        public static int btnSearch = 2131230861;
        public static int btnSendMessage = 2131230862;
        public static int btnSort = 2131230863;
        public static int btnTrackOrder = 2131230864;
        public static int cardFlashSale = 2131230869;
        public static int cardSuggestions = 2131230870;
        public static int cardThumbnail = 2131230871;
        public static int categorySection = 2131230873;
        public static int cbFlashSale = 2131230874;
        public static int cbFreeDelivery = 2131230875;
        public static int chipGroupColors = 2131230886;
        public static int chipGroupSizes = 2131230887;
        public static int containerCOD = 2131230900;
        public static int containerHomeDelivery = 2131230901;
        public static int drawerLayout = 2131230944;
        public static int etCoupon = 2131230962;
        public static int etEditAddress = 2131230963;
        public static int etEditDob = 2131230964;
        public static int etEditEmail = 2131230965;
        public static int etEditName = 2131230966;
        public static int etEditPhone = 2131230967;
        public static int etForgotEmail = 2131230968;
        public static int etLoginPassword = 2131230969;
        public static int etLoginPhone = 2131230970;
        public static int etMaxPrice = 2131230971;
        public static int etMessageInput = 2131230972;
        public static int etMinPrice = 2131230973;
        public static int etNote = 2131230974;
        public static int etRegAddress = 2131230975;
        public static int etRegDob = 2131230976;
        public static int etRegEmail = 2131230977;
        public static int etRegName = 2131230978;
        public static int etRegPass = 2131230979;
        public static int etRegPhone = 2131230980;
        public static int etTrxId = 2131230981;
        public static int filterBar = 2131230990;
        public static int filterContainer = 2131230991;
        public static int flashSaleHeader = 2131230998;
        public static int fragment_container = 2131231002;
        public static int headerLayout = 2131231016;
        public static int ivBack = 2131231041;
        public static int ivBannerImage = 2131231042;
        public static int ivCartImg = 2131231043;
        public static int ivCategoryBanner = 2131231044;
        public static int ivCategoryImage = 2131231045;
        public static int ivCheckoutImg = 2131231046;
        public static int ivClose = 2131231047;
        public static int ivCompanyLogo = 2131231048;
        public static int ivFsImage = 2131231049;
        public static int ivImage = 2131231050;
        public static int ivItemImage = 2131231051;
        public static int ivLogo = 2131231052;
        public static int ivNavCategory = 2131231053;
        public static int ivNavChat = 2131231054;
        public static int ivNavHome = 2131231055;
        public static int ivNavOrders = 2131231056;
        public static int ivNavProfile = 2131231057;
        public static int ivProductImage = 2131231058;
        public static int ivProfileAvatar = 2131231059;
        public static int ivThumbnail = 2131231060;
        public static int ivWdImage = 2131231061;
        public static int justForYouSection = 2131231064;
        public static int layoutBottom = 2131231067;
        public static int layoutBrandChecks = 2131231068;
        public static int layoutCategoryChecks = 2131231069;
        public static int layoutDiscount = 2131231070;
        public static int layoutDiscountBadge = 2131231071;
        public static int layoutFlashSale = 2131231072;
        public static int layoutFsDiscountBadge = 2131231073;
        public static int layoutInputs = 2131231074;
        public static int layoutLogout = 2131231075;
        public static int layoutNoInternet = 2131231076;
        public static int layoutOnlineMethods = 2131231077;
        public static int layoutOrderItems = 2131231078;
        public static int layoutOriginalPrice = 2131231079;
        public static int layoutPrice = 2131231080;
        public static int layoutShopItems = 2131231081;
        public static int layoutTimer = 2131231082;
        public static int layoutWdDiscountBadge = 2131231083;
        public static int lblColors = 2131231084;
        public static int lblSizes = 2131231085;
        public static int mainScrollView = 2131231098;
        public static int messageContainer = 2131231125;
        public static int messageInputLayout = 2131231126;
        public static int navCategory = 2131231159;
        public static int navChat = 2131231160;
        public static int navHome = 2131231161;
        public static int navOrders = 2131231162;
        public static int navProfile = 2131231163;
        public static int navViewFilter = 2131231164;
        public static int nav_account = 2131231165;
        public static int nav_chat = 2131231166;
        public static int nav_home = 2131231167;
        public static int nav_orders = 2131231168;
        public static int productListContainer = 2131231228;
        public static int progressBar = 2131231229;
        public static int progressBarBottom = 2131231230;
        public static int ratingBar = 2131231235;
        public static int ratingBarItem = 2131231236;
        public static int rbCOD = 2131231238;
        public static int rbEditHome = 2131231239;
        public static int rbEditOffice = 2131231240;
        public static int rbHomeDelivery = 2131231241;
        public static int rbMethod = 2131231242;
        public static int rgOnlineGateways = 2131231249;
        public static int rowAddress = 2131231256;
        public static int rowDiscount = 2131231257;
        public static int rowDob = 2131231258;
        public static int rowEmail = 2131231259;
        public static int rowIcon = 2131231260;
        public static int rowLabel = 2131231261;
        public static int rowLocation = 2131231262;
        public static int rowName = 2131231263;
        public static int rowPhone = 2131231264;
        public static int rowValue = 2131231265;
        public static int rvCartItems = 2131231267;
        public static int rvCategories = 2131231268;
        public static int rvFlashSale = 2131231269;
        public static int rvMessages = 2131231270;
        public static int rvOrderList = 2131231271;
        public static int rvProductList = 2131231272;
        public static int rvProducts = 2131231273;
        public static int rvRelatedProducts = 2131231274;
        public static int rvSuggestions = 2131231275;
        public static int rvThumbnails = 2131231276;
        public static int rvWeekendDeals = 2131231277;
        public static int scrollView = 2131231286;
        public static int searchBar = 2131231288;
        public static int searchContainer = 2131231289;
        public static int shimmerViewContainer = 2131231305;
        public static int tabLayout = 2131231344;
        public static int tilPassword = 2131231375;
        public static int tilPhone = 2131231376;
        public static int trustBadgesSection = 2131231398;
        public static int tvAppName = 2131231399;
        public static int tvBackToLogin = 2131231400;
        public static int tvBackToLoginFromForgot = 2131231401;
        public static int tvBrandName = 2131231402;
        public static int tvCartBadge = 2131231403;
        public static int tvCartName = 2131231404;
        public static int tvCartPrice = 2131231405;
        public static int tvCartQty = 2131231406;
        public static int tvCartTotal = 2131231407;
        public static int tvCartVariant = 2131231408;
        public static int tvCategoryBadge = 2131231409;
        public static int tvCategoryName = 2131231410;
        public static int tvCategoryTitle = 2131231411;
        public static int tvChatStatus = 2131231412;
        public static int tvChatTitle = 2131231413;
        public static int tvCheckoutPName = 2131231414;
        public static int tvCheckoutPrice = 2131231415;
        public static int tvCheckoutQty = 2131231416;
        public static int tvCheckoutVariant = 2131231417;
        public static int tvCurrencySymbolOrig = 2131231418;
        public static int tvCurrentPrice = 2131231419;
        public static int tvDeliveryDate = 2131231420;
        public static int tvDescription = 2131231421;
        public static int tvDetailName = 2131231422;
        public static int tvDetailOriginalPrice = 2131231423;
        public static int tvDetailPrice = 2131231424;
        public static int tvDiscount = 2131231425;
        public static int tvDiscountAmount = 2131231426;
        public static int tvDiscountPercent = 2131231427;
        public static int tvEmptyCart = 2131231428;
        public static int tvFlashSale = 2131231429;
        public static int tvFlashTitle = 2131231430;
        public static int tvFreeDel = 2131231431;
        public static int tvFreeDelivery = 2131231432;
        public static int tvFsBrandName = 2131231433;
        public static int tvFsDiscount = 2131231434;
        public static int tvFsDiscountAmount = 2131231435;
        public static int tvFsOriginalPrice = 2131231436;
        public static int tvFsPrice = 2131231437;
        public static int tvFsProductName = 2131231438;
        public static int tvGoToForgot = 2131231439;
        public static int tvGoToRegister = 2131231440;
        public static int tvHeader = 2131231441;
        public static int tvHeaderEmail = 2131231442;
        public static int tvHeaderName = 2131231443;
        public static int tvInvoiceId = 2131231444;
        public static int tvItemDetails = 2131231445;
        public static int tvItemName = 2131231446;
        public static int tvItemNote = 2131231447;
        public static int tvItemPrice = 2131231448;
        public static int tvItemQty = 2131231449;
        public static int tvMessageText = 2131231450;
        public static int tvMessageTime = 2131231451;
        public static int tvMethodName = 2131231452;
        public static int tvNavCategory = 2131231453;
        public static int tvNavChat = 2131231454;
        public static int tvNavHome = 2131231455;
        public static int tvNavOrders = 2131231456;
        public static int tvNavProfile = 2131231457;
        public static int tvNumber = 2131231458;
        public static int tvOrderDate = 2131231459;
        public static int tvOrderId = 2131231460;
        public static int tvOrderStatus = 2131231461;
        public static int tvOrderTotal = 2131231462;
        public static int tvPaymentStatus = 2131231463;
        public static int tvProductName = 2131231464;
        public static int tvPurchaseDate = 2131231465;
        public static int tvQty = 2131231466;
        public static int tvRegSubtitle = 2131231467;
        public static int tvRegTitle = 2131231468;
        public static int tvSectionTitle = 2131231469;
        public static int tvSenderName = 2131231470;
        public static int tvShipAddress = 2131231471;
        public static int tvShipName = 2131231472;
        public static int tvShipPhone = 2131231473;
        public static int tvShipping = 2131231474;
        public static int tvStockStatus = 2131231475;
        public static int tvSubtitle = 2131231476;
        public static int tvSubtotal = 2131231477;
        public static int tvSuggestion = 2131231478;
        public static int tvTagline = 2131231479;
        public static int tvTimerDay = 2131231480;
        public static int tvTimerHour = 2131231481;
        public static int tvTimerMinute = 2131231482;
        public static int tvTimerSecond = 2131231483;
        public static int tvTitle = 2131231484;
        public static int tvTotal = 2131231485;
        public static int tvTotalPayable = 2131231486;
        public static int tvWdDiscount = 2131231487;
        public static int tvWdDiscountAmount = 2131231488;
        public static int tvWdOriginalPrice = 2131231489;
        public static int tvWdPrice = 2131231490;
        public static int tvWdProductName = 2131231491;
        public static int viewPagerBanner = 2131231499;
        public static int viewSelection = 2131231500;
        public static int vpImages = 2131231510;
        public static int weekendDealsSection = 2131231511;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_auth = 2131427356;
        public static int activity_cart = 2131427357;
        public static int activity_category = 2131427358;
        public static int activity_checkout = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_message = 2131427361;
        public static int activity_order_success = 2131427362;
        public static int activity_orders = 2131427363;
        public static int activity_product_details = 2131427364;
        public static int activity_products = 2131427365;
        public static int activity_profile = 2131427366;
        public static int activity_splash = 2131427367;
        public static int bottom_sheet_category = 2131427368;
        public static int dialog_edit_profile = 2131427385;
        public static int fragment_forgot = 2131427386;
        public static int fragment_login = 2131427387;
        public static int fragment_register = 2131427388;
        public static int item_banner = 2131427391;
        public static int item_cart = 2131427392;
        public static int item_category = 2131427393;
        public static int item_category_grid = 2131427394;
        public static int item_checkout_product = 2131427395;
        public static int item_flash_sale = 2131427396;
        public static int item_image_thumbnail = 2131427397;
        public static int item_message_image_received = 2131427398;
        public static int item_message_image_sent = 2131427399;
        public static int item_message_received = 2131427400;
        public static int item_message_sent = 2131427401;
        public static int item_online_order = 2131427402;
        public static int item_order_product_row = 2131427403;
        public static int item_payment_method_row = 2131427404;
        public static int item_product = 2131427405;
        public static int item_product_placeholder = 2131427406;
        public static int item_profile_row = 2131427407;
        public static int item_search_suggestion = 2131427408;
        public static int item_shop_product_row = 2131427409;
        public static int item_shop_purchase = 2131427410;
        public static int item_thumbnail = 2131427411;
        public static int item_weekend_deal = 2131427412;
        public static int layout_filter_sidebar = 2131427413;
        public static int layout_shimmer_grid = 2131427414;
        public static int placeholder_item_grid = 2131427474;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int message_receive = 2131755009;
        public static int message_send = 2131755010;
        public static int success_animation = 2131755011;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int firebase_database_url = 2131820614;
        public static int gcm_defaultSenderId = 2131820615;
        public static int google_api_key = 2131820616;
        public static int google_app_id = 2131820617;
        public static int google_crash_reporting_api_key = 2131820618;
        public static int google_storage_bucket = 2131820619;
        public static int project_id = 2131820735;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_RokomariBajar = 2131886199;
        public static int CircleImage = 2131886374;
        public static int RatingBarColor = 2131886415;
        public static int Theme_RokomariBajar = 2131886779;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017159;

        private xml() {
        }
    }
}

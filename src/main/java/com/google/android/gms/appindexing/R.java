package com.google.android.gms.appindexing;

public final class R
{
  public static final class attr
  {
    public static final int circleCrop = 2130772152;
    public static final int imageAspectRatio = 2130772151;
    public static final int imageAspectRatioAdjust = 2130772150;
  }

  public static final class color
  {
    public static final int common_action_bar_splitter = 2131492910;
    public static final int common_signin_btn_dark_text_default = 2131492911;
    public static final int common_signin_btn_dark_text_disabled = 2131492912;
    public static final int common_signin_btn_dark_text_focused = 2131492913;
    public static final int common_signin_btn_dark_text_pressed = 2131492914;
    public static final int common_signin_btn_default_background = 2131492915;
    public static final int common_signin_btn_light_text_default = 2131492916;
    public static final int common_signin_btn_light_text_disabled = 2131492917;
    public static final int common_signin_btn_light_text_focused = 2131492918;
    public static final int common_signin_btn_light_text_pressed = 2131492919;
    public static final int common_signin_btn_text_dark = 2131492981;
    public static final int common_signin_btn_text_light = 2131492982;
  }

  public static final class drawable
  {
    public static final int common_full_open_on_phone = 2130837658;
    public static final int common_ic_googleplayservices = 2130837659;
    public static final int common_signin_btn_icon_dark = 2130837660;
    public static final int common_signin_btn_icon_disabled_dark = 2130837661;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2130837662;
    public static final int common_signin_btn_icon_disabled_focus_light = 2130837663;
    public static final int common_signin_btn_icon_disabled_light = 2130837664;
    public static final int common_signin_btn_icon_focus_dark = 2130837665;
    public static final int common_signin_btn_icon_focus_light = 2130837666;
    public static final int common_signin_btn_icon_light = 2130837667;
    public static final int common_signin_btn_icon_normal_dark = 2130837668;
    public static final int common_signin_btn_icon_normal_light = 2130837669;
    public static final int common_signin_btn_icon_pressed_dark = 2130837670;
    public static final int common_signin_btn_icon_pressed_light = 2130837671;
    public static final int common_signin_btn_text_dark = 2130837672;
    public static final int common_signin_btn_text_disabled_dark = 2130837673;
    public static final int common_signin_btn_text_disabled_focus_dark = 2130837674;
    public static final int common_signin_btn_text_disabled_focus_light = 2130837675;
    public static final int common_signin_btn_text_disabled_light = 2130837676;
    public static final int common_signin_btn_text_focus_dark = 2130837677;
    public static final int common_signin_btn_text_focus_light = 2130837678;
    public static final int common_signin_btn_text_light = 2130837679;
    public static final int common_signin_btn_text_normal_dark = 2130837680;
    public static final int common_signin_btn_text_normal_light = 2130837681;
    public static final int common_signin_btn_text_pressed_dark = 2130837682;
    public static final int common_signin_btn_text_pressed_light = 2130837683;
    public static final int ic_plusone_medium_off_client = 2130837713;
    public static final int ic_plusone_small_off_client = 2130837714;
    public static final int ic_plusone_standard_off_client = 2130837715;
    public static final int ic_plusone_tall_off_client = 2130837716;
  }

  public static final class id
  {
    public static final int adjust_height = 2131558430;
    public static final int adjust_width = 2131558431;
    public static final int none = 2131558415;
    public static final int normal = 2131558411;
    public static final int wrap_content = 2131558426;
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2131623939;
  }

  public static final class raw
  {
    public static final int gtm_analytics = 2131165185;
  }

  public static final class string
  {
    public static final int auth_google_play_services_client_facebook_display_name = 2131230817;
    public static final int auth_google_play_services_client_google_display_name = 2131230818;
    public static final int common_android_wear_notification_needs_update_text = 2131230756;
    public static final int common_android_wear_update_text = 2131230757;
    public static final int common_android_wear_update_title = 2131230758;
    public static final int common_google_play_services_api_unavailable_text = 2131230759;
    public static final int common_google_play_services_enable_button = 2131230760;
    public static final int common_google_play_services_enable_text = 2131230761;
    public static final int common_google_play_services_enable_title = 2131230762;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131230763;
    public static final int common_google_play_services_install_button = 2131230764;
    public static final int common_google_play_services_install_text_phone = 2131230765;
    public static final int common_google_play_services_install_text_tablet = 2131230766;
    public static final int common_google_play_services_install_title = 2131230767;
    public static final int common_google_play_services_invalid_account_text = 2131230768;
    public static final int common_google_play_services_invalid_account_title = 2131230769;
    public static final int common_google_play_services_needs_enabling_title = 2131230770;
    public static final int common_google_play_services_network_error_text = 2131230771;
    public static final int common_google_play_services_network_error_title = 2131230772;
    public static final int common_google_play_services_notification_needs_update_title = 2131230773;
    public static final int common_google_play_services_notification_ticker = 2131230774;
    public static final int common_google_play_services_sign_in_failed_text = 2131230775;
    public static final int common_google_play_services_sign_in_failed_title = 2131230776;
    public static final int common_google_play_services_unknown_issue = 2131230777;
    public static final int common_google_play_services_unsupported_text = 2131230778;
    public static final int common_google_play_services_unsupported_title = 2131230779;
    public static final int common_google_play_services_update_button = 2131230780;
    public static final int common_google_play_services_update_text = 2131230781;
    public static final int common_google_play_services_update_title = 2131230782;
    public static final int common_google_play_services_updating_text = 2131230783;
    public static final int common_google_play_services_updating_title = 2131230784;
    public static final int common_open_on_phone = 2131230785;
    public static final int common_signin_button_text = 2131230786;
    public static final int common_signin_button_text_long = 2131230787;
  }

  public static final class style
  {
  }

  public static final class styleable
  {
    public static final int[] LoadingImageView;
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;

    static
    {
      int[] attrs = new int[3];
      attrs[0] = 2130772150;
      attrs[1] = 2130772151;
      attrs[2] = 2130772152;
      LoadingImageView = attrs;
    }
  }
}

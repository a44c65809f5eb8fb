/*
 * Maps each drawable resource name to a fixed int ID, so code can refer to images, shapes,
 * selectors and animations by number instead of by name string. Every member is a public static
 * final int, and the class holds no other state, no methods and no required call order. Values
 * start at 0x7f080000 and rise by exactly one per field in ASCII name order, so a field's place in
 * the list and its ID always agree. Callers pass these IDs to Android resource APIs, which resolve
 * each one to the matching drawable.
 */
package com.fenvatra.app;

/**
 * Each field is a constant variable under Java rules, because it is static, final, primitive and
 * set from a literal, so javac copies the number into every class that reads it. Changing a value
 * here leaves already compiled callers holding the old number until they are rebuilt. The class is
 * final and has only the implicit constructor, so code uses its static fields rather than
 * instances.
 */
public final class R$drawable {
    /**
     * This first entry has zero in the low sixteen bits, and every later ID equals it plus the
     * field's position; abc_action_bar_item_background_material, at position 1, is therefore
     * 0x7f080001.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080000;
    public static final int abc_action_bar_item_background_material = 0x7f080001;
    public static final int abc_btn_borderless_material = 0x7f080002;
    public static final int abc_btn_check_material = 0x7f080003;
    public static final int abc_btn_check_material_anim = 0x7f080004;
    /**
     * Numeric suffixes compare as text, which matches numeric order here only because both have
     * the same width. _000 sorts before _015, so they get 0x7f080005 and 0x7f080006.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080005;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080006;
    public static final int abc_btn_colored_material = 0x7f080007;
    public static final int abc_btn_default_mtrl_shape = 0x7f080008;
    public static final int abc_btn_radio_material = 0x7f080009;
    public static final int abc_btn_radio_material_anim = 0x7f08000a;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000b;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08000c;
    /**
     * The same character-by-character rule applies here. _00001 precedes _00012 because the first
     * differing character is 0 against 1, giving 0x7f08000d and then 0x7f08000e.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08000d;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08000e;
    public static final int abc_cab_background_internal_bg = 0x7f08000f;
    public static final int abc_cab_background_top_material = 0x7f080010;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080011;
    public static final int abc_control_background_material = 0x7f080012;
    public static final int abc_dialog_material_background = 0x7f080013;
    public static final int abc_edit_text_material = 0x7f080014;
    public static final int abc_ic_ab_back_material = 0x7f080015;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080016;
    public static final int abc_ic_clear_material = 0x7f080017;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080018;
    public static final int abc_ic_go_search_api_material = 0x7f080019;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001a;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001b;
    public static final int abc_ic_menu_overflow_material = 0x7f08001c;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08001d;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08001e;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08001f;
    public static final int abc_ic_search_api_material = 0x7f080020;
    public static final int abc_ic_voice_search_api_material = 0x7f080021;
    public static final int abc_item_background_holo_dark = 0x7f080022;
    public static final int abc_item_background_holo_light = 0x7f080023;
    public static final int abc_list_divider_material = 0x7f080024;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080025;
    public static final int abc_list_focused_holo = 0x7f080026;
    public static final int abc_list_longpressed_holo = 0x7f080027;
    public static final int abc_list_pressed_holo_dark = 0x7f080028;
    public static final int abc_list_pressed_holo_light = 0x7f080029;
    /**
     * Long names do not change the spacing. These two IDs stay consecutive at 0x7f08002a and
     * 0x7f08002b because only sort order matters, not length.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f08002a;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08002b;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08002c;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08002d;
    public static final int abc_list_selector_holo_dark = 0x7f08002e;
    public static final int abc_list_selector_holo_light = 0x7f08002f;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080030;
    public static final int abc_popup_background_mtrl_mult = 0x7f080031;
    public static final int abc_ratingbar_indicator_material = 0x7f080032;
    public static final int abc_ratingbar_material = 0x7f080033;
    public static final int abc_ratingbar_small_material = 0x7f080034;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080035;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080036;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080037;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080038;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080039;
    public static final int abc_seekbar_thumb_material = 0x7f08003a;
    public static final int abc_seekbar_tick_mark_material = 0x7f08003b;
    public static final int abc_seekbar_track_material = 0x7f08003c;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08003d;
    public static final int abc_spinner_textfield_background_material = 0x7f08003e;
    public static final int abc_star_black_48dp = 0x7f08003f;
    public static final int abc_star_half_black_48dp = 0x7f080040;
    public static final int abc_switch_thumb_material = 0x7f080041;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080042;
    public static final int abc_tab_indicator_material = 0x7f080043;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080044;
    /**
     * abc_text_cursor_material sorts before the abc_textfield_ names because underscore (0x5F) is
     * lower than any lowercase letter in ASCII. That is why the select handles at 0x46 to 0x48 sit
     * between the cursor and the textfield entries.
     */
    public static final int abc_text_cursor_material = 0x7f080045;
    public static final int abc_text_select_handle_left_mtrl = 0x7f080046;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f080047;
    public static final int abc_text_select_handle_right_mtrl = 0x7f080048;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080049;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f08004a;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08004b;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08004c;
    public static final int abc_textfield_search_material = 0x7f08004d;
    /**
     * This is the last abc_ entry, at 0x4e in the low bits. The abc_ block spans 0x00 to 0x4e,
     * which is 79 IDs, and everything after it starts at 0x7f08004f.
     */
    public static final int abc_vector_test = 0x7f08004e;
    /**
     * accept_button, accept_button_nor and accept_button_sel take 0x4f, 0x50 and 0x51. The bare
     * name comes first because it is a prefix of the other two, and _nor precedes _sel by its
     * first letter.
     */
    public static final int accept_button = 0x7f08004f;
    public static final int accept_button_nor = 0x7f080050;
    public static final int accept_button_sel = 0x7f080051;
    /**
     * A digit (0x31) sorts below both underscore and letters. Even so, android12splash lands after
     * accept_button, because the two names already differ at their second character, c against n.
     */
    public static final int android12splash = 0x7f080052;
    public static final int background = 0x7f080053;
    /**
     * btn_checkbox_checked_mtrl precedes btn_checkbox_checked_to_unchecked_mtrl_animation because
     * m is lower than t at the first differing character. The unchecked pair below follows the
     * same rule.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f080054;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080055;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080056;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080057;
    public static final int btn_radio_off_mtrl = 0x7f080058;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080059;
    public static final int btn_radio_on_mtrl = 0x7f08005a;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08005b;
    public static final int call_background = 0x7f08005c;
    public static final int common_full_open_on_phone = 0x7f08005d;
    /**
     * The common_ block runs from 0x5e through 0x6f, eighteen consecutive IDs. Within each dark or
     * light group, the bare name precedes its _focused and _normal forms, and _normal precedes
     * _normal_background because it is that name's prefix.
     */
    public static final int common_google_signin_btn_icon_dark = 0x7f08005e;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f08005f;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f080060;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f080061;
    public static final int common_google_signin_btn_icon_disabled = 0x7f080062;
    public static final int common_google_signin_btn_icon_light = 0x7f080063;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f080064;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f080065;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080066;
    public static final int common_google_signin_btn_text_dark = 0x7f080067;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f080068;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f080069;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f08006a;
    public static final int common_google_signin_btn_text_disabled = 0x7f08006b;
    public static final int common_google_signin_btn_text_light = 0x7f08006c;
    public static final int common_google_signin_btn_text_light_focused = 0x7f08006d;
    public static final int common_google_signin_btn_text_light_normal = 0x7f08006e;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f08006f;
    public static final int fingerprint_dialog_error = 0x7f080070;
    public static final int fingerprint_dialog_fp_icon = 0x7f080071;
    public static final int floating_action_mode_shape = 0x7f080072;
    public static final int googleg_disabled_color_18 = 0x7f080073;
    public static final int googleg_standard_color_18 = 0x7f080074;
    /**
     * Each ic_call_ name is followed directly by its _low form, because a name always sorts before
     * any longer name that begins with it. For example, answer is at 0x75 and answer_low at 0x76.
     */
    public static final int ic_call_answer = 0x7f080075;
    public static final int ic_call_answer_low = 0x7f080076;
    public static final int ic_call_answer_video = 0x7f080077;
    public static final int ic_call_answer_video_low = 0x7f080078;
    public static final int ic_call_decline = 0x7f080079;
    public static final int ic_call_decline_low = 0x7f08007a;
    public static final int ic_launcher_foreground = 0x7f08007b;
    public static final int launch_background = 0x7f08007c;
    public static final int media_session_service_notification_ic_music_note = 0x7f08007d;
    public static final int media_session_service_notification_ic_pause = 0x7f08007e;
    public static final int media_session_service_notification_ic_play = 0x7f08007f;
    public static final int media_session_service_notification_ic_skip_to_next = 0x7f080080;
    public static final int media_session_service_notification_ic_skip_to_previous = 0x7f080081;
    /**
     * The notification_ names fill 0x82 to 0x8d. notify_panel_notification_icon_bg follows at 0x8e
     * because notify differs from notification at the sixth character, y against i.
     */
    public static final int notification_action_background = 0x7f080082;
    public static final int notification_bg = 0x7f080083;
    public static final int notification_bg_low = 0x7f080084;
    public static final int notification_bg_low_normal = 0x7f080085;
    public static final int notification_bg_low_pressed = 0x7f080086;
    public static final int notification_bg_normal = 0x7f080087;
    public static final int notification_bg_normal_pressed = 0x7f080088;
    public static final int notification_icon_background = 0x7f080089;
    public static final int notification_oversize_large_icon_bg = 0x7f08008a;
    public static final int notification_template_icon_bg = 0x7f08008b;
    public static final int notification_template_icon_low_bg = 0x7f08008c;
    public static final int notification_tile_bg = 0x7f08008d;
    public static final int notify_panel_notification_icon_bg = 0x7f08008e;
    /**
     * reject_button and its _nor and _sel forms repeat the accept_button layout at 0x8f, 0x90 and
     * 0x91, so the two trios keep the same relative offsets.
     */
    public static final int reject_button = 0x7f08008f;
    public static final int reject_button_nor = 0x7f080090;
    public static final int reject_button_sel = 0x7f080091;
    /**
     * The scankit_ block spans 0x92 to 0xa3, eighteen IDs. The scankit_flashlight_ entries come
     * after the scankit_flash_ ones because underscore sorts below the letter l.
     */
    public static final int scankit_appbar_pressed_selected = 0x7f080092;
    public static final int scankit_appbar_pressed_shape = 0x7f080093;
    public static final int scankit_back = 0x7f080094;
    public static final int scankit_dialog_bg = 0x7f080095;
    public static final int scankit_flash_selected_selector2 = 0x7f080096;
    public static final int scankit_flash_selector = 0x7f080097;
    public static final int scankit_flashlight_layer_off = 0x7f080098;
    public static final int scankit_flashlight_layer_on = 0x7f080099;
    public static final int scankit_flashlight_off = 0x7f08009a;
    public static final int scankit_flashlight_on = 0x7f08009b;
    public static final int scankit_hivision_light = 0x7f08009c;
    public static final int scankit_ic_back = 0x7f08009d;
    public static final int scankit_ic_light_off = 0x7f08009e;
    public static final int scankit_ic_light_on = 0x7f08009f;
    public static final int scankit_ic_photo = 0x7f0800a0;
    public static final int scankit_photo = 0x7f0800a1;
    public static final int scankit_scan_light = 0x7f0800a2;
    public static final int scankit_scan_tail = 0x7f0800a3;
    /**
     * splash, at 0xa4, falls right after the scankit_ names because sc precedes sp. Its ID differs
     * from both android12splash and launch_background, so each of the three names resolves to its
     * own drawable.
     */
    public static final int splash = 0x7f0800a4;
    public static final int test_level_drawable = 0x7f0800a5;
    public static final int tooltip_frame_dark = 0x7f0800a6;
    public static final int tooltip_frame_light = 0x7f0800a7;
    /**
     * The ucrop_ block closes the class, from 0xa8 to 0xba, nineteen IDs. Each ucrop_ic_ name
     * precedes its _unselected form, as the prefix rule requires.
     */
    public static final int ucrop_crop = 0x7f0800a8;
    public static final int ucrop_ic_angle = 0x7f0800a9;
    public static final int ucrop_ic_crop = 0x7f0800aa;
    public static final int ucrop_ic_crop_unselected = 0x7f0800ab;
    public static final int ucrop_ic_cross = 0x7f0800ac;
    public static final int ucrop_ic_done = 0x7f0800ad;
    public static final int ucrop_ic_next = 0x7f0800ae;
    public static final int ucrop_ic_reset = 0x7f0800af;
    public static final int ucrop_ic_rotate = 0x7f0800b0;
    public static final int ucrop_ic_rotate_unselected = 0x7f0800b1;
    public static final int ucrop_ic_scale = 0x7f0800b2;
    public static final int ucrop_ic_scale_unselected = 0x7f0800b3;
    public static final int ucrop_rotate = 0x7f0800b4;
    public static final int ucrop_scale = 0x7f0800b5;
    public static final int ucrop_shadow_upside = 0x7f0800b6;
    public static final int ucrop_vector_ic_crop = 0x7f0800b7;
    public static final int ucrop_vector_loader = 0x7f0800b8;
    public static final int ucrop_vector_loader_animated = 0x7f0800b9;
    /**
     * This is the final entry: 0xba is 186, so counting from zero the class defines 187 distinct
     * drawable IDs. Under the one-step rule, a name inserted in sort order would move every later
     * value up by one, which is one more reason compiled callers must be rebuilt.
     */
    public static final int ucrop_wrapper_controls_shape = 0x7f0800ba;
}

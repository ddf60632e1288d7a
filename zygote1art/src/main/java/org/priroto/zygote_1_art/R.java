package org.priroto.zygote_1_art;

public final class R {
    public static final class string {
        public static final int phantom_string_gravity__detail_note_item_text = 2130968576;
        public static final int phantom_string_gravity__share_logo360_textview = 2130968577;
        public static final int phantom_string_linespacingmutiplier__detail_note_item_text = 2130968578;
        public static final int phantom_string_textstyle__detail_note_header_folder__textview_alarm = 2130968579;
        public static final int phantom_string_textstyle__detail_note_header_folder__textview_count = 2130968580;
        public static final int phantom_string_textstyle__detail_note_header_folder__textview_folder_move = 2130968581;
        public static final int phantom_string_textstyle__detail_note_item_text = 2130968582;
        public static final int phantom_string_textstyle__share_logo360_textview = 2130968583;
        public static final int phantom_string_textstyle__toolbar_edit__textview_modify_time = 2130968584;
        public static final int template_description = 2130968585;
    }

    public static final class color {
        public static final int content_picture_preview_main__share_logo360_textview__text_color = 2130771968;
        public static final int detail_note_header_folder__textview_count__text_color = 2130771969;
        public static final int detail_note_header_folder__textview_folder_move__text_color = 2130771970;
        public static final int detail_note_item_text__text_color = 2130771971;
        public static final int picture_preview_text_item__text_color = 2130771972;
        public static final int status_bar_background = 2130771973;
        public static final int template_tint = 2130771974;
        public static final int toolbar_edit__textview_modify_time__text_color = 2130771975;
    }

    public static final class dimen {
        public static final int content_picture_preview_main__share_logo360_textview__margin_bottom = 2130837504;
        public static final int content_picture_preview_main__share_logo360_textview__padding_end = 2130837505;
        public static final int content_picture_preview_main__share_logo360_textview__padding_start = 2130837506;
        public static final int content_picture_preview_main__share_logo360_textview__text_size = 2130837507;
        public static final int detail_note_item_image__mixed_note_image_container__padding_end = 2130837508;
        public static final int detail_note_item_image__mixed_note_image_container__padding_start = 2130837509;
        public static final int detail_note_item_text__padding_end = 2130837510;
        public static final int detail_note_item_text__padding_start = 2130837511;
        public static final int detail_note_item_text__text_size = 2130837512;
        public static final int detail_notes_line_height = 2130837513;
        public static final int fragment_detail__keyboard_relative_layout__margin_bottom = 2130837514;
        public static final int fragment_detail__keyboard_relative_layout__margin_bottom__multi_window_mode = 2130837515;
        public static final int fragment_detail__keyboard_relative_layout__padding_bottom = 2130837516;
        public static final int fragment_detail__keyboard_relative_layout__padding_bottom__multi_window_mode = 2130837517;
        public static final int fragment_detail__listview_content__margin_top = 2130837518;
        public static final int picture_preview_text_item__line_spacing_extra = 2130837519;
        public static final int picture_preview_text_item__text_size = 2130837520;
    }

    public static final class drawable {
        public static final int content_picture_preview_main__preview_body_layout__background = 2130903040;
        public static final int decor_view_background_art = 2130903041;
        public static final int decoration_end_leaf = 2130903042;
        public static final int decoration_start_leaf = 2130903043;
        public static final int detail_activity_window_decor_view_bkg = 2130903044;
        public static final int detail_line_background__drag_mode = 2130903045;
        public static final int detail_line_background__view_mode__image = 2130903046;
        public static final int detail_line_background__view_mode__text = 2130903047;
        public static final int detail_note_footer__view__background = 2130903048;
        public static final int detail_note_header_folder__relative_layout__background = 2130903049;
        public static final int detail_note_header_folder_textview_alarm_background = 2130903050;
        public static final int detail_note_header_separator = 2130903051;
        public static final int folder_dropdown = 2130903052;
        public static final int mixed_view_item_background_transparent_92 = 2130903053;
        public static final int share_body_background_art = 2130903054;
        public static final int share_decorate_edge_end = 2130903055;
        public static final int share_decorate_edge_start = 2130903056;
        public static final int template_preview = 2130903057;
        public static final int template_preview_art = 2130903058;
        public static final int toolbar_edit__relative_layout__background = 2130903059;
    }

}

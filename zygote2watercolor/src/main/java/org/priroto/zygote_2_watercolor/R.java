package org.priroto.zygote_2_watercolor;

public final class R {

    /* 颜色 */
    public static final class color {

        /* 图片预览 - 分享 - 文字 */
        public static final int content_picture_preview_main__share_logo360_textview__text_color = 2130771968;

        /* 便签首部 - 文件夹 - 便签个数 */
        public static final int detail_note_header_folder__textview_count__text_color = 2130771969;

        /* 便签首部 - 文件夹 - 移动文件夹 */
        public static final int detail_note_header_folder__textview_folder_move__text_color = 2130771970;

        /* 便签体 - 便签主体 */
        public static final int detail_note_item_text__text_color = 2130771971;

        /* 图片预览 - 文字 */
        public static final int picture_preview_text_item__text_color = 2130771972;

        /* 状态栏背景 */
        public static final int status_bar_background = 2130771973;

        /* 模板 # tint */
        public static final int template_tint = 2130771974;

        /* 编辑工具栏 - 修改时间 */
        public static final int toolbar_edit__textview_modify_time__text_color = 2130771975;
    }

    /* 尺寸 */
    public static final class dimen {

        /* 预览界面 - 分享 - 文字 */
        public static final int content_picture_preview_main__share_logo360_textview__margin_bottom = 2130837504;
        public static final int content_picture_preview_main__share_logo360_textview__padding_end = 2130837505;
        public static final int content_picture_preview_main__share_logo360_textview__padding_start = 2130837506;
        public static final int content_picture_preview_main__share_logo360_textview__text_size = 2130837507;

        /* 便签内容 - 便签图片 */
        public static final int detail_note_item_image__mixed_note_image_container__padding_end = 2130837508;
        public static final int detail_note_item_image__mixed_note_image_container__padding_start = 2130837509;

        /* 便签内容 - 便签文字内容 */
        public static final int detail_note_item_text__padding_end = 2130837510;
        public static final int detail_note_item_text__padding_start = 2130837511;
        public static final int detail_note_item_text__text_size = 2130837512;

        /* 行高 */
        public static final int detail_notes_line_height = 2130837513;

        /* 便签详情界面 */
        public static final int fragment_detail__keyboard_relative_layout__margin_bottom = 2130837514;
        public static final int fragment_detail__keyboard_relative_layout__margin_bottom__multi_window_mode = 2130837515;
        public static final int fragment_detail__keyboard_relative_layout__padding_bottom = 2130837516;
        public static final int fragment_detail__keyboard_relative_layout__padding_bottom__multi_window_mode = 2130837517;
        public static final int fragment_detail__listview_content__margin_top = 2130837518;

        /* 图片预览 - 文字 */
        public static final int picture_preview_text_item__line_spacing_extra = 2130837519;
        public static final int picture_preview_text_item__text_size = 2130837520;
    }

    /* 图片 */
    public static final class drawable {

        /* 图片预览 - 预览主体 - 背景 */
        public static final int content_picture_preview_main__preview_body_layout__background = 2130903040;

        /* 窗口装饰视图 - 背景 */
        public static final int decor_view_background_watercolor = 2130903041;

        /* 详情界面 - 窗口背景 */
        public static final int detail_activity_window_decor_view_bkg = 2130903042;

        /* 便签行背景 */
        public static final int detail_line_background__drag_mode = 2130903043;
        public static final int detail_line_background__view_mode__image = 2130903044;
        public static final int detail_line_background__view_mode__text = 2130903045;

        /* 便签尾部 - 背景 */
        public static final int detail_note_footer__view__background = 2130903046;

        /* 便签首部/文件夹 - 背景 */
        public static final int detail_note_header_folder__relative_layout__background = 2130903047;
        public static final int detail_note_header_folder_textview_alarm_background = 2130903048;

        /* 便签首部 - 分割线 */
        public static final int detail_note_header_separator = 2130903049;

        /* 文件夹下拉 */
        public static final int folder_dropdown = 2130903050;

        /* 混合视图条目 - 透明背景 */
        public static final int mixed_view_item_background_transparent_92 = 2130903051;

        /* 分享 - 背景 */
        public static final int share_body_background_watercolor = 2130903052;

        /* 模板预览 */
        public static final int template_preview = 2130903053;

        /* 模板预览 - 水彩 */
        public static final int template_preview_watercolor = 2130903054;

        /* 编辑工具栏 - 背景 */
        public static final int toolbar_edit__relative_layout__background = 2130903055;
    }

    public static final class string {

        /* Phantom - String - 重力 - 便签内容 - 文字 */
        public static final int phantom_string_gravity__detail_note_item_text = 2130968576;

        /* Phantom - String - 重力 - 图片预览 - 文字 */
        public static final int phantom_string_gravity__picture_preview_text_item = 2130968577;

        /* Phantom - String - 重力 - 预览界面 - 分享 logo */
        public static final int phantom_string_gravity__share_logo360_textview = 2130968578;

        /* Phantom - String - 行间距 - 便签内容 - 文字 */
        public static final int phantom_string_linespacingmutiplier__detail_note_item_text = 2130968579;

        /* Phantom - String - 文字样式 - 便签首部/文件夹 - 闹钟 */
        public static final int phantom_string_textstyle__detail_note_header_folder__textview_alarm = 2130968580;

        /* Phantom - String - 文字样式 - 便签首部/文件夹 - 数量 */
        public static final int phantom_string_textstyle__detail_note_header_folder__textview_count = 2130968581;

        /* Phantom - String - 文字样式 - 便签首部/文件夹 - 移动文件夹 */
        public static final int phantom_string_textstyle__detail_note_header_folder__textview_folder_move = 2130968582;

        /* Phantom - String - 文字样式 - 便签内容 - 文字 */
        public static final int phantom_string_textstyle__detail_note_item_text = 2130968583;

        /* Phantom - String - 文字样式 - 预览界面 - 分享 logo */
        public static final int phantom_string_textstyle__share_logo360_textview = 2130968584;

        /* Phantom - String - 文字样式 - 编辑工具栏 - 修改时间 */
        public static final int phantom_string_textstyle__toolbar_edit__textview_modify_time = 2130968585;

        /* 模板描述 */
        public static final int template_description = 2130968586;
    }
}

package com.dormevex.common;

import androidx.annotation.AnyRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

/**
 * Wrapper class for resource numbers.
 */
@SuppressWarnings("JavaDoc")
public final class R {
    private R() { }

    public static final class drawable {
        @DrawableRes public static final int create_data_dir = 0x7f08009a;
        @DrawableRes public static final int grant_data_dir = 0x7f0800bf;
        @DrawableRes public static final int open_rom_dir = 0x7f080122;
        private drawable() {}
    }

    public static final class id {
        @IdRes public static final int imageView = 0x7f0900fe;
        @IdRes public static final int imageViewTitle = 0x7f0900ff;
        @IdRes public static final int textViewMessage = 0x7f090238;
        @IdRes public static final int textViewTitle = 0x7f090239;
        private id() {}
    }

    public static final class layout {
        @LayoutRes public static final int dialog_grant_dir = 0x7f0c003d;
        private layout() {}
    }

    public static final class mipmap {
        @AnyRes public static final int grant_create_datadir = 0x7f0f0000;
        @AnyRes public static final int grant_open_datadir = 0x7f0f0001;
        private mipmap() {}
    }

    public static final class string {
        @StringRes public static final int button_cancel = 0x7f120028;
        @StringRes public static final int button_next = 0x7f12002f;
        @StringRes public static final int button_ok = 0x7f120030;
        @StringRes public static final int grant_format_create_datadir = 0x7f120080;
        @StringRes public static final int grant_format_open_datadir = 0x7f120081;
        @StringRes public static final int grant_format_open_romdir = 0x7f120082;
        @StringRes public static final int grant_message_change_location = 0x7f120083;
        @StringRes public static final int grant_message_change_name = 0x7f120084;
        @StringRes public static final int grant_title_create_datadir = 0x7f120085;
        @StringRes public static final int grant_title_open_datadir = 0x7f120086;
        @StringRes public static final int grant_title_open_romdir = 0x7f120087;
        private string() {}
    }

    public static final class style {
        @StyleRes public static final int TextAppearanceDialogText = 0x7f130219;
        @StyleRes public static final int TextAppearanceDialogTitle = 0x7f13021a;
        private style() {}
    }
}

/*
 * Static helpers that turn `LoginEntryType` values into login buttons and look up per-entry
 * configuration. `createLoginVerView` builds a wide pill with a text label, and
 * `createLoginHorView` builds a small round icon. Both take their image from `getLoginEntryRes`,
 * wrapped by `generateLoginStateListDrawable` so that pressing lays a translucent shape over it.
 * The lookup methods map names or numeric codes to enum constants and throw
 * `IllegalArgumentException` when nothing matches; the `getLoginEntryType*` pair skips `DEFAULT`,
 * while the `getLoginTypeForLogin` pair can return it.
 */
package com.xd.sdk.account.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.xd.sdk.common.config.TDSConfig;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.UIUtils;
import com.xd.sdk.common.utils.XDLogger;

import java.util.List;
import java.util.Locale;

public class LoginEntriesHelper {

    public static FrameLayout createLoginVerView(Context context, final LoginEntryType type, View.OnClickListener listener) {
        // This overload keeps the 16dp bottom margin.
        return createLoginVerView(context, type, false, listener);
    }

    public static FrameLayout createLoginVerView(
            Context context, final LoginEntryType type, boolean isNoBottomMargin, View.OnClickListener listener
    ) {
        FrameLayout frameLayout = new FrameLayout(context);
        // The outer pill is a fixed 256×40dp; these are `LinearLayout` params, so they take effect
        // when the frame is added to a `LinearLayout`.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Res.dip2px(context, 256),
                Res.dip2px(context, 40)
        );
        if (!isNoBottomMargin) {
            params.bottomMargin = Res.dip2px(context, 16);
        }
        TextView verLoginBtn = new TextView(context);
        // The label comes from a format string resource, with the type's name as the argument.
        String entryName = Res.getStringValue(context, "tds_login_button_title", type.getName());
        verLoginBtn.setText(entryName);

        FrameLayout.LayoutParams layoutParams = null;

        // Labels under 25 characters are centred at their own width. From 25 characters on, the
        // label fills the pill between a 40dp left and 10dp right margin, so the end ellipsis
        // falls inside the pill. A 24-character label takes the first branch; a 25-character label
        // takes the second.
        if (entryName.length() < 25) {
            verLoginBtn.setGravity(Gravity.CENTER);

            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER;
        } else {
            verLoginBtn.setGravity(Gravity.CENTER_VERTICAL);

            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(
                    UIUtils.INSTANCE.dp2px(context, 40),
                    0,
                    UIUtils.INSTANCE.dp2px(context, 10),
                    0
            );
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
        }

        // A failure here is only logged, so the button is still built without the single-line
        // limit.
        try {
            verLoginBtn.setLines(1);
            verLoginBtn.setMaxLines(1);
            verLoginBtn.setEllipsize(TextUtils.TruncateAt.END);
        } catch (Exception e) {
            XDLogger.e(e.getMessage());
        }


        verLoginBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        verLoginBtn.setTextColor(getLoginEntryColorByType(type));
        verLoginBtn.setLayoutParams(layoutParams);

        // `false` selects the rectangular image variant.
        frameLayout.setBackground(generateLoginStateListDrawable(getLoginEntryRes(context, type, false), type, false));
        frameLayout.addView(verLoginBtn);
        frameLayout.setLayoutParams(params);
        frameLayout.setOnClickListener(listener);

        return frameLayout;
    }

    public static ImageView createLoginHorView(Context context, LoginEntryType type, View.OnClickListener listener) {
        ImageView horLoginBtn = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Res.dip2px(context, 28),
                Res.dip2px(context, 28)
        );
        // 28dp square icons with 8dp on each side, so neighbouring icons sit 16dp apart.
        params.leftMargin = Res.dip2px(context, 8);
        params.rightMargin = Res.dip2px(context, 8);
        horLoginBtn.setLayoutParams(params);
        horLoginBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
        horLoginBtn.setImageDrawable(generateLoginStateListDrawable(getLoginEntryRes(context, type, true), type, true));
        horLoginBtn.setOnClickListener(listener);

        return horLoginBtn;
    }

    public static int getLoginEntryRes(Context context, LoginEntryType type, boolean isCircle) {
        // Each brand type picks its circular or rectangular image by `isCircle`. `PHONE` and
        // `EMAIL` always use a circular icon, and any other type, including `DEFAULT`, gets -1.
        if (LoginEntryType.TAP_TAP == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_taptap_cir" : "tds_account_taptap");
        }
        if (LoginEntryType.GOOGLE == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_google_cir" : "tds_account_google");
        }
        if (LoginEntryType.FACEBOOK == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_facebook_cir" : "tds_account_facebook");
        }
        if (LoginEntryType.GUEST == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_guest_cir" : "tds_account_guest");
        }
        if (LoginEntryType.TWITTER == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_twitter_cir" : "tds_account_twitter");
        }
        if (LoginEntryType.LINE == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_line_cir" : "tds_account_line");
        }
        if (LoginEntryType.APPLE == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_apple_cir" : "tds_account_apple");
        }
        if (LoginEntryType.STEAM == type) {
            return Res.getDrawable(context, isCircle ? "tds_account_steam_cir" : "tds_account_steam");
        }
        if (LoginEntryType.PHONE == type) {
            return Res.getDrawable(context, "icon_account_phone_cir");
        }
        if (LoginEntryType.EMAIL == type) {
            return Res.getDrawable(context, "icon_account_email_cir");
        }

        return -1;
    }

    public static LoginEntryType getLoginEntryTypeByName(String type) {
        // A null argument throws `NullPointerException` here. The lowercasing does not change the
        // result, because the comparison below ignores case.
        String name = type.toLowerCase(Locale.US);
        for (LoginEntryType t : LoginEntryType.values()) {
            // The first matching constant in declaration order wins; `DEFAULT` is never returned,
            // even when its name matches.
            if (t.getName().equalsIgnoreCase(name) && t != LoginEntryType.DEFAULT) {
                return t;
            }
        }
        throw new IllegalArgumentException("当前LoginEntry类型不支持:" + type);
    }

    public static LoginEntryType getLoginEntryTypeByType(int type) {
        for (LoginEntryType t : LoginEntryType.values()) {
            if (t.getType() == type && t != LoginEntryType.DEFAULT) {
                return t;
            }
        }
        throw new IllegalArgumentException("not support type: " + type);
    }

    /**
     * Unlike `getLoginEntryTypeByName`, this lookup can return `DEFAULT`, and it does not
     * lowercase first.
     */
    public static LoginEntryType getLoginTypeForLogin(String type) {
        for (LoginEntryType t : LoginEntryType.values()) {
            if (t.getName().equalsIgnoreCase(type)) {
                return t;
            }
        }
        throw new IllegalArgumentException("当前登录类型不支持:" + type);
    }

    /**
     * Numeric counterpart of the method above; `DEFAULT` can also match here.
     */
    public static LoginEntryType getLoginTypeForLogin(int type) {
        for (LoginEntryType t : LoginEntryType.values()) {
            if (t.getType() == type) {
                return t;
            }
        }
        throw new IllegalArgumentException("当前登录类型不支持:" + type);
    }

    public static int getLoginEntryColorByType(LoginEntryType type) {
        // Text is white for the four types listed below and black for every other type, `DEFAULT`
        // included.
        String txColorStr = "#000000";
        if (type == LoginEntryType.FACEBOOK
                || type == LoginEntryType.TAP_TAP
                || type == LoginEntryType.APPLE
                || type == LoginEntryType.STEAM
        ) {
            txColorStr = "#FFFFFF";
        }
        return Color.parseColor(txColorStr);
    }

    public static TDSConfig.BindEntriesConfig getLoginEntryConfig(String entryName, List<TDSConfig.BindEntriesConfig> list) {
        // Matching on `entryName` ignores case, and the first match in list order is returned. A
        // null name, a null or empty list, or no match all give null.
        if (entryName == null) {
            return null;
        }
        if (list != null && list.size() > 0) {
            for (TDSConfig.BindEntriesConfig config : list) {
                if (entryName.equalsIgnoreCase(config.entryName)) {
                    return config;
                }
            }
        }

        return null;
    }

    public static boolean isGuestConfigurationCanDeleteAccount(List<TDSConfig.BindEntriesConfig> entriesConfigs) {
        // The result stays false unless the first config whose name equals the guest entry's name
        // has `canUnBind` exactly 1; later guest entries are never read. For example, `canUnBind`
        // 2 gives false.
        boolean allowedToDeleteAccount = false;
        if (entriesConfigs != null && entriesConfigs.size() > 0) {
            for (TDSConfig.BindEntriesConfig config : entriesConfigs) {
                if (LoginEntryType.GUEST.getName().equalsIgnoreCase(config.entryName)) {
                    allowedToDeleteAccount = (config.canUnBind == 1);
                    break;
                }
            }
        }

        return allowedToDeleteAccount;
    }

    private static StateListDrawable generateLoginStateListDrawable(final int normal, final LoginEntryType type, boolean isCircle) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Pressed gives the normal image with a translucent overlay, and not-pressed gives the
        // plain image. Both load the resource through the application context from `LifeUtil`, not
        // the caller's context.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                generateLoginPressedStatusDrawable(normal, type, isCircle));
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed},
                AppCompatResources.getDrawable(LifeUtil.getApp(), normal));
        return stateListDrawable;
    }

    private static LayerDrawable generateLoginPressedStatusDrawable(final int normal,
            final LoginEntryType type, boolean isCircle) {
        ShapeDrawable shapeDrawable;
        int shadowColor;
        if (isCircle) {
            shapeDrawable = new ShapeDrawable(new OvalShape());
        } else {
            // The eight values are the x and y radii of the four corners, all 100px, to give the
            // overlay rounded, pill-like ends on the rectangular button.
            float radius = 100.0f;
            float[] radiusArr = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            shapeDrawable = new ShapeDrawable(new RoundRectShape(radiusArr, null, null));
        }
        // The overlay is white at alpha 0x33 (about 20%) for `APPLE` and black at alpha 0x1A
        // (about 10%) for all other types.
        shadowColor = Color.parseColor(type == LoginEntryType.APPLE ? "#33FFFFFF" : "#1A000000");
        shapeDrawable.getPaint().setColor(shadowColor);

        // The shape is the second layer, so it is drawn over the image, tinting the whole button
        // while pressed.
        Drawable[] drawables = new Drawable[]{
                AppCompatResources.getDrawable(LifeUtil.getApp(), normal),
                shapeDrawable};
        return new LayerDrawable(drawables);
    }
}

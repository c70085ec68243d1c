/*
 * Shows a bottom sheet with two payment options for a product and starts the chosen payment.
 * Before the view is created, the host sets a normal builder, or sets a VIP builder with vipMode
 * on. onCreateView binds the views, and updateViews then fills in the price, icons, titles and
 * option visibility from that builder. A click on either option checks the network and calls one
 * of four pay methods according to vipMode. It then closes the sheet through closeDialog, which
 * clears dismissListener first, so the listener only hears about dismissals that did not come from
 * an option click.
 */
package app.payment.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import app.payment.dialog.AltPayDialogLauncher;
import app.payment.dialog.PayDialogLauncher;

import payres.Drawables;
import payres.Layouts;
import payres.Strings;
import payres.Styles;
import payres.ViewIds;

import com.pelnemex.common.network.NetWorkUtil;
import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.payment.logic.AliPayLogic;
import com.pelnemex.payment.logic.GooglePayLogic;
import com.pelnemex.payment.logic.PayPalPayLogic;
import com.pelnemex.payment.logic.WeChatPayLogic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import payment.util.PaymentEnvUtil;

/**
 * 支付方式选择的弹窗
 */
public class PaymentDialogFragment extends BottomSheetDialogFragment {

    /**
     * Called from onDismiss. closeDialog clears it, so choosing an option does not trigger it.
     */
    private DismissListener dismissListener;

    private View rootView;
    private TextView priceText;
    private RelativeLayout optionOneLayout;
    private RelativeLayout optionTwoLayout;
    private ImageView optionOneIcon;
    private ImageView optionTwoIcon;
    private TextView optionOneTitle;
    private TextView optionTwoTitle;
    private TextView noteText;
    private View divider;

    /**
     * Supplies the price, visibility flags and payment fields when vipMode is false. It is read
     * when the view is created and again on each click.
     */
    private PayDialogLauncher.PayDialogBuilder normalProduct;

    /**
     * Counterpart of normalProduct, used when vipMode is true.
     */
    private AltPayDialogLauncher.AltPayDialogBuilder vipProduct;
    /**
     * Chooses which builder and which pair of payment methods the sheet uses. updateViews reads it
     * once, and the click handlers read it again on every click.
     */
    private boolean vipMode;


    /**
     * 格式化价格
     */
    private SpannableStringBuilder formatPrice(String price) {
        // Shrinks the text before the first digit to half size, and the text from the first
        // non-digit after a digit to the end to 0.6 size. For example, "12.50 USD" gives first=0
        // and firstPlus=2, so the 0.5 span is empty and ".50 USD" shrinks. "¥12.00" becomes "¥12",
        // and only "¥" shrinks. Any exception, such as one from a null price, yields null.
        try {
            // 去掉价格中的.00
            price = price.replace(".00", "");
            int first = -1;
            int last = -1;
            int firstPlus = -1;
            for (int i = 0; i < price.length(); i++) {
                if (Character.isDigit(price.charAt(i)) && first == -1) {
                    first = i;
                }
                if (!Character.isDigit(price.charAt(i)) && first != -1 && firstPlus == -1) {
                    firstPlus = i;
                }
            }
            last = price.length();
            SpannableStringBuilder builder = new SpannableStringBuilder(price);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.5f);
            RelativeSizeSpan sizeSpan1 = new RelativeSizeSpan(0.6f);
            //前货币符号
            builder.setSpan(sizeSpan, 0, first == -1 ? 0 : first, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //后货币符号
            builder.setSpan(sizeSpan1, firstPlus == -1 ? last : firstPlus, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return builder;
        } catch (Exception e) {
            //解析失败返回 null
            return null;
        }
    }

    /**
     * Clearing the listener before dismissing stops onDismiss from calling it.
     * dismissAllowingStateLoss lets the close go ahead even after the host's state has been saved.
     */
    private void closeDialog() {
        dismissListener = null;
        dismissAllowingStateLoss();
    }


    private void setupSheetLayout() {
        if (rootView == null) {
            return;
        }

        // rootView's parent is the sheet container that wraps the content, and
        // BottomSheetBehavior.from looks up the behavior attached to that container.
        View parent = (View) rootView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

        // measure(0, 0) passes UNSPECIFIED specs, which yields the content's natural height. Using
        // it as the peek height makes the sheet open showing all of the content.
        rootView.measure(0, 0);
        int peekHeight = rootView.getMeasuredHeight();

        behavior.setPeekHeight(peekHeight);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // Setting gravity on the container's CoordinatorLayout params places the sheet at the top,
        // centred horizontally.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);
    }

    /**
     * 显示或隐藏选项二（option two）布局
     *
     * @param gone 是否隐藏布局
     */
    private void setOptionTwoGone(boolean gone) {
        // This method and setOptionOneGone both set the shared divider, so whichever runs last
        // decides its visibility.
        if (gone) {
            optionTwoLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            optionTwoLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    private void setOptionOneGone(boolean gone) {
        if (gone) {
            optionOneLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            optionOneLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    private void onOptionOneClick(View v) {
        // Without a network the click only shows a toast and returns, which leaves the sheet open
        // for another try.
        if (!NetWorkUtil.isNetConnect(getContext())) {
            Context context = getActivity();
            if (context != null) {
                ToastUtil.showSafe(getContext(), Strings.network_unavailable);
            }
            return;
        }

        if (isVipMode()) {
            payVipByFirstMethod();
        } else {
            payByFirstMethod();
        }

        // Runs even when the pay method returned early after its own checks, so the sheet closes
        // in both cases.
        closeDialog();
    }

    private void onOptionTwoClick(View v) {
        if (!NetWorkUtil.isNetConnect(getContext())) {
            Context context = getActivity();
            if (context != null) {
                ToastUtil.showSafe(getContext(), Strings.network_unavailable);
            }
            return;
        }

        if (isVipMode()) {
            payVipBySecondMethod();
        } else {
            payBySecondMethod();
        }

        closeDialog();
    }

    private void updateViews() {
        // The note is hidden first and is shown again only by the normal branch below.
        noteText.setVisibility(View.GONE);
        if (isVipMode()) {
            // VIP mode shows both options, with the PayPal resources on option one and the Google
            // Pay resources on option two. Without a VIP builder, both options stay visible and
            // the price is not changed.
            optionTwoLayout.setVisibility(View.VISIBLE);
            optionTwoIcon.setImageResource(Drawables.ic_google_pay);
            optionTwoTitle.setText(Strings.google_pay);

            optionOneLayout.setVisibility(View.VISIBLE);
            optionOneIcon.setImageResource(Drawables.ic_paypal);
            optionOneTitle.setText(Strings.paypal);

            AltPayDialogLauncher.AltPayDialogBuilder vipBuilder = vipProduct;

            if (vipBuilder != null) {
                setPriceText(vipBuilder.getPrice());
                setOptionTwoGone(vipBuilder.isOptionTwoHidden());
                // This runs after setOptionTwoGone, so the divider ends up following option
                // one's visibility.
                setOptionOneGone(vipBuilder.getDismissible());
            }
            return;
        }

        PayDialogLauncher.PayDialogBuilder normalBuilder = normalProduct;

        if (normalBuilder != null) {
            setPriceText(normalBuilder.getPrice());
        }
        optionOneIcon.setImageResource(Drawables.ic_alipay);
        optionOneTitle.setText(Strings.alipay);
        // Option two is hidden only when showLoading is true and cancelable is false. When both
        // are true, option two stays visible and the note appears as well. With no normal builder,
        // or with showLoading false, option two and the divider are shown.
        if (normalBuilder != null && normalBuilder.getShowLoading()) {
            if (normalBuilder.getCancelable()) {
                optionTwoLayout.setVisibility(View.VISIBLE);
                noteText.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else {
                optionTwoLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        } else {
            optionTwoLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        optionTwoIcon.setImageResource(Drawables.ic_wechat);
        optionTwoTitle.setText(Strings.wechat);
    }

    private void initView() {

        // Method references send each option's click to its handler.
        optionOneLayout.setOnClickListener(this::onOptionOneClick);
        optionTwoLayout.setOnClickListener(this::onOptionTwoClick);
    }


    public void payByFirstMethod() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Reads normalProduct's fields at click time, so the builder must still be set then.
        new AliPayLogic(getActivity()).startAliPay(normalProduct.getGoodsId(), normalProduct.getQuantity(), normalProduct.getPayType(), normalProduct.getExtraParams(), normalProduct.getToken(), true);
    }

    // 用的谷歌支付
    public void payVipBySecondMethod() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Both environment checks must pass. Otherwise a toast is shown and no payment starts.
        if (!(PaymentEnvUtil.isGmsInstalled(activity) && PaymentEnvUtil.isGooglePlayInstalled(activity))) {
            ToastUtil.showSafe(activity, Strings.google_play_unavailable);
            return;
        }

        new GooglePayLogic(activity).startPayment(vipProduct.getToken(), vipProduct.getGoodsId(), vipProduct.getReturnUrl(), vipProduct.getShowLoading(), vipProduct.getExtraParams());
    }

    public void payVipByFirstMethod() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new PayPalPayLogic(activity).pay(vipProduct.getGoodsId(), vipProduct.getQuantity(), vipProduct.getPayType(), vipProduct.getExtraParams(), vipProduct.getToken());
    }

    // 设置商品金额
    public void setPriceText(String price) {
        // priceText is null until onCreateView binds it, so calls made before then do nothing.
        if (priceText != null) {
            priceText.setText(formatPrice(price));
        }
    }

    // 用的微信支付
    public void payBySecondMethod() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // If WeChat is not installed, a toast is shown instead of starting the payment.
        if (!PaymentEnvUtil.isWeChatInstalled(activity)) {
            ToastUtil.showSafe(getContext(), Strings.wechat_not_installed);
            return;
        }
        new WeChatPayLogic(activity).pay(normalProduct.getGoodsId(), normalProduct.getQuantity(), normalProduct.getPayType(), normalProduct.getExtraParams(), normalProduct.getToken(), normalProduct.getWechatAppId(), normalProduct.getNotifyUrl());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getContext();
        if (context == null) {
            // Without a context, fall back to the default dialog.
            return super.onCreateDialog(savedInstanceState);
        }

        // 创建底部弹窗同时加载本地样式
        Dialog dialog = new BottomSheetDialog(getContext(), Styles.bottom_sheet_dialog_theme);
        if (dialog.getWindow() != null) {
            // The window animation is set only when the dialog already has a window.
            dialog.getWindow().getAttributes().windowAnimations = Styles.bottom_sheet_animation;
        }
        return dialog;
    }

    /**
     * 初始化 UI 数据
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound here, before initView and updateViews use them. Calls to the builder or
        // mode setters after this point do not refresh the views.
        rootView = inflater.inflate(Layouts.payment_sheet, container, false);

        priceText = rootView.findViewById(ViewIds.price_text);

        optionOneLayout = rootView.findViewById(ViewIds.option_one_layout);
        optionTwoLayout = rootView.findViewById(ViewIds.option_two_layout);
        optionOneIcon = rootView.findViewById(ViewIds.option_one_icon);
        optionTwoIcon = rootView.findViewById(ViewIds.option_two_icon);
        optionOneTitle = rootView.findViewById(ViewIds.option_one_title);
        optionTwoTitle = rootView.findViewById(ViewIds.option_two_title);

        noteText = rootView.findViewById(ViewIds.note_text);
        divider = rootView.findViewById(ViewIds.divider);

        initView();
        updateViews();

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base dismissal handling, and only if closeDialog has not cleared the
        // listener, as in a dismissal that did not come from an option click.
        if (dismissListener != null) {
            dismissListener.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart the view sits inside the dialog's sheet container, which setupSheetLayout
        // relies on.
        setupSheetLayout();
    }

    public boolean isVipMode() {
        return vipMode;
    }

    public void setNormalProduct(PayDialogLauncher.PayDialogBuilder normalProduct) {
        this.normalProduct = normalProduct;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setVipMode(boolean vipMode) {
        this.vipMode = vipMode;
    }

    public void setVipProduct(AltPayDialogLauncher.AltPayDialogBuilder vipProduct) {
        this.vipProduct = vipProduct;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Delegates unchanged to the base show.
        super.show(manager, tag);
    }
}

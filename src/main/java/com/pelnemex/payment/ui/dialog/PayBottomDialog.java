/*
 * Shows a payment picker with a price line and two tappable rows. The overseas flag sets each
 * row's icon, label and action: PayPal H5 and Google Pay when it is set, Alipay and WeChat Pay
 * when it is not. The caller sets the flag and the matching builder, then shows the dialog.
 * onCreate applies the fullscreen style and restores that state, onCreateView binds views, wires
 * clicks and fills price and labels, and onActivityCreated pins the window to the bottom. Each
 * click reads the flag again and passes token and product data from the builder to a payment logic
 * class.
 */
package com.pelnemex.payment.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.payment.R;
import com.pelnemex.payment.api.ChinaPay;
import com.pelnemex.payment.api.OverseaPay;
import com.pelnemex.payment.helper.PayPalHelper;
import com.pelnemex.payment.logic.AliPayLogic;
import com.pelnemex.payment.logic.GooglePayLogic;
import com.pelnemex.payment.logic.PayPalPayLogic;
import com.pelnemex.payment.logic.WeChatPayLogic;
import com.pelnemex.payment.util.PayUtil;

/**
 * Bottom payment dialog whose two rows serve either PayPal and Google Pay (overseas) or Alipay and
 * WeChat Pay (domestic), chosen by bOversea. The builders and flag are read once in onCreateView,
 * so set them before the dialog is shown; they are kept in the saved state.
 */
public class PayBottomDialog extends DialogFragment {

    private String TAG = "PayBottomDialog";
    /**
     * View references are found in onCreateView and stay null until then, which is why setPrice
     * checks tvPrice before writing.
     */
    private RelativeLayout rlPrice;
    private ImageView ivClose;
    private TextView tvPrice;
    /**
     * Row 1 keeps these names but shows PayPal when overseas; row 2 in the same way shows Google
     * Pay instead of WeChat Pay.
     */
    private RelativeLayout rlAliPay;
    private ImageView ivAliPay;
    private TextView tvAliPay;
    private View vDivider;
    private RelativeLayout rlWechatPay;
    private ImageView ivWechatPay;
    private TextView tvWechatPay;
    /**
     * Read by refreshData when the view is built and again on every row click.
     */
    private boolean bOversea;
    /**
     * Only the builder that matches bOversea is read, so the other one may stay null.
     */
    private OverseaPay.PayBuilder mOverseaPayBuilder;
    private ChinaPay.PayBuilder mChinaPayBuilder;

    /**
     * A public no-argument constructor lets the FragmentManager re-create the dialog; the flag and
     * builders then come from the saved Bundle.
     */
    public PayBottomDialog() {

    }

    public void setOversea(boolean bOversea) {
        this.bOversea = bOversea;
    }

    public boolean isOversea() {
        return bOversea;
    }

    public void setChinaPayBuilder(ChinaPay.PayBuilder payBuilder) {
        this.mChinaPayBuilder = payBuilder;
    }

    public void setOverseaPayBuilder(OverseaPay.PayBuilder payBuilder) {
        this.mOverseaPayBuilder = payBuilder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is made, so its window takes the fullscreen theme.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A dialog the system re-creates gets back the flag and builders it was shown with.
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState; a missing key gives false
            // or null, which is the same as never having called the setters.
            bOversea = savedInstanceState.getBoolean("oversea");
            mChinaPayBuilder = (ChinaPay.PayBuilder) savedInstanceState.getSerializable("chinaPayBuilder");
            mOverseaPayBuilder = (OverseaPay.PayBuilder) savedInstanceState.getSerializable("overseaPayBuilder");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both builders go in as Serializable values, null included, so the types must stay
        // Serializable for this to work.
        outState.putBoolean("oversea", bOversea);
        outState.putSerializable("chinaPayBuilder", mChinaPayBuilder);
        outState.putSerializable("overseaPayBuilder", mOverseaPayBuilder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not applied; the window size is
        // set later in initWindow.
        View view = View.inflate(getContext(), R.layout.dialog_pay_bottom, null);

        rlPrice = view.findViewById(R.id.rl_price);
        ivClose = view.findViewById(R.id.iv_close);
        tvPrice = view.findViewById(R.id.tv_price);
        rlAliPay = view.findViewById(R.id.rl_ali_pay);
        ivAliPay = view.findViewById(R.id.iv_ali_pay);
        tvAliPay = view.findViewById(R.id.tv_ali_pay);
        vDivider = view.findViewById(R.id.v_divider);
        rlWechatPay = view.findViewById(R.id.rl_wechat_pay);
        ivWechatPay = view.findViewById(R.id.iv_wechat_pay);
        tvWechatPay = view.findViewById(R.id.tv_wechat_pay);

        // Both steps use the views found above, so they must run after the lookups.
        initView();
        refreshData();

        return view;
    }

    private void initView() {

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rlAliPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is checked at click time, so changing it after the view is built
                // switches the action but not the row's icon and label.
                if (isOversea()) {
                    // 海外PayPal h5支付
                    paypalPayH5();
                } else {
                    // 国内支付宝支付
                    aliPay();
                }
            }
        });

        rlWechatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOversea()) {
                    // google支付
                    googlePay();
                } else {
                    // 国内微信支付
                    wechatPay();
                }
            }
        });

    }

    private void refreshData() {

        // If the builder for the chosen mode is null, the price keeps the layout's text, but the
        // icons and labels are still set.
        if (isOversea()) {
            // 海外支付
            if (mOverseaPayBuilder != null) {
                // 设置价格
                setPrice(mOverseaPayBuilder.getShowPrice());
                // 是否隐藏google支付
                hideGooglePay(mOverseaPayBuilder.isHideGooglePay());
            }

            ivAliPay.setImageResource(R.drawable.payment_ic_paypal);
            tvAliPay.setText(R.string.payment_paypal);
            ivWechatPay.setImageResource(R.drawable.payment_ic_google_pay);
            tvWechatPay.setText(R.string.payment_google_pay);

        } else {
            // 国内支付
            if (mChinaPayBuilder != null) {
                // 设置价格
                setPrice(mChinaPayBuilder.getShowPrice());
            }

            ivAliPay.setImageResource(R.drawable.payment_ic_alipay);
            tvAliPay.setText(R.string.payment_alipay);
            ivWechatPay.setImageResource(R.drawable.payment_ic_wechat);
            tvWechatPay.setText(R.string.payment_wechat);
        }

    }

    /**
     * 隐藏google支付
     */
    private void hideGooglePay(boolean isHide) {
        // GONE frees the row's space, and the divider is hidden with it so no line is left under a
        // single row.
        if (isHide) {
            rlWechatPay.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
        } else {
            rlWechatPay.setVisibility(View.VISIBLE);
            vDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置价格
     */
    public void setPrice(String price) {
        // Public, and safe to call before the view exists: the call is then ignored and the price
        // comes from the builder in refreshData.
        if (tvPrice != null) {
            tvPrice.setText(price);
        }
    }

    /**
     * 支付宝支付
     */
    public void aliPay() {
        // Needs mChinaPayBuilder to be set, because the token and product JSON are read from it
        // with no null check.
        new AliPayLogic(getActivity()).pay(mChinaPayBuilder.getToken(), mChinaPayBuilder.getProductJson(), true);
    }

    /**
     * 微信支付
     */
    public void wechatPay() {
        // Checks that WeChat is installed before building the order; otherwise it only shows a
        // toast and nothing is paid.
        if (PayUtil.isWeChatInstalled(getContext())) {
            new WeChatPayLogic(getActivity()).pay(
                    mChinaPayBuilder.getToken(),
                    mChinaPayBuilder.getProductJson(),
                    mChinaPayBuilder.getPaymentAccount(),
                    mChinaPayBuilder.getAppId());
        } else {
            ToastUtil.showSafe(getContext(), R.string.payment_wechat_not_installed);
        }
    }

    /**
     * paypal支付
     */
    public void paypalPay() {
        // Starts PayPal through the helper singleton with the name, price, currency and SKU from
        // the overseas builder; the row click calls paypalPayH5 instead.
        PayPalHelper.getInstance().doPayPalPay(getActivity(), mOverseaPayBuilder.getToken(), mOverseaPayBuilder.getPayPalName(),
                mOverseaPayBuilder.getPayPalPrice(), mOverseaPayBuilder.getCurrency(), mOverseaPayBuilder.getPayPalSku());
    }

    /**
     * paypal支付
     */
    public void paypalPayH5() {
        FragmentActivity activity = getActivity();
        // Returns quietly once the fragment is detached, because the logic class needs a live
        // activity.
        if (null == activity) {
            return;
        }
        // Passes the overseas builder's SKU and token, with fixed values for the second to fourth
        // arguments.
        new PayPalPayLogic(activity).pay(mOverseaPayBuilder.getPayPalSku(), 1, null, null,
                mOverseaPayBuilder.getToken());
    }

    /**
     * google支付
     */
    public void googlePay() {
        // Only Play services is checked here before the order starts; if it is missing, a toast is
        // shown.
        if (PayUtil.isGoogleServicesInstalled(getContext())) {
            new GooglePayLogic(getActivity()).pay(mOverseaPayBuilder.getToken(), mOverseaPayBuilder.googleSku);
        } else {
            ToastUtil.showSafe(getContext(), R.string.payment_google_play_unavailable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the dialog exists, so its window can be adjusted before it is drawn.
        initWindow();
    }

    private void initWindow() {
        Window window = getDialog().getWindow();
        if (window != null) {
            //去掉Dialog默认的padding
            window.getDecorView().setPadding(0, 0, 0, 0);
            //设置dialog的位置在底部
            window.setGravity(Gravity.BOTTOM);
            //设置Dialog的背景颜色
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            //设置Dialog的宽和高
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
